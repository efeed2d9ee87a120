package com.ibm.idf.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Runs external commands.
 */
public class RuntimeUtil
{
    /**
     * Run a command like {@link Runtime#exec(String, String[], File)} and wait for it to exit.
     * The output is copied to {@link LogUtil#debug} by daemon threads; only the process itself is
     * awaited, so a script that leaves a background child holding the output open still returns.
     *
     * @param command  the command line, split on white space.
     * @param envp     NAME=VALUE entries replacing the environment, or null to inherit it.
     * @param dir      the working folder, or null for the current one.
     * @return the exit code.
     * @throws IOException if the command cannot be started.
     */
    public static int runCommand(String command, String[] envp, File dir) throws IOException, InterruptedException
    {
        StringTokenizer tokens = new StringTokenizer(command);
        List<String> args = new ArrayList<String>();
        while (tokens.hasMoreTokens())
        {
            args.add(tokens.nextToken());
        }
        if (args.isEmpty())
        {
            throw new IllegalArgumentException("Empty command");
        }

        ProcessBuilder builder = new ProcessBuilder(args);
        builder.directory(dir);
        builder.redirectErrorStream(true);
        if (envp != null)
        {
            Map<String, String> environment = builder.environment();
            environment.clear();
            for (String entry : envp)
            {
                int equals = entry.indexOf('=');
                if (equals > 0)
                {
                    environment.put(entry.substring(0, equals), entry.substring(equals + 1));
                }
            }
        }

        LogUtil.debug("Run command: " + command);
        Process process = builder.start();
        process.getOutputStream().close();
        pump(process.getInputStream(), command);
        int exitCode = process.waitFor();
        LogUtil.debug("Command exit code " + exitCode + ": " + command);
        return exitCode;
    }

    private static void pump(final InputStream in, final String command)
    {
        Thread thread = new Thread("RuntimeUtil output: " + command)
        {
            public void run()
            {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        LogUtil.debug("  " + line);
                    }
                }
                catch (IOException e)
                {
                    // The stream ends when the process and its children are gone.
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}

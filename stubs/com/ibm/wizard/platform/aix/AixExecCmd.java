/* Stand-in for the wizard host's AIX command runner (InstallShield MultiPlatform AIX platform pack): runs a command
 * line, waits for it and keeps its exit code, output and error text. */
package com.ibm.wizard.platform.aix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AixExecCmd
{
    private int result = -1;
    private String output = "";
    private String errorMessage = "";

    /** Runs the command (split on white space) and waits for it to end. */
    public AixExecCmd(String command)
    {
        List<String> words = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(command == null ? "" : command);
        while (tokens.hasMoreTokens())
            words.add(tokens.nextToken());
        if (words.isEmpty()) {
            errorMessage = "No command given";
            return;
        }
        Process process;
        try {
            process = new ProcessBuilder(words).start();
        } catch (IOException | RuntimeException e) {
            errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            return;
        }
        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // nothing to write anyway
        }
        StreamReader out = new StreamReader(process.getInputStream());
        StreamReader err = new StreamReader(process.getErrorStream());
        out.start();
        err.start();
        try {
            result = process.waitFor();
            out.join();
            err.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            errorMessage = "Interrupted while waiting for: " + command;
            return;
        }
        output = out.text();
        errorMessage = err.text();
    }

    /** The exit code; -1 when the command could not be started. */
    public int getResult()
    {
        return result;
    }

    /** The command's error output, or why it could not be started. */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /** The command's standard output. */
    public String getOutput()
    {
        return output;
    }

    private static class StreamReader extends Thread
    {
        private final InputStream in;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        StreamReader(InputStream in)
        {
            this.in = in;
            setDaemon(true);
        }

        public void run()
        {
            byte[] chunk = new byte[4096];
            try {
                int n;
                while ((n = in.read(chunk)) > 0)
                    buffer.write(chunk, 0, n);
            } catch (IOException e) {
                // stream closed: keep what was read
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        String text()
        {
            return buffer.toString();
        }
    }
}

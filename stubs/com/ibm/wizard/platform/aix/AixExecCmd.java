/* Stand-in for the wizard host's AIX command runner (InstallShield MultiPlatform AIX platform pack): runs a command
 * line, waits for it and keeps its exit code and error text. */
package com.ibm.wizard.platform.aix;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AixExecCmd
{
    private int result = -1;
    private String errorMessage = "";

    /** Runs the command (split on white space) and waits for it to end. */
    public AixExecCmd(String command)
    {
        List<String> words = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(command);
        while (tokens.hasMoreTokens())
            words.add(tokens.nextToken());
        try {
            Process process = new ProcessBuilder(words).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            errorMessage = new String(process.getErrorStream().readAllBytes(), Charset.defaultCharset());
            result = process.waitFor();
        } catch (IOException | InterruptedException e) {
            errorMessage = e.toString();
        }
    }

    /** The exit code; -1 when the command could not be run. */
    public int getResult()
    {
        return result;
    }

    /** The command's error output, or why it could not be run. */
    public String getErrorMessage()
    {
        return errorMessage;
    }
}

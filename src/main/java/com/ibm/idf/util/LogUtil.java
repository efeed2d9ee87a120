package com.ibm.idf.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The trace log. Each message becomes one timestamped line "[time] LEVEL message", appended to
 * {@link #logFile} when it is set and printed to standard output when {@link #displayLog} is on.
 * Logging never throws.
 */
public class LogUtil
{
    /** Print the trace to standard output as well. */
    public static boolean displayLog = false;

    /** File the trace is appended to, or null for none. */
    public static File logFile = null;

    public static void info(String message)
    {
        log("INFO", message, null);
    }

    public static void warning(String message)
    {
        log("WARNING", message, null);
    }

    public static void debug(String message)
    {
        log("DEBUG", message, null);
    }

    public static void error(String message, Exception e)
    {
        log("ERROR", message, e);
    }

    public static void error(Exception e)
    {
        log("ERROR", e == null ? null : e.toString(), e);
    }

    private static synchronized void log(String level, String message, Throwable t)
    {
        try
        {
            StringBuilder text = new StringBuilder();
            text.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append("] ").append(level).append(' ').append(message);
            text.append(System.lineSeparator());
            if (t != null)
            {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace, true));
                text.append(trace);
            }
            String line = text.toString();

            if (displayLog)
            {
                System.out.print(line);
                System.out.flush();
            }

            File file = logFile;
            if (file != null)
            {
                FileUtil.makeParent(file);
                try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
                {
                    out.write(line);
                }
            }
        }
        catch (Throwable ignored)
        {
            // Logging must never disturb the caller.
        }
    }
}

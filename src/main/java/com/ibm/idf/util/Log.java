package com.ibm.idf.util;

/**
 * The user-level progress log: short messages printed to standard output
 * ({@link LogUtil} is the detailed trace).
 */
public class Log
{
    public static void info(String message)
    {
        System.out.println("INFO: " + message);
    }

    public static void warning(String message)
    {
        System.out.println("WARNING: " + message);
    }

    public static void error(String message, Exception e)
    {
        System.out.println("ERROR: " + message + (e == null ? "" : " : " + e));
    }
}

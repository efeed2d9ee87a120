package com.ibm.idf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps for the registry and for file comments.
 */
public class TimeUtil
{
    /** The current time as "yyyyMMddHHmmss". */
    public static String getTimeStamp()
    {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** The current time as readable text, like {@link Date#toString()}. */
    public static String getTimeString()
    {
        return new Date().toString();
    }
}

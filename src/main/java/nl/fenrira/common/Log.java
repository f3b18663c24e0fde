/*
 * Every level, from Trace to Critical, goes to android.util.Log.d under the tag of the app name
 * plus "Log", so output does not tell levels apart; null or empty messages are dropped.
 */
package nl.fenrira.common;

public class Log
{
    private static void LogInternal(String message)
    {
        if (message != null && message.length() > 0)
        {
            android.util.Log.d(Data.GetAppName() + "Log", message);
        }
    }

    public static void Trace(String message)
    {
        LogInternal(message);
    }

    public static void Info(String message)
    {
        LogInternal(message);
    }

    public static void Warning(String message)
    {
        LogInternal(message);
    }

    public static void Error(String message)
    {
        LogInternal(message);
    }

    public static void Critical(String message)
    {
        LogInternal(message);
    }
}

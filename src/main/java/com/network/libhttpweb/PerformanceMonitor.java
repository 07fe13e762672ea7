/*
 * debug and error do nothing while debugEnabled is false, which is its starting value. When it is
 * true, each builds a Throwable for the stack trace, passes it to logCaller, and logs msg under
 * tag through android.util.Log; format returns msg unchanged.
 */
package com.network.libhttpweb;

import android.util.Log;

public class PerformanceMonitor
{
	
	static String tag = "PerformanceMonitor";
	
    private static boolean debugEnabled = false;
    
   

 
    private static String format(String msg){
    	return msg;
    }
    
    private static void logCaller(StackTraceElement[] elements) {
        elements[1].getFileName();
        elements[1].getMethodName();
        elements[1].getLineNumber();
    }

    public static void debug(String msg)
    {
        if (!debugEnabled)
        {
            return;
        }
        Throwable ex = new Throwable();
    	logCaller(ex.getStackTrace());
        Log.d(tag, format(msg));
      
    }

    public static void error(String msg)
    {
        if (!debugEnabled)
        {
            return;
        }
        Throwable ex = new Throwable();
    	logCaller(ex.getStackTrace());
        Log.e(tag, format(msg));

    }




}

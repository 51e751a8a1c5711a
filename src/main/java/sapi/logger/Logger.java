/*
 * Static tagged logging calls for three levels; each body discards its arguments.
 */
package sapi.logger;

public class Logger {

    public static void debug(String TAG, String msg){
    }
    public static void info(String TAG, String msg){
    }
    public static void error(String TAG, String msg){
    }
}

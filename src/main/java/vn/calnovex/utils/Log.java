/*
 * Writes each message as one line to standard output.
 */
package vn.calnovex.utils;

public class Log {
    public static void info(String message) {
        System.out.println(message);
    }
}

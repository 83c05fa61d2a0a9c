/*
 * Writes each log message to standard output.
 */
package unnamed;

public final class Logger {
    public static void log(String message) {
        System.out.println(message);
    }
}

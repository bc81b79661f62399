// Stand-in for the platform class kd.bos.logging.Log: writes log lines to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** The message with each {} replaced by the next argument. */
    public void info(String message, Object... args) {
        for (Object a : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
        }
        System.err.println("INFO " + name + " " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    /**
     * One line without the stack trace, unlike platform logging.
     */
    public void error(Throwable e) {
        System.err.println("ERROR " + name + " " + e);
    }
}

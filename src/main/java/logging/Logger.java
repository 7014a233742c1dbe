/*
 * Every static method here has an empty body, so a call reads none of its arguments, stores
 * nothing and returns at once. All of them take Object varargs, so callers can pass any number and
 * mix of values, including none. The arguments are still evaluated and boxed into an array at the
 * call site. The many names all do the same thing, so each call site can use whichever name fits
 * its context.
 */
package logging;

/**
 * Logging is disabled; every message passed in is discarded, as in ocsp.net.Logger.
 */
public final class Logger {

    /**
     * Private with an empty body, so the class cannot be instantiated and every member is reached
     * statically.
     */
    private Logger() {
    }

    /**
     * Passing a single null is accepted as well, because the body never touches the array.
     */
    public static void constructorEntry(Object... args) {
    }

    public static void constructorStart(Object... args) {
    }

    public static void d(Object... args) {
    }

    public static void debug(Object... args) {
    }

    public static void detail(Object... args) {
    }

    public static void e(Object... args) {
    }

    public static void enter(Object... args) {
    }

    public static void enterConstructor(Object... args) {
    }

    public static void enterWithArgs(Object... args) {
    }

    public static void error(Object... args) {
    }

    public static void exit(Object... args) {
    }

    public static void exitWithResult(Object... args) {
    }

    public static void i(Object... args) {
    }

    public static void info(Object... args) {
    }

    public static void instanceError(Object... args) {
    }

    public static void logCall(Object... args) {
    }

    public static void logConstructor(Object... args) {
    }

    public static void logConstructorArgs(Object... args) {
    }

    public static void logCreate(Object... args) {
    }

    public static void logDebug(Object... args) {
    }

    public static void logEnter(Object... args) {
    }

    public static void logEnterWithArg(Object... args) {
    }

    public static void logEntry(Object... args) {
    }

    public static void logEntryArgs(Object... args) {
    }

    public static void logError(Object... args) {
    }

    public static void logExit(Object... args) {
    }

    public static void logExitValue(Object... args) {
    }

    public static void logInfo(Object... args) {
    }

    public static void logUpdate(Object... args) {
    }

    public static void logVoidExit(Object... args) {
    }

    public static void methodEnd(Object... args) {
    }

    public static void methodEndWithResult(Object... args) {
    }

    public static void methodEntry(Object... args) {
    }

    public static void methodEntryWithArgs(Object... args) {
    }

    public static void methodException(Object... args) {
    }

    public static void methodExit(Object... args) {
    }

    public static void methodExitWithResult(Object... args) {
    }

    public static void methodStart(Object... args) {
    }

    public static void methodStartWithArgs(Object... args) {
    }

    public static void methodStartWithMessage(Object... args) {
    }

    /**
     * Adding a new logging call needs only one more empty static varargs method like these.
     */
    public static void warn(Object... args) {
    }
}

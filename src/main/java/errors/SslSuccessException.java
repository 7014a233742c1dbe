/*
 * Has the same two constructors as its parent and forwards message and cause, so catch blocks tell
 * it apart only by its type.
 */
package errors;

public class SslSuccessException extends SslException {

    public SslSuccessException(String message) {
        super(message);
    }

    public SslSuccessException(String message, Throwable cause) {
        super(message, cause);
    }
}

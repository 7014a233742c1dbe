/*
 * Adds no state of its own: the message and optional cause pass straight to SslException.
 */
package errors;

public class SslCheckException extends SslException {

    public SslCheckException(String message) {
        super(message);
    }

    public SslCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}

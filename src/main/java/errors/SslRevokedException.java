/*
 * Differs from SslException only by type; both constructors forward their arguments unchanged.
 */
package errors;

public class SslRevokedException extends SslException {

    public SslRevokedException(String message) {
        super(message);
    }

    public SslRevokedException(String message, Throwable cause) {
        super(message, cause);
    }
}

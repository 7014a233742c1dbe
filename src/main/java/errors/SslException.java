package errors;

/**
 * Base of the exceptions that the certificate revocation check throws. The subclass tells the
 * caller how the check ended: failed (SslCheckException), revoked (SslRevokedException) or passed
 * without an answer (SslSuccessException).
 */
public class SslException extends Exception {

    public SslException(String message) {
        super(message);
    }

    public SslException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.gallavio.sapisync;

/**
 * A failed SAPI call: the server's error code (e.g. "MED-1016"), or "HTTP-<status>" for an HTTP
 * failure, or "NO_CONNECTION" when the server could not be reached; with a message and a cause.
 */
public class SapiException extends Exception {

    private final String code;
    private final String cause;

    public SapiException(String code, String message) {
        this(code, message, null);
    }

    public SapiException(String code, String message, String cause) {
        super(message);
        this.code = code;
        this.cause = cause;
    }

    /**
     * The error code.
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SapiException code: " + code + ", message: " + getMessage() + ", cause: " + cause;
    }

    /** An error of unknown kind (e.g. a reply that cannot be read). */
    public static class Unknown extends SapiException {
        public Unknown() {
            super("PAPI-0000", "Unknown error");
        }
    }

    /** The server could not be reached. */
    public static class NoConnection extends SapiException {
        public NoConnection() {
            super("NO_CONNECTION", "No connection");
        }
    }

    /** The server does not support the call. */
    public static class CallNotSupported extends SapiException {
        public CallNotSupported() {
            super("HTTP-501", "Call not supported");
        }
    }

    /** The call needs a paid plan. */
    public static class PaymentRequired extends SapiException {
        public PaymentRequired() {
            super("HTTP-402", "Payment required");
        }
    }
}

package com.gallavio.sapisync;

/**
 * The call needs a paid plan (HTTP 402).
 */
public class PaymentRequiredException extends HttpErrorException {

    public PaymentRequiredException(int code, String message) {
        super(code, message);
    }
}

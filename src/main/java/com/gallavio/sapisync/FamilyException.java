/*
 * Exception carrying a code and message, passed unchanged to SapiException.
 */
package com.gallavio.sapisync;

public class FamilyException extends SapiException {

    public FamilyException(String code, String message) {
        super(code, message);
    }
}

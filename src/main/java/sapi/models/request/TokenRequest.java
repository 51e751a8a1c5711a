/*
 * Request body carrying a single token string under the key token.
 */
package sapi.models.request;

public class TokenRequest {

    String token;

    public TokenRequest(String token) {
        this.token = token;
    }
}

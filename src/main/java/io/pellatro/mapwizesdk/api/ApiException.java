/*
 * Carries a failed server reply as a checked exception. Its message joins the status code and the
 * body, so code 404 with body "missing" reads "404: missing".
 */
package io.pellatro.mapwizesdk.api;

/**
 * A reply from the server that is not a success: its status code and its body text.
 */
public class ApiException extends Exception {
    private final int code;
    private final String body;

    public ApiException(int code, String body) {
        super(code + ": " + body);
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}

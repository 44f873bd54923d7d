/*
 * Unchecked exception that keeps the failed HTTP response and builds its message as "HTTP <code>:
 * <message>".
 */
package http;

import network.HttpResponse;

public final class HttpException extends RuntimeException {
    private final HttpResponse response;

    public HttpException(HttpResponse response) {
        super("HTTP " + response.code() + ": " + response.message());

        this.response = response;
    }
}

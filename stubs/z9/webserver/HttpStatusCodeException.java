// Stand-in for the host (z9 access-control server): an HTTP status code as an exception.
package z9.webserver;

public class HttpStatusCodeException extends Exception {
    private final int statusCode;

    public HttpStatusCodeException(int statusCode) {
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

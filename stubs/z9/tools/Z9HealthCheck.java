// Stand-in for the host (z9 access-control server): checks that a health-check URL answers 200.
package z9.tools;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class Z9HealthCheck {
    private Z9HealthCheck() {
    }

    public static void healthCheck(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
        int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        if (status != 200)
            throw new IllegalStateException("Health check of " + url + " answered " + status);
    }
}

/*
 * Describes one outgoing HTTP call as an immutable value built through the Lombok builder, which
 * rejects a null path or method. toInvocation turns it into a JAX-RS Invocation for a given client
 * and server URL: it resolves the full URL through getUrl, then copies every header value and
 * cookie onto the request.
 */
package com.taldezo.iam.common.infrastructure.restclient;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Singular;
import lombok.ToString;

@Builder
@ToString
public class RestRequest {

    @NonNull
    @Getter
    private final String path;

    @NonNull
    @Getter
    private final RestRequestMethod method;

    @Getter
    @Singular
    private final Map<String, Object> queryValues;

    @Getter
    @Singular
    private final Map<String, List<Object>> headers;

    @Getter
    @Singular
    private final List<Cookie> cookies;

    /**
     * Kept out of toString. Null means the call is built without an entity.
     */
    @Getter
    @ToString.Exclude
    private final Entity<?> body;

    Invocation toInvocation(Client client, String serverUrl) {
        URI url = getUrl(serverUrl);
        Invocation.Builder request = client.target(url).request();

        // Each value in a header's list is added as its own header, so a name mapped to two values
        // is sent twice.
        headers.forEach((name, values) -> values.forEach(value -> request.header(name, value)));
        cookies.forEach(request::cookie);

        if (body == null) {
            return request.build(method.getMethodName());
        } else {
            return request.build(method.getMethodName(), body);
        }
    }

    public String getDescription() {
        return method
                + " "
                + path;
    }

    /**
     * The path is appended to the base URI, then each query value is added as a parameter, in the
     * map's iteration order.
     */
    public URI getUrl(String baseUri) {
        UriBuilder uri = UriBuilder.fromUri(baseUri)
                .path(path);
        for (Entry<String, Object> entry : queryValues.entrySet()) {
            uri = uri.queryParam(entry.getKey(), entry.getValue());
        }

        return uri.build();
    }

    @RequiredArgsConstructor
    public enum RestRequestMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        PATCH("PATCH"),
        DELETE("DELETE");

        @Getter
        private final String methodName;

        /**
         * Returns the wire name, so getDescription yields text such as "GET users".
         */
        @Override
        public String toString() {
            return methodName;
        }
    }
}

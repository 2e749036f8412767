package com.taldezo.iam.common.infrastructure.restclient;

import jakarta.ws.rs.core.Response;

import java.net.URI;

/**
 * Encapsulates a response together with the URI that was invoked, so both can be passed around as one variable.
 */
public record RestResponse(Response response, URI invokedUri) implements AutoCloseable {
    /**
     * Releases the underlying response, so use this in try-with-resources.
     */
    @Override
    public void close() {
        response.close();
    }

    public int status() {
        return response.getStatus();
    }

    public Response.StatusType statusInfo() {
        return response.getStatusInfo();
    }

    /**
     * Unless the response is buffered, the entity stream can be read only once.
     */
    public <T> T readEntity(Class<T> entityType) {
        return response.readEntity(entityType);
    }
}

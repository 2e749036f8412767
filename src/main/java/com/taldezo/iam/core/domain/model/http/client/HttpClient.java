package com.taldezo.iam.core.domain.model.http.client;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpResponse;

/**
 * Sends HTTP requests to other servers.
 */
public interface HttpClient {

    /**
     * Sends the request and waits for the response.
     *
     * @param request the request to send
     * @return the response, whatever its status
     * @throws com.taldezo.iam.base.api.domain.model.exception.FailureException if the request cannot be sent
     */
    HttpResponse execute(HttpRequest request);
}

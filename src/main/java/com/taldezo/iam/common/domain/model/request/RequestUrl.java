package com.taldezo.iam.common.domain.model.request;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import lombok.Value;

@Value
public class RequestUrl {

    private URI uri;

    /**
     * Constructor that creates a URI from a String representing a requested URL.
     * @param requestUrl the request URL.
     * @throws URISyntaxException is thrown when the {@code requestUrl} does not comply with RFC 2396
     * @throws MalformedURLException is thrown when the {@code requestUrl} is not a valid URL
     */
    public RequestUrl(String requestUrl) throws URISyntaxException, MalformedURLException {
        uri = new URL(requestUrl).toURI();
    }

}

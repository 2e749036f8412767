/*
 * Exposes a request's client IP, header values and names, and optional geolocation; the constants
 * are standard HTTP header names that callers can pass to getHeader.
 */
package com.taldezo.iam.common.api.domain.model.request;

import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;

import java.util.List;
import java.util.Optional;

public interface RequestAttributes {

    String HEADER_USER_AGENT = "User-Agent";
    String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    IpAddress getClientIp();

    Optional<String> getHeader(String key);

    List<String> getHeaderNames();

    Optional<Geolocation> getGeolocation();
}

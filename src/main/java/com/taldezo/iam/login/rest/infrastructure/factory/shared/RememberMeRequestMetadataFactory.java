/*
 * Builds a remember-me metadata record from the current request's attributes: the client IP, a
 * normalized User-Agent header and the geolocation. A missing user agent or geolocation becomes
 * null in the record.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.domain.model.request.UserAgentRequestHeader;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeRequestMetadata;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects request metadata for remember-me tokens: IP, user agent and geolocation.
 *
 */
public final class RememberMeRequestMetadataFactory {

    @NonNull
    private final RequestAttributes requestAttributes;

    @Inject
    RememberMeRequestMetadataFactory(@NonNull final RequestAttributes requestAttributes) {
        this.requestAttributes = requestAttributes;
    }

    public RememberMeRequestMetadata metadata() {
        return RememberMeRequestMetadata.builder()
            .requestIpAddress(requestAttributes.getClientIp())
            .userAgentHeader(userAgent().orElse(null))
            .geolocation(requestAttributes.getGeolocation().orElse(null))
            .build();
    }

    private Optional<UserAgentRequestHeader> userAgent() {
        // The header is trimmed and dropped when blank. For example, "  " yields null in the
        // metadata, while " abc " becomes "abc".
        return requestAttributes.getHeader("User-Agent")
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .map(UserAgentRequestHeader::userAgent);
    }

}

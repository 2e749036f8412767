/*
 * Immutable value holding the client IP address, plus an optional User-Agent header and
 * geolocation, of a Remember-Me request; it is built through the Lombok builder, and equality and
 * toString cover all three fields.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.domain.model.request.UserAgentRequestHeader;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@EqualsAndHashCode
@ToString
@Accessors(fluent = true)
public final class RememberMeRequestMetadata {

    @NonNull
    @Getter
    private final IpAddress requestIpAddress;

    @NonNull
    @Getter
    private final Optional<UserAgentRequestHeader> userAgentHeader;

    @NonNull
    @Getter
    private final Optional<Geolocation> geolocation;

    @Builder
    private RememberMeRequestMetadata(@NonNull final IpAddress requestIpAddress,
                                     @Nullable final UserAgentRequestHeader userAgentHeader,
                                     @Nullable final Geolocation geolocation) {
        this.requestIpAddress = requestIpAddress;
        // A missing header or geolocation becomes Optional.empty(), so the fluent getters return a
        // non-null Optional and callers never see null.
        this.userAgentHeader = Optional.ofNullable(userAgentHeader);
        this.geolocation = Optional.ofNullable(geolocation);
    }

}

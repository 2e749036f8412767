/*
 * Adds the client IP address of the current request to event metadata. The request argument is not
 * read; the address comes from the injected ClientIp provider instead.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.domain.model.event.EventMetadataImpl;
import com.taldezo.iam.base.infrastructure.event.RequestEventMetadataFactory;
import com.taldezo.iam.common.domain.model.event.RequestIpAddressEventMetadataItem;
import com.taldezo.iam.common.domain.model.request.ClientIp;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import lombok.NonNull;

/**
 * This factory provides the IP address of the request via 'clientIp' as event metadata.
 */
public final class RequestIpAddressEventMetadataFactory implements RequestEventMetadataFactory {

    /**
     * Held as a Provider so that ClientIp is looked up on each metadata call instead of once at
     * construction.
     */
    private final Provider<ClientIp> clientIp;

    @Inject
    RequestIpAddressEventMetadataFactory(final @NonNull Provider<ClientIp> clientIp) {
        this.clientIp = clientIp;
    }

    @Override
    public EventMetadata metadata(final HttpServletRequest request) {
        // Each call builds a fresh metadata object that holds only the IP item.
        return EventMetadataImpl.eventMetadata()
                .put(RequestIpAddressEventMetadataItem.requestIpMetadata(clientIp.get().getIp()));
    }
}

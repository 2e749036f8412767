/*
 * Wraps a request IpAddress as an event metadata item of type REQUEST_IP_ADDRESS. Both value() and
 * toString() return the address's string value. Instances come only from the static
 * requestIpMetadata factory, because the constructor is private.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItem;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItemType;
import com.taldezo.iam.base.api.domain.model.event.metadata.StandardEventMetadataItemType;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Equality and hash code are derived from the ip field alone.
 */
@EqualsAndHashCode
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class RequestIpAddressEventMetadataItem implements EventMetadataItem {

    /**
     * Lombok puts a null check for this field in the generated constructor, so
     * requestIpMetadata(null) throws NullPointerException.
     */
    @NonNull
    private final IpAddress ip;

    public static RequestIpAddressEventMetadataItem requestIpMetadata(final IpAddress requestIp) {
        return new RequestIpAddressEventMetadataItem(requestIp);
    }

    @Override
    public EventMetadataItemType type() {
        return StandardEventMetadataItemType.REQUEST_IP_ADDRESS;
    }

    @Override
    public String value() {
        return ip.value();
    }

    @Override
    public String toString() {
        // Returns the bare address string, so logging or concatenating the item shows just the IP.
        return value();
    }
}

package com.taldezo.iam.common.api.domain.model.request;

/**
 * The {@link IpAddress} represents an IP address. 
 */
public interface IpAddress {

    String value();

    /**
     * Raw address bytes, alongside the textual form given by value.
     */
    byte[] getAddress();

    boolean isIPv4();

    /**
     * Whether the IP address is public
     */
    boolean isPublicIp();
}

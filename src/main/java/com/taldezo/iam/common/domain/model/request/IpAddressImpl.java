/*
 * Parses an IP literal once into an InetAddress and answers text, byte, version and locality
 * queries from it; toString gives the same text as value.
 */
package com.taldezo.iam.common.domain.model.request;

import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.InetAddress;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

@Value
public class IpAddressImpl implements IpAddress {

    @NonNull
    @Getter(AccessLevel.PRIVATE)
    private InetAddress ip;

    /**
     * Guava parses literals only, with no DNS lookup, and throws IllegalArgumentException for text
     * that is not an IPv4 or IPv6 address.
     */
    private IpAddressImpl(@NonNull String ip) {
        this.ip = InetAddresses.forString(ip);
    }

    public static IpAddress ipAddress(String requestIp) {
        return new IpAddressImpl(requestIp);
    }

    @Override
    public String value() {
        // JDK formatting can differ from the input: "::1" comes back as "0:0:0:0:0:0:0:1".
        return ip.getHostAddress();
    }

    /**
     * Returns the raw IP address in network byte order.
     * @return IP address
     */
    @Override
    public byte[] getAddress() {
        return ip.getAddress();
    }

    @Override
    public boolean isIPv4() {
        return ip instanceof Inet4Address;
    }

    @Override
    public String toString() {
        return value();
    }

    @Override
    public boolean isPublicIp() {
        return !ip.isSiteLocalAddress();
    }

}

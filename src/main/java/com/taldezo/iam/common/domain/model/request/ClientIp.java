/*
 * Wraps a client IP parsed from its string form and forwards each query to that parsed IpAddress,
 * so parse errors surface when the ClientIp is constructed.
 */
package com.taldezo.iam.common.domain.model.request;

import com.taldezo.iam.common.api.domain.model.request.IpAddress;

import lombok.Value;

@Value
public class ClientIp {

    private IpAddress ip;

    public ClientIp(String ip) {
        this.ip = IpAddressImpl.ipAddress(ip);
    }

    public String value() {
        return ip.value();
    }

    public byte[] getAddress() {
        return ip.getAddress();
    }

    public boolean isIPv4() {
        return ip.isIPv4();
    }

    public boolean isPublicIp() {
        return ip.isPublicIp();
    }
}

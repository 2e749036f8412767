package com.taldezo.iam.factor.domain.model.fido;

import com.google.common.net.InternetDomainName;

import lombok.Value;

@Value
public class FidoUrlOrigin implements FidoOrigin {
    String origin;

    public FidoUrlOrigin(String domainName) {
        if (!isValid(domainName)) {
            throw new IllegalArgumentException(String.format("The string '%s' is not a valid internet domain name", domainName));
        }
        this.origin = "https://" + domainName;
    }

    private static boolean isValid(String domainName) {
        return InternetDomainName.isValid(domainName);
    }
}

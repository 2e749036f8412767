/*
 * Groups claim names served from one URL. Each instance gets its own random UUID reference.
 */
package com.taldezo.iam.oauth2.domain.model.claims;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

@Getter
public class DistributedClaim {
    private final List<String> claimNames;
    private final String reference;
    private final String url;

    public DistributedClaim(List<String> claimNames, String url) {
        this.claimNames = claimNames;
        this.url = url;
        this.reference = UUID.randomUUID().toString();
    }
}

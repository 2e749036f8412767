package com.taldezo.iam.oauth2.domain.model.claims;

/**
 * The possible claim types
 */
public enum ClaimType {
    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    NORMAL,
    AGGREGATED,
    DISTRIBUTED
}

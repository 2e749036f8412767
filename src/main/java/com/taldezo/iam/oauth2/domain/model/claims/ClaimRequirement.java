package com.taldezo.iam.oauth2.domain.model.claims;

/**
 * The possible claim requirements.
 */
public enum ClaimRequirement {
    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    ESSENTIAL,
    VOLUNTARY
}

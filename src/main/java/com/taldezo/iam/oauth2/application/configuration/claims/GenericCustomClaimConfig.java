/*
 * Common base for the static, format, user role and username claim configs. It only forwards the
 * claim name and condition to CustomClaimConfig and leaves logic() to each subclass.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public abstract class GenericCustomClaimConfig extends CustomClaimConfig {

    protected GenericCustomClaimConfig(String claimName, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
    }

}

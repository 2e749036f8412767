package com.taldezo.iam.oauth2.domain.model.claims.openid.standard;

import com.taldezo.iam.common.domain.model.claims.StringClaim;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * OpenID connect standard claim
 * <pre>
 *     name
 * </pre>
 */
public final class NameClaim extends StringClaim {

    public static final String NAME_CLAIM_NAME = "name";

    /**
     * Creates a name claim.
     *
     * @param name the name. Claim name is {@value NAME_CLAIM_NAME}
     */
    public static Optional<NameClaim> nameClaim(String name) {
        // Null, empty or whitespace-only names such as " " yield no claim. The private constructor
        // forces every caller through this check.
        if (StringUtils.isNotBlank(name)) {
            return Optional.of(new NameClaim(name));
        }

        return Optional.empty();
    }

    private NameClaim(String name) {
        super(NAME_CLAIM_NAME, name);
    }
}

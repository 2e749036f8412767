/*
 * Token representation that keeps a configured number of leading and trailing characters and
 * leaves the masking itself to LogUtil.hideMiddlePart.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

import com.taldezo.iam.base.misc.log.LogUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public final class MaskingTokenRepresentation implements OAuth2TokenRepresentation {
    private final int numberOfLeadingCharacters;
    private final int numberOfTrailingCharacters;

    @Override
    public String apply(String token) {
        // A null token becomes an empty string instead of being passed to the utility.
        if (token == null) {
            return "";
        }
        return LogUtil.hideMiddlePart(token, numberOfLeadingCharacters, numberOfTrailingCharacters);
    }
}

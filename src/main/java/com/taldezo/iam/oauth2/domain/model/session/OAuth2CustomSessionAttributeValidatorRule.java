/*
 * Immutable Lombok value with a builder, holding an attribute name, a regex pattern and an
 * updatable flag; a null name or pattern is rejected.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class OAuth2CustomSessionAttributeValidatorRule {

    @NonNull
    String name;

    @NonNull
    Pattern pattern;

    boolean updatable;

}

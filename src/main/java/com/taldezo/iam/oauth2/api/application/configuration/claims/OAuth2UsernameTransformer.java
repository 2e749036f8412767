package com.taldezo.iam.oauth2.api.application.configuration.claims;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.function.Function;

/**
 * A function that maps an End-User instance to a String.
 * This is used by user claim extractor plugins to transform a username into a plugin-defined format.
 */
public interface OAuth2UsernameTransformer extends Function<PersistentUser, String> {
}

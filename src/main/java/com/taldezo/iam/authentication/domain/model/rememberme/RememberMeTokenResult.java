/*
 * Immutable pair of a remember-me token and its client secret, with fluent accessors token() and
 * secret(); Lombok's NonNull makes the constructor reject null for either.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
public class RememberMeTokenResult {
	@NonNull RememberMeToken token;
	@NonNull RememberMeSecret secret;
}

/*
 * Request view exposing two optional remember-me secrets, the current kind and the JSP kind;
 * either may be absent.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;

import java.util.Optional;

public interface RememberMeRequest {
	Optional<RememberMeSecret> findRememberMeSecret();

	Optional<RememberMeJspSecret> findRememberMeJspSecret();
}

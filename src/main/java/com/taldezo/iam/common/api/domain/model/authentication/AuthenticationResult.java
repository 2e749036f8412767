/*
 * Exposes the list of factor usages, the user identity, flags for whether a factor check ran and
 * whether a retry is possible, and an optional Authentee.
 */
package com.taldezo.iam.common.api.domain.model.authentication;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.List;
import java.util.Optional;

/**
 * Read-only context for an authentication attempt.
 */
public interface AuthenticationResult {

	List<AuthenticationFactorUsage> authenticationFactorUsages();

	UserIdentity userIdentity();

	boolean factorCheckPerformed();

	boolean retryPossible();

	Optional<Authentee> authentee();

}

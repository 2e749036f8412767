/*
 * Checks whether an authentee may perform a named action; the authentee is supplied lazily.
 */
package com.taldezo.iam.common.application.service.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;

import java.util.function.Supplier;

public interface AuthorizationService {

	AccessCheckResult checkAccess(Supplier<Authentee> authentee, String requestedAccessAction);
}

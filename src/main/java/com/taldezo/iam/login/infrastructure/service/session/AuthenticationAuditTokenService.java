package com.taldezo.iam.login.infrastructure.service.session;

import com.taldezo.iam.login.domain.model.session.AuditToken;

import java.util.Optional;

/**
 * Supplies the audit token for the current user session, creating one when none exists yet.
 */
public interface AuthenticationAuditTokenService {

	/**
	 * Behavior:
	 * <ul>
	 *     <li>1st try: lookup audit token in user session</li>
	 *     <li>2nd try: lookup audit token set during authentication flow -- if so: add to user session too!</li>
	 *     <li>3rd try: create audit token and add to user session</li>
	 * </ul>
	 */
	Optional<AuditToken> getAuditToken();

}

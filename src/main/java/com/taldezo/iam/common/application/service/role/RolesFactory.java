/*
 * Builds `Roles` for a persistent user, giving each one a fresh `RolesValidator` made from the
 * configured role set, the allowed role combinations and the signing logger. The validator
 * receives both optionals unchanged. `withoutRestrictions` passes empty for both of them.
 */
package com.taldezo.iam.common.application.service.role;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.role.RoleCombination;
import com.taldezo.iam.common.domain.model.role.Roles;
import com.taldezo.iam.common.domain.model.role.RolesValidator;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import static java.util.Optional.empty;

@AllArgsConstructor
public class RolesFactory {

	private final Optional<Set<Role>> availableRoles;
	private final Optional<Set<RoleCombination>> availableRoleCombinations;
	private final SigningLogger signingLogger;

	public Roles forUser(PersistentUser user) {
		return new Roles(user, rolesValidator(), signingLogger);
	}

	/**
	 * A new validator is made on every call and shares only the two optionals held by this
	 * factory.
	 */
	public RolesValidator rolesValidator() {
		return new RolesValidator(availableRoles, availableRoleCombinations);
	}

	public static RolesFactory withoutRestrictions(SigningLogger signingLogger) {
		return new RolesFactory(empty(), empty(), signingLogger);
	}

}

package com.taldezo.iam.admin.api.domain.model.user;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * Represents a set of pre-configured authentication methods for a given user
 */
public interface AuthenticationMethods {

	/**
	 * @return the active authentication method associated with the user
	 */
	Optional<AuthenticationMethodId> getActiveAuthMethod();

	/**
	 * Sets the active authentication method of the user.
	 *
	 * @param authMethodId the authentication method id
	 */
	void setActiveAuthMehod(AuthenticationMethodId authMethodId);

	/**
	 * Clears the active authentication method of the user.
	 */
	void clearActiveAuthMethod();

	/**
	 * Checks if a specific authentication method is active for this user.
	 *
	 * @param authMethodId the authentication method id
	 * @return {@code true} if the method is active for this user, {@code false} otherwise.
	 */
	boolean hasActiveAuthMethod(AuthenticationMethodId authMethodId);

	/**
	 * Sets the additional authentication method required for a specific step.
	 *
	 * @param authStepId   the authentication step id
	 * @param authMethodId the authentication method id
	 */
	void setAdditionalAuthMethod(String authStepId, AuthenticationMethodId authMethodId);

	/**
	 * Clears the additional authentication method required for a specific step.
	 *
	 * @param authStepId the authentication step id
	 */
	void clearAdditionalAuthMethod(String authStepId);

	/**
	 * Sets the user migration authentication methods.
	 *
	 * @param authMethodIds  the authentication methods that the user should be migrated to.
	 *                       This can be either a single method or a list of methods to choose from.
	 * @param prompt         the date after which the user will be forced to migrate
	 *                       or {@link Optional#empty()}.
	 *                       If a prompt date is defined, a user would be able to migrate before the deadline.
	 *                       If no date is defined, the user will be required to immediately migrate once his
	 *                       credentials are verified, so effectively this date is set to migrate immediately.
	 */
	void setMigration(Set<AuthenticationMethodId> authMethodIds, Optional<Date> prompt);

	/**
	 * Clears user migration settings.
	 */
	void clearMigration();

	/**
	 * @return {@code true} if account migration was scheduled for the user
	 */
	boolean hasMigration();

	/**
	 * Value type: Lombok derives equals and hashCode from id alone, so two instances with the same
	 * string are equal and collapse to one entry in the Set given to setMigration.
	 */
	@AllArgsConstructor
	@EqualsAndHashCode
	@Getter
	final class AuthenticationMethodId {

		private final String id;

		/**
		 * Static shorthand for the generated all-args constructor; it adds no checks, so a null id
		 * is accepted as is.
		 */
		public static AuthenticationMethodId authMethodId(final String id) {
			return new AuthenticationMethodId(id);
		}

		/**
		 * Returns the bare id with no wrapper text, so logging or string concatenation yields
		 * exactly the stored id, or null if it was built with null.
		 */
		@Override
		public String toString() {
			return id;
		}

	}

}

package com.taldezo.iam.system.module;

import java.util.Locale;
import java.util.Optional;

/**
 * Enumeration of the main IAM Java modules.
 */
public enum IamModule {
	ADMINAPP("Adminapp"),
	LOGINAPP("Loginapp"),
	TRANSACTION_APPROVAL("Transaction Approval"),
	API_POLICY_SERVICE("Api Policy Service"),
	SERVICE_CONTAINER("Service Container"),
	/**
	 * CLI identifiers come from the constant names, so renaming a constant changes the
	 * command-line argument. Display names are separate.
	 */
	H2("H2");

	private final String displayName;

	IamModule(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Parses the given CLI module argument.
	 *
	 * @param identifier the CLI argument
	 * @return {@link Optional#empty()} if identifier does not refer to a {@link IamModule}.
	 */
	public static Optional<IamModule> fromIdentifier(String identifier) {
		// Case-insensitive match against the hyphenated identifier. "SERVICE-CONTAINER" matches,
		// "service_container" does not. Null gives empty.
		for (IamModule module : values()) {
			if (module.identifier().equalsIgnoreCase(identifier)) {
				return Optional.of(module);
			}
		}
		return Optional.empty();
	}

	/**
	 * For example {@code service-container}.
	 *
	 * @return identifier to start the module on the command line
	 */
	public String identifier() {
		// ADMINAPP.identifier() -> "adminapp"
		// SERVICE_CONTAINER.identifier() -> "service-container"
		return name().toLowerCase(Locale.ROOT).replace("_", "-");
	}

	/**
	 * For example {@code Service Container}.
	 *
	 * @return human-readable name of the module
	 */
	public String displayName() {
		// ADMINAPP.displayName() -> "Adminapp"
		// SERVICE_CONTAINER.displayName() -> "Service Container"
		return displayName;
	}

	/**
	 * Returns the CLI identifier, not the enum name, so valueOf(toString()) fails for every
	 * constant.
	 */
	@Override
	public String toString() {
		return identifier();
	}
}

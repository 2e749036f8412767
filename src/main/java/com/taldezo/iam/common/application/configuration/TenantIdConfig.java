package com.taldezo.iam.common.application.configuration;

public final class TenantIdConfig {

	/**
	 * A regex validating that the tenant id is different from the 'no_tenant' value.
	 */
	public static final String VALID_TENANT_ID_REGEX = "(?!no_tenant$).*";

	/**
	 * Holds only constants; the constructor throws so that even reflective instantiation fails.
	 */
	private TenantIdConfig() {
		throw new AssertionError();
	}
}

/*
 * Configures the in-memory repository of accepted SSO tickets, whose only setting is an optional
 * tenant ID. Because of @Accessors(fluent = true), Lombok generates the accessor tenantId()
 * instead of getTenantId(), so callers must use that name.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Plugin(
		displayName = "In-Memory Accepted SSO Tickets Repository",
		description = """
				<p>Repository that stores accepted SSO tickets in memory.</p>
				<p>The tickets are stored to prevent replay attacks.</p>
				<p>This repository should not be used if multiple instances of IAM are deployed in parallel (failover, horizontal scaling)
				Furthermore, the cache is not preserved across IAM restarts.</p>"""
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
public final class InMemoryAcceptedSsoTicketRepositoryConfig implements AcceptedSsoTicketRepositoryConfig {

	/**
	 * The lookahead in the validation regex rejects a value of exactly no_tenant, assuming the
	 * whole value is matched, so a configured ID cannot collide with the effective default;
	 * customerA passes, and null remains allowed because the property is optional.
	 */
	@StringProperty(
			displayName = "Tenant ID",
			description = """
					<p>Identity stored with the accepted SSO Tickets to distinguish between different tenants.</p>
					<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>""",
			optional = true,
			maxLength = 50,
			exampleValues = {"customerA", "customerB"},
			validationRegex = "(?!no_tenant$).*"
	)
	@Nullable
	private String tenantId;
}

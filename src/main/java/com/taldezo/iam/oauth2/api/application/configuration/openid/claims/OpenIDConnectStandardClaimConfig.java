/*
 * Abstract base for standard OpenID Connect claim plugins that holds an optional claim condition,
 * while subclasses supply the extractor through logic(). The claim name is not stored here; it is
 * read from that extractor.
 */
package com.taldezo.iam.oauth2.api.application.configuration.openid.claims;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public abstract class OpenIDConnectStandardClaimConfig {

	@PluginProperty(
			description = """
					<p>This claim will only be added to the issued token if the configured condition is satisfied.</p>
					<p>If no condition is configured, the claim will always be added to the issued token.</p>""",
			optional = true
	)
	private ClaimConditionConfig claimCondition;
    public static final String CLAIM_CONDITION_PROPERTY = "claimCondition";

	/**
	 * Protected, so only subclasses see the condition. It is empty when none is configured, and
	 * each call runs the config's logic() again.
	 */
	protected Optional<ClaimCondition> getClaimCondition() {
		return Optional.ofNullable(claimCondition).map(ClaimConditionConfig::logic);
	}

	/**
	 * Calls logic() on every invocation and returns that extractor's claimName(), so the name is
	 * whatever the subclass's extractor reports.
	 */
	public Optional<String> getClaimName() {
		return logic().claimName();
	}

    public abstract UserClaimExtractor<? extends Claim<?>> logic();
}

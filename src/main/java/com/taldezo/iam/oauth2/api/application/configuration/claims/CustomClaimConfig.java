/*
 * Abstract base for custom-claim plugins that holds the claim's name and an optional condition,
 * while subclasses build the UserClaimExtractor. Callers get the extractor through
 * logic(settings), which by default forwards to the abstract no-argument logic(), and read the
 * condition through getClaimCondition(). The constant names must stay equal to the field names
 * they mirror. The no-argument constructor leaves both fields null.
 */
package com.taldezo.iam.oauth2.api.application.configuration.claims;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
public abstract class CustomClaimConfig {
	@StringProperty(
			description = """
					The name (JSON key) of the claim.</p><b>Attention:</b> \
					If a custom claim with this same claim name already exists, it will result \
					in a runtime error.</p>Using a registered claim name (see <a \
					href="https://tools.ietf.org/html/rfc7519#section-4.1" \
					target="_blank">RFC 7519</a>) might cause the claim to be ignored or an \
					exception to be thrown.""",
			exampleValues = {"firstname", "street", "zip", "country", "roles"},
			optional = false
	)
	private String claimName;
	/**
	 * Holds the exact name of the claimName field, so this string must change whenever that field
	 * is renamed.
	 */
	public static final String CLAIM_NAME_FIELD = "claimName";

	@PluginProperty(
			description = """
					<p>This custom claim will only be added to the issued token if the \
					configured condition is satisfied.</p>
					<p>If no condition is configured, the custom claim will always be added.</p>""",
			optional = true)
	private ClaimConditionConfig claimCondition;
	/**
	 * Must stay equal to the claimCondition field's name.
	 */
	public static final String CLAIM_CONDITION_PROPERTY = "claimCondition";

	/**
	 * Takes the place of the getter Lombok would generate for this field. It returns empty when no
	 * condition is configured, and otherwise calls logic() on the config each time it is invoked.
	 */
	public Optional<ClaimCondition> getClaimCondition() {
		return Optional.ofNullable(claimCondition).map(ClaimConditionConfig::logic);
	}

	/**
	 * In future versions, this overload will be the only logic method. Start using this
	 * overload in all new plugins and implementations.
	 */
	public UserClaimExtractor<? extends Claim<?>> logic(CustomClaimExtractorSettings settings) {
		// The default ignores the settings and delegates, so a subclass that implements only the
		// deprecated logic() is still reached through this overload.
		return logic();
	}

	/**
	 * Note: In future versions, this method MUST no longer be implemented and will be
	 * removed. Use the other `logic` overload.
	 */
	@Deprecated(forRemoval = true)
	public abstract UserClaimExtractor<? extends Claim<?>> logic();
}

/*
 * Plugin configuration for one claim requested in the ID Token: the claim name, optional preferred
 * values and an essential or voluntary requirement. The request location is fixed to the ID Token
 * member rather than configured. Lombok supplies the getters that implement ClaimRequestConfig, a
 * builder and both constructors.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@Plugin(
	displayName = "ID Token Claim",
	description = "The configured claim is requested to be added to the default claims in the ID Token returned from the authorization server. "
		+ "<p>Note that the authorization server may not support requesting the configured claim (or requesting claims at all).</p>"
	)
@AllArgsConstructor // needed by @Builder
@NoArgsConstructor
@Getter
public class IdTokenClaimConfig implements ClaimRequestConfig {

	@Override
	public ClaimRequestMember getTopLevelMember() {
		// Not backed by a field: every instance reports ID_TOKEN, whatever was configured.
		return ClaimRequestMember.ID_TOKEN;
	}

	@StringProperty(
		description = "The claim to request to be included in the ID Token.",
		exampleValues = { "sub", "acr", "auth_time" },
		optional = false
		)
	String claim;

	/**
	 * Holds the same text as the name of the claim field, so code can refer to that property by
	 * name.
	 */
	public static final String CLAIM_FIELD = "claim";

	@StringListProperty(
		description = "Requests that the claim be returned with a particular value. The value must be a valid value for the claim being requested. "
			+ "<p>If multiple values are configured, the request indicates that the claim should be returned with one of the given values. "
			+ "The values in the request appear in order of preference.</p>"
			+ "If not configured, the claim is requested without a restriction on its value.",
		optional = true,
		minElements = 1,
		unique = true,
		exampleElements = { "urn:mace:incommon:iap:silver", "sub248289761001" }
		)
	@Singular
	List<String> values;

	/**
	 * The ESSENTIAL default is declared only on the property annotation. The builder has no
	 * default of its own, so it leaves this field null unless requirement is set.
	 */
	@EnumProperty(
		description = "The client indicates whether the claim being requested is an essential or a voluntary claim."
			+ "<ul><li>Essential: the claim is necessary to ensure a smooth authorization experience for the specific task requested by the end-user.</li>"
			+ "<li>Voluntary: the claim is useful but not essential for the specific task requested by the end-user</li></ul>"
			+ "<b>Note</b> that even if a claim is requested as 'essential', the authorization server is not obligated to return it.",
		defaultValue = "ESSENTIAL",
		optional = true
		)
	ClaimRequestRequirement requirement;
}

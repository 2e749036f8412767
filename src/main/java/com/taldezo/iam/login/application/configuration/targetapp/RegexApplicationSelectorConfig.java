/*
 * Selects a target application by matching its forward URI against one configured regular
 * expression. The class holds only the compiled Pattern and exposes it through a getter.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.login.api.application.configuration.targetapp.URIBasedApplicationSelectorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
        description = "Matches the forward URI against a regular expression."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegexApplicationSelectorConfig implements URIBasedApplicationSelectorConfig {

	@RegexProperty(
			displayName = "URI Pattern",
			description = "The URI pattern (regular expression pattern) to identify this target application. "
					+ "The matching is case-insensitive.",
			optional = false,
			exampleValues = {".*","https://host:8080/app/.*", ".*/auth-login/ui/app/protected/select/flow/step-up-protected-flow"},
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE
	)
	private Pattern uriPattern;

}

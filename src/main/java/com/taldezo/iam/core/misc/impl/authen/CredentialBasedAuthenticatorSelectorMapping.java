/*
 * Holds one entry for the credential-based selector: a regular expression and the authenticator
 * chosen when the credential data fully matches it. The plugin framework fills the fields from the
 * annotated properties, and the selector reads them only through the two getters.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Maps a credential pattern to an authenticator plugin. The mappings are processed in order and the first match defines the
 * authenticator to use.
 */
@Plugin(displayName = "Credential to Authenticator Mapping", description = "Maps a credential pattern to an authenticator plugin.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class CredentialBasedAuthenticatorSelectorMapping {

	/**
	 * Its case sensitivity comes from the property named in caseSensitivityProperty, so renaming
	 * the boolean field below requires changing that string too.
	 */
	@RegexProperty(exampleValues = { "email", "(matrix|gridcard)" },
			description = "<p>Defines a regular expression pattern matched against the credential (token or response to a"
					+ " challenge or password) provided during authentication.<br/></p>", optional = false,
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY, caseSensitivityProperty = "caseSensitive")
	private Pattern pattern;

	/**
	 * Defaults to true, which gives exact-case matching; setting it to false lets pattern "email"
	 * also accept "EMAIL".
	 */
	@SuppressFBWarnings("URF_UNREAD_FIELD") // Is used by RegexProperty
	@BooleanProperty(description = "If set to <code>false</code>, the case of characters is ignored when matching the pattern"
			+ " against the credential data.", optional = true, defaultValue = "true")
	private boolean caseSensitive;

	/**
	 * Receives the credential once its pattern matches, and stays the active authenticator for
	 * later steps in the same session.
	 */
	@PluginProperty(description = "Defines the authenticator plugin used when the credential provided during authentication"
			+ " matches the pattern specified by property \"pattern\". ", optional = false)
	private SecondAuthenticationStep authenticator;

	public Pattern getPattern() {
		return pattern;
	}

	public SecondAuthenticationStep getAuthenticator() {
		return authenticator;
	}

}

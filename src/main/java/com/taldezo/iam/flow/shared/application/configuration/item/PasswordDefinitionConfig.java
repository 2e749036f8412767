/*
 * Defines the plugin configuration for a password user item, with its settings split into the
 * groups "Basic Settings" and "Advanced Settings", of which only the first is shown open. The
 * password policy and the required flag sit in the basic group, while the session attribute key
 * and the input purpose sit in the advanced group. Lombok generates the constructors, the builder
 * and getters, but the explicit accessors below take precedence. getInputPurpose wraps its
 * nullable value in Optional, whereas getPasswordAttributeKey returns its value as is.
 */
package com.taldezo.iam.flow.shared.application.configuration.item;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.flow.shared.api.application.configuration.item.UserDataItemDefinitionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import javax.annotation.Nullable;
import java.util.Optional;

import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration of a password user item.
 */
@Getter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
@Plugin(
		displayName = "Password User Item",
		description = "Definition of a password user item."
)
@Groups(
		groupSequence = {"Basic Settings", "Advanced Settings"},
		openGroups = "Basic Settings"
)
public final class PasswordDefinitionConfig implements UserDataItemDefinitionConfig {

	// Field-name constant with the value "password".
	public static final String PASSWORD_FIELD_NAME = "password";

	// An unset policy defaults to NullPasswordPolicy, so the property is optional without leaving
	// the item policy-less.
	@PluginProperty(description = """
			<p>The password policy that the password has to fulfill.</p>
			<p>If a UI is configured, the text resource with key <tt>registration.data.page.password.requirements</tt>
			must describe the password policy requirements for the configured policy.</p>
			<p>If end-to-end encryption is enabled, no policy checks are possible (i.e. the "Null Password Policy" must be used).</p>""",
			defaultValue = NullPasswordPolicy.class, optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	PasswordPolicy passwordPolicy;

	// Reported through isRequired, which overrides the interface method.
	@BooleanProperty(description = "Specifies whether a password must be provided for the step to validate successfully.", defaultValue = "true", optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	boolean required;

	// Nullable, and null means the password is not placed in the flow session under any key.
	@StringProperty(description = """
			<p>The optional key under which this password will be available in the flow session, e.g. for identity propagation.</p> \
			<p>The value can be retrieved from the session using the "User Passwords Map" value map provider.</p>\
			<p>If no key is configured, the password will not be made available in the flow attributes, \
			and cannot be used by identity propagators.</p>\
			<p>Important: Multiple password user items with the same value for this property \
			might override each others passwords.</p>\
			<p>If end-to-end encryption is enabled, the plain password is not available \
			and thus cannot be stored in the flow session.</p>""",
			optional = true, suggestedValues = "PASSWORD")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Nullable
	String passwordAttributeKey;

	@StringProperty(description = """
			<p>The input purpose allows labeling data items using standardized values
			(see <a href="https://www.w3.org/TR/WCAG22/#input-purposes" target="_blank">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>
			<p>It is rendered using the HTML attribute "autocomplete".
			Browsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>""" +
			"<p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to\n" +
			"custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>\n" +
			"<p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements\n" +
			"('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>", optional = true,
			suggestedValues = {"new-password", "current-password"})
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Nullable
	String inputPurpose;

	// Lombok's @Getter skips any getter already written by hand, so this method is the one in
	// effect.
	public PasswordPolicy getPasswordPolicy() {
		return passwordPolicy;
	}

	@Override
	public boolean isRequired() {
		// Returns the configured flag, which defaults to true when the property is not set.
		return this.required;
	}

	/**
	 * @return the passwordAttributeKey for this password user item
	 */
	public String getPasswordAttributeKey() {
		// Returns null when no key is configured, unlike getInputPurpose, which wraps its value in
		// Optional.
		return passwordAttributeKey;
	}

	@Override
	public Optional<String> getInputPurpose() {
		// Returns Optional.empty() when no input purpose was configured.
		return Optional.ofNullable(inputPurpose);
	}

}

/*
 * Defines the plugin configuration for an item that collects an email address, with its settings
 * filled from the annotated properties or through the builder constructor. A static configuration
 * validator rejects any manually listed Email Address Validator. This is needed because, once the
 * configuration is activated, initializeValidators adds such a validator itself, limited by
 * maximumInputLength. getValidators returns that combined, unmodifiable list rather than the raw
 * configured one, so it stays null until activation has run. Nullable settings are exposed as
 * Optional, and the stealth check combines the uniqueness and stealth flags.
 */
package com.taldezo.iam.flow.shared.application.configuration.item;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.application.configuration.validation.EmailAddressValidatorConfig;
import com.taldezo.iam.common.application.configuration.validation.EmailAddressValidatorConfig.EmailAddressValidatorConfigBuilder;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer.pluginBuilder;
import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration of an item to register an email address.
 */
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
@Plugin(displayName = EmailItemDefinitionConfig.EMAIL_ITEM_DEFINITION_DISPLAY_NAME,
		description = "Item to register an email address." +
				" By default, the email address is validated by the \"Email Address Validator\" plugin" +
				" but additional configurable validators can further restrict the allowed input values." +
				" Once validated, the email address is kept in the session to be verified and persisted later in the flow.")
public class EmailItemDefinitionConfig implements SelfServiceItemDefinitionConfig {

	public static final String EMAIL_ITEM_DEFINITION_DISPLAY_NAME = "Email Item Definition";

	/**
	 * Client-side key under which the address is expected; an unset value falls back to "email".
	 */
	@StringProperty(description = "The key under which the client is expected to provide the email address.", defaultValue = "email", optional = true)
	String key;

	/**
	 * Property name that matches the key field, for referring to that property by name.
	 */
	public static final String KEY_PROPERTY = "key";

	@BooleanProperty(description = "Specifies whether this item is required for the step to validate successfully.", defaultValue = "true", optional = true)
	boolean required;

	@BooleanProperty(description = "Specifies whether the email address must be unique across all users.", defaultValue = "true", optional = true)
	boolean unique;

	/**
	 * Takes effect only together with unique, as isStealthUniquenessValidationNecessary requires
	 * both flags.
	 */
	@BooleanProperty(description = "Enables stealth mode uniqueness validation."
			+ " In stealth mode, uniqueness violations are not communicated to the client."
			+ " Instead, the email verification step will simulate sending the email OTP and all submitted OTPs will be invalid.", defaultValue = "true", optional = true)
	boolean enableStealthMode;

	/**
	 * Capped at 254, this value becomes the maximumLength of the Email Address Validator built in
	 * initializeValidators.
	 */
	@IntegerProperty(description = "Maximum length of email addresses." +
			" 100 characters is the default IAM email database field limit." +
			" IETF accepted errata against RFC 3696 allow up to 254 characters.",
			optional = true, defaultValue = 100, maxValue = 254)
	int maximumInputLength;

	/**
	 * Optional property, so it may be null; getInitialValueProvider wraps it instead of returning
	 * it directly.
	 */
	@PluginProperty(description = "Specifies how to retrieve the user's initial email address.", optional = true)
	@Nullable
	StringValueProviderConfig initialValueProvider;

	@StringProperty(description = """
			<p>The input purpose allows labeling data items using standardized values
			(see <a href="https://www.w3.org/TR/WCAG22/#input-purposes" target="_blank">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>
			<p>It is rendered using the HTML attribute "autocomplete".
			Browsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>""" +
			"<p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to\n" +
			"custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>\n" +
			"<p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements\n" +
			"('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>", optional = true,
			suggestedValues = {"email", "username"})
	@Nullable
	String inputPurpose;

	/**
	 * Holds only the additional validators; the Email Address Validator is appended at activation,
	 * and listing it here is rejected by checkEmailValidatorNotManuallyConfigured.
	 */
	@PluginListProperty(description = "Validators for the email address." +
			" E.g. to restrict the email address to certain domains." +
			" <p>The \"Email Address Validator\" is automatically applied." +
			" A manual configuration is not necessary.</p>",
			optional = true)
	List<StringValidatorConfig> validators;


	/**
	 * Property name of the validators field, used both to read its effective value and to
	 * attribute a constraint violation to it.
	 */
	private static final String VALIDATORS_PROPERTY = "validators";

	/**
	 * Stores every argument as given; the validators list must be non-null by activation because
	 * initializeValidators copies it.
	 */
	@Builder
	public EmailItemDefinitionConfig(String key, boolean required, boolean unique, boolean enableStealthMode,
									 int maximumInputLength, StringValueProviderConfig initialValueProvider,
									 String inputPurpose, List<StringValidatorConfig> validators) {
		this.key = key;
		this.required = required;
		this.unique = unique;
		this.enableStealthMode = enableStealthMode;
		this.maximumInputLength = maximumInputLength;
		this.initialValueProvider = initialValueProvider;
		this.inputPurpose = inputPurpose;
		this.validators = validators;
	}

	/**
	 * Reads the effective value of the validators property and fails on the first entry whose
	 * plugin class is EmailAddressValidatorConfig; an empty list passes.
	 */
	@ConfigurationValidator
	static void checkEmailValidatorNotManuallyConfigured(PluginConfiguration pc, ConfigurationEnvironment env,
														 ConfigurationContext context,
														 Environment validationEnvironment) throws ConfigurationException {
		List<PluginConfiguration> pluginConfigurations = effectivePluginListPropertyValue(pc, VALIDATORS_PROPERTY, env, context);
		for (PluginConfiguration validatorConfig : pluginConfigurations) {
			// A manual entry would duplicate the validator that initializeValidators always
			// appends.
			if (validatorConfig.isOfPluginClass(EmailAddressValidatorConfig.class)) {
				throw new PropertyConstraintViolationException(VALIDATORS_PROPERTY, pc, env, context,
						"This item will be automatically validated by the \"Email Address Validator\"." +
								" This validator must not be manually added to the list of validators.");
			}
		}
	}

	/**
	 * Returns Optional.empty() when no provider was configured.
	 */
	public Optional<StringValueProviderConfig> getInitialValueProvider() {
		return Optional.ofNullable(initialValueProvider);
	}

	/**
	 * Returns true if uniqueness is validated in stealth mode, i.e. uniqueness violations are not
	 * communicated to the client.
	 *
	 * @return whether the item has to be checked in stealth mode
	 */
	public boolean isStealthUniquenessValidationNecessary() {
		// Example: unique=true and enableStealthMode=true gives true, while unique=false gives
		// false whatever the stealth flag says.
		return unique && enableStealthMode;
	}

	/**
	 * Stays null until initializeValidators runs, and getValidators returns this field.
	 */
	@Nullable
	private List<StringValidatorConfig> initializedValidators;

	@AfterConfigActivation
	void initializeValidators() {
		// Copying keeps the configured validators list unchanged, and the appended built-in
		// validator ends up last, after every configured one.
		List<StringValidatorConfig> emailValidators = new ArrayList<>(this.validators);
		// With the default length of 100, this builds an Email Address Validator with
		// maximumLength 100.
		emailValidators.add(pluginBuilder(EmailAddressValidatorConfigBuilder.class)
				.maximumLength(this.maximumInputLength)
				.build());
		// Wrapped as unmodifiable, so callers of getValidators cannot add or remove validators.
		this.initializedValidators = Collections.unmodifiableList(emailValidators);
	}

	/**
	 * Returns the activated list, with the built-in validator included, not the raw validators
	 * field; it is null before activation.
	 */
	public List<StringValidatorConfig> getValidators() {
		return this.initializedValidators;
	}

	public String getKey() {
		return key;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isEnableStealthMode() {
		return enableStealthMode;
	}

	/**
	 * Returns Optional.empty() when no input purpose was configured.
	 */
	public Optional<String> getInputPurpose() {
		return Optional.ofNullable(inputPurpose);
	}

}

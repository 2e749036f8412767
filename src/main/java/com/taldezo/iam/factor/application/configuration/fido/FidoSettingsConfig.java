/*
 * Holds the global FIDO settings as a plugin configuration that the plugin framework fills from
 * annotated fields, with their groups, defaults, limits and allowed values declared beside each
 * field. Two static validators run at configuration time and reject a relying party ID that is not
 * a valid domain and a relying party name with invalid characters. The getters turn raw stored
 * values into the types the FIDO code works with: transport and algorithm names become domain
 * values, seconds become Duration, and the resident key string becomes an enum. The relying party
 * ID is shared by the name fallback and by the set of allowed origins.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UserInformationProviderConfig;
import com.taldezo.iam.core.application.configuration.fido.FidoGlobalSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoTransport;
import com.taldezo.iam.factor.domain.model.fido.FidoUrlOrigin;
import com.taldezo.iam.factor.domain.model.fido.SupportedCoseAlgorithmIdentifier;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationType;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAuthenticatorType;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;
import com.taldezo.iam.factor.domain.model.fido.registration.ResidentKeyRequirement;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Plugin(displayName = "FIDO Settings", description = "Global settings related to FIDO." +
		"<p>Note that FIDO can behave differently on different operating systems or browsers. " +
		"Some browsers offer only limited support for FIDO. This might lead to some FIDO features not working on all browsers." +
		"</p>")
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
// @formatter:off
@Groups(
	groupSequence = {
		"Basic Settings",
		"Registration Settings",
		"Authentication / Approval Settings",
		"Advanced Settings"
	},
	openGroups = {
		"Basic Settings",
		"Registration Settings",
		"Authentication / Approval Settings",
	})
// @formatter:on
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public final class FidoSettingsConfig implements FidoGlobalSettings {
	// Each group name here must match its entry in the @Groups sequence above, or the fields that
	// use it no longer fall into that group.
	static final String REGISTRATION_SETTINGS = "Registration Settings";
	// Same rule as the registration group name: this string must equal the third entry of the
	// group sequence.
	static final String AUTHENTICATION_APPROVAL_SETTINGS = "Authentication / Approval Settings";

	// BASIC SETTINGS
	// -----------------------------------------------------------------------------------------------------------------------------
	@PluginProperty(description = "Configures the repository to store FIDO data.",
		optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private FidoRepositoryConfig repository;

	// Required, and capped at 253 characters, the longest a DNS domain name can be. Beyond that
	// limit, checkRelyingPartyIdIsValid rejects any value that FidoRelyingPartyId does not accept.
	// getAllOrigins turns this value into the default web origin, and getRelyingPartyName falls
	// back to it.
	@StringProperty(
		displayName = "Relying Party ID",
		description = "<p>The relying party ID (RPID) defines the scope of registered FIDO credentials. " +
				"It determines the set of origins on which registered FIDO credentials may be used.</p>" +
				"<p>The RPID must either be the origin's domain or a registerable domain suffix. " +
				"It is determined based on the fully-qualified domain name of the Airlock IAM (as seen by the browser or REST client).</p>" +
				"<p>Example:" +
				"<ul>" +
				"<li>The browser communicates with IAM using the URLs of the form https://www.virtinc.com/auth/...</li>" +
				"<li>The RPID can then be either \"virtinc.com\" or \"www.virtinc.com\".</li>" +
				"<li>The RPID cannot be either of: \"abc.virtinc.com\", \"com\".</li>" +
				"</ul>" +
				"</p>" +
				"<p>" +
				"<b>Caution</b>: FIDO credentials are registered for a specific RPID and can only be used for this very RPID. " +
				"The web domain can therefore not be changed without having to re-register the FIDO credentials!" +
				"</p>" +
				"<p>If acceptable with your security requirements, we recommend to use only the domain suffix (e.g. \"virtinc.com\") as RPID. " +
				"This gives you the freedom to use registered FIDO credentials on any subdomain (e.g. \"login.virtinc.com\" or \"auth.viritinc.com\")." +
				"</p>",
		optional = false,
		maxLength = 253,
		exampleValues = {"www.virtinc.com", "mycompany.com", "secure.mycompany.com"}
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String relyingPartyId;
	// The string equals the field name and is the property key the ID validator reads and reports,
	// so renaming the field means changing this too.
	static final String RELYING_PARTY_ID_FIELD = "relyingPartyId";

	// Optional. When left unset, getRelyingPartyName returns the relying party ID instead. When
	// set, checkRelyingPartyNameIsValid checks its characters.
	@StringProperty(
		description = "<p>Name of the relying party. The name may be displayed by the web browser (or REST client).</p>" +
			"<p>If not defined, the relying party ID is used.</p>",
		optional = true,
		maxLength = 255,
		exampleValues = { "ACME Corporation", "Wonderful Widgets" }
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String relyingPartyName;
	// The key the name validator reads and reports errors against. It must stay equal to the field
	// name.
	static final String RELYING_PARTY_NAME_FIELD = "relyingPartyName";

	// Each entry adds one more accepted origin to the set built by getAllOrigins, on top of the
	// origin derived from the relying party ID.
	@PluginListProperty(
		displayName = "Additional Origins",
		description = """
			<p>List of additional origins that can be used with FIDO credentials.</p>
			
			<p>Each configured entry contributes an additional allowed origin (e.g. <code>android:apk-key-hash:&lt;hash&gt;</code> for Android) that is accepted during FIDO
			registration and authentication, on top of the web origin derived from the Relying Party ID.</p>
			""",
		optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Singular
	private List<FidoAdditionalOriginConfig> additionalOrigins;

	// The getter hands this list out in configured order. Consumers rely on that order, because a
	// later entry with the same AAGUID overrides an earlier one.
	@PluginListProperty(
		displayName = "AAGUID Mappings",
		description = "List of recognized FIDO authenticators. Maps a unique ID provided by a FIDO authenticator (AAGUID) to a descriptive string "
			+ "displayed in the self-service credential list. <p>The order is important since in case multiple FIDO authenticators are defined with the same "
			+ "AAGUID, only the last entry in the list will be considered. This allows to override default information provided by the plugin' FIDO Default "
			+ "AAGUID Mappings' when configured in the list.</p>",
		optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Singular
	private List<FidoAaguidMappingsConfig> aaguidMappings;



	// REGISTRATION SETTINGS
	// -----------------------------------------------------------------------------------------------------------------------------
	@PluginProperty(description = "<p>Specifies what user attribute (e.g. username, email address, etc.) is sent to the web browser (or REST client)" +
		" during FIDO credential registration.</p>" +
		"<p>The user attribute is stored on the FIDO authenticator and may be displayed when using the registered FIDO credential. " +
		"The stored user attribute cannot be changed on the FIDO authenticator, i.e. " +
		"even if the attribute value changes in IAM (e.g. new email address), " +
		"the value on the FIDO authenticator remains as it was during credential registration.</p>" +
		"<p>We strongly encourage to configure a User Information Provider if resident keys are required. " +
		"This allows a user to easily identify and manage the credentials stored on the FIDO authenticator.</p>" +
		"<p>If no provider is configured or the configured provider provides no value, the string '-' is used.</p>" +
		"<p><b>Privacy warning:</b> The user attribute is stored on the FIDO authenticator. " +
		"IAM cannot influence how secure the information is stored.</p>",
		optional = true
	)
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private UserInformationProviderConfig userInformationProvider;

	// Stored as a lowercase string limited to the three allowed values, with "required" as the
	// default. getResidentKey upper-cases it into a ResidentKeyRequirement, so these values must
	// keep matching that enum's constant names.
	@StringProperty(
		description = """
			This setting describes the Relying Party's requirements for client-side discoverable credentials (formerly known as resident credentials or resident keys):
			<ul>
				<li><code>discouraged</code>: This value indicates the Relying Party prefers creating a server-side credential, but will accept a client-side discoverable credential.</li>
				<li><code>preferred</code>: This value indicates the Relying Party strongly prefers creating a client-side discoverable credential, but will accept a server-side
				credential. For example, user agents SHOULD guide the user through setting up user verification if needed to create a client-side discoverable credential in this case.
				This takes precedence over the setting of "User Verification".</li>
				<li><code>required</code>: This value indicates the Relying Party requires a client-side discoverable credential, and is prepared to receive an error if a
				client-side discoverable credential cannot be created. This is the recommended option and necessary for using FIDO passwordless authentication.</li>
			</ul>
			For backward compatibility, the <code>requireResidentKey</code> is also added to the credential creation options (<code>true</code> if
			"required" is selected, and <code>false</code> otherwise).
			""",
		defaultValue = "required",
		allowedValues = {"discouraged", "preferred", "required"},
		optional = true)
	@GroupProperty(
		groupIdentifier = REGISTRATION_SETTINGS
	)
	private String residentKey;

	// Defaults to ALL, and the getter returns the value unchanged.
	@EnumProperty(description = "<p>Restricts the FIDO authenticator types that can be used during FIDO credential registration.</p>" +
		"<p>Roaming authenticators are FIDO authenticators that can be used with different devices (e.g. USB sticks, devices using NFC or Bluetooth).</p>" +
		"<p>Bound authenticators are \"built-in\" FIDO authenticators that cannot be used with different devices (e.g. fingerprint-based in laptop or smartphone).<p>",
		optional = true,
		defaultValue = "ALL"
	)
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private FidoAuthenticatorType allowedAuthenticatorType;

	// Applies to registration only. Authentication has its own preference field, so the two can
	// differ.
	@EnumProperty(description = "<p>Tells the FIDO client (browser, REST client) whether user verification is required, preferred, or discouraged " +
		"during FIDO credential registration.</p>" +
		"<p>\"User verification\" denotes the process by which a FIDO authenticator \"locally\" checks whether the key material may be accessed. " +
		"Examples: fingerprint, PIN code, touching the authenticator.</p>" +
		"<ul>" +
		"<li>Required: User verification is required for a successful registration.</li>" +
		"<li>Preferred: User verification is preferred but is not required for a successful registration. " +
		"Whether or not user verification is actually performed depends on the FIDO authenticator.</li>" +
		"<li>Discouraged: User verification should be avoided, but carrying it out will not fail registration. " +
		"Whether or not user verification is actually performed depends on the FIDO authenticator.</li>" +
		"</ul>" +
		"<p>Note that user verification can be configured separately for authentication.</p>",
		displayName = "User Verification Preference", optional = true, defaultValue = "PREFERRED")
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private FidoUserVerificationPreference registrationUserVerificationPreference;

	// Only states what is asked of the client. Whether the attestation is really checked depends
	// on the attestation verifier configured below.
	@EnumProperty(description = "<p>Tells the FIDO client (browser, REST client), what kind of attestation is expected by Airlock IAM.</p>" +
		"<ul>" +
		"<li>Direct: The FIDO client (browser, REST client) must pass the attestation unaltered from the authenticator to Airlock IAM.</li>" +
		"<li>Indirect: The FIDO client (browser, REST client) may replace the attestation from the FIDO authenticator (e.g. for privacy reasons).</li>" +
		"<li>None: Indicates that Airlock IAM is not interested in attestation data and the FIDO client (browser, REST client) may replace the attestation "
		+ "from the FIDO authenticator with a fixed string as defined in the Web Authentication specification.</li>" +
		"</ul>" +
		"<p><b>Security warning</b>: to enforce the type of an attestation, an \"Attestation Verifier\" other than the \"None (FIDO Attestation Verification)\" plugin "
		+ "must be configured. Otherwise, there is no guarantee that the provided attestation is of the desired type.</p>",
		optional = true, defaultValue = "DIRECT")
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private FidoAttestationType attestationType;

	// Required, so there is always a verifier to consult at registration.
	@PluginProperty(description = "<p>Defines how attestations and attestation certificates in particular are used to verify whether a FIDO authenticator " +
		"is acceptable for registration or not.<p/>" +
		"<p>This can be used, e.g. to restrict the set of allowed FIDO authenticators (i.e. only certain models and/or manufacturers).</p>" +
		"<p>The verification may be disabled by choosing the \"None (FIDO Attestation Verification)\" plugin.</p>",
			displayName = "Attestation Verifier", optional = false)
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private FidoAttestationVerifierConfig attestationVerifier;
	// Holds the same text as the verifier's displayName above.
	private static final String ATTESTATION_VERIFIER_DISPLAY_NAME = "Attestation Verifier";

	// Kept as whole seconds, with 0 as the allowed minimum. getRegistrationTimeout wraps the value
	// in a Duration; the default of 300 becomes five minutes.
	@IntegerProperty(description = "<p>Maximum time in seconds a registration process may last.</p>" +
			"<p>The value is both passed to the FIDO client (web browser or REST client) as a hint and used for server-side verification.</p>" +
			"<p>Responses to FIDO registration challenges after the defined timeout are rejected by Airlock IAM.</p>",
			displayName = "Registration Timeout [s]",
			optional = true,
			exampleValues = {60, 300, 600},
			minValue = 0,
			defaultValue = 300)
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private int registrationTimeout;

	// Off by default, so unless enabled the registration flow needs an explicit display name.
	@BooleanProperty(description = """
		<p>If enabled, the description of the AAGUID mapping is used as the display name during the registration flow. If no mapping matches, the display name is set to '-'.</p>
		<p>The auto generated display name can be edited after the Fido Registration Step through a subsequent Fido Credential Display Name Change Step.</p>
		<p>If disabled, the display name must be set explicitly during the registration flow.</p>
		""",
		optional = true,
		defaultValue = "false")
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private boolean autoGenerateDisplayName;

	// On by default. The getter exposes it as isPreventDoubleRegistration.
	@BooleanProperty(description = """
		<p>Limit the creation of multiple credentials for the same account on a single authenticator.</p>
		<ul>
			<li>If active, Airock IAM as Relying Party provides all known credentials of this user during registration.
			A FIDO client fails if new credentials are created on an authenticator that already has a credential for this user.</li>
			<li>If not active, Airock IAM as Relying Party does not provide known credentials of this user during registration.
			The FIDO client creates new credentials on an authenticator even if the authenticator already has a credential for this user.</li>
		</ul>
		<p>Note: For most customers this setting should be active. In some scenarios, e.g., with older Android devices,
		deactivating this setting mitigates FIDO client limitations.</p>
		""",
		optional = true,
		defaultValue = "true")
	@GroupProperty(groupIdentifier = REGISTRATION_SETTINGS)
	private boolean preventDoubleRegistration;



	// AUTHENTICATION / APPROVAL SETTINGS
	// -----------------------------------------------------------------------------------------------------------------------------
	@EnumProperty(description = "<p>Tells the FIDO client (browser, REST client) whether user verification is required, preferred, or discouraged " +
		"during an authentication with a FIDO credential .</p>" +
		"<p>\"User verification\" denotes the process by which a FIDO authenticator \"locally\" checks whether the key material may be accessed. " +
		"Examples: fingerprint, PIN code, touching the authenticator.</p>" +
		"<ul>" +
		"<li>Required: User verification is required for a successful authentication.</li>" +
		"<li>Preferred: User verification is preferred but is not required for a successful authentication. " +
		"Whether or not user verification is actually performed depends on the FIDO authenticator.</li>" +
		"<li>Discouraged: User verification should be avoided, but carrying it out will not fail registration. " +
		"Whether or not user verification is actually performed depends on the FIDO authenticator.</li>" +
		"</ul>" +
		"<p>Note that user verification can be configured separately for registration.</p>",
		displayName = "User Verification Preference", optional = true, defaultValue = "PREFERRED")
	@GroupProperty(groupIdentifier = AUTHENTICATION_APPROVAL_SETTINGS)
	private FidoUserVerificationPreference authenticationUserVerificationPreference;

	// Kept as seconds, with 0 as the allowed minimum. getAuthenticationTimeout turns the default
	// of 60 into a one-minute Duration.
	@IntegerProperty(description = "<p>Maximum time in seconds an authentication or approval process may last.</p>" +
			"<p>The value is both passed to the FIDO client (web browser or REST client) as a hint and used for server-side verification.</p>" +
			"<p>Responses to FIDO verification challenges after the defined timeout are rejected by Airlock IAM.</p>",
			displayName = "Authentication / Approval Timeout [s]",
			optional = true,
			exampleValues = {30, 60, 90},
			minValue = 0,
			defaultValue = 60)
	@GroupProperty(groupIdentifier = AUTHENTICATION_APPROVAL_SETTINGS)
	private int authenticationTimeout;

	// Optional, but if set it needs at least one unique entry from the allowed names. Left unset,
	// the field stays null and getAllowedAuthenticationTransports returns an empty set.
	@StringListProperty(description = """
		<p>Tells the FIDO client (browser, REST client) which transports should be displayed to the user to choose from.
		A successful FIDO authentication is also possible with an empty list of transports.</p>
		<p>This configuration is ignored in FIDO passwordless mode.</p>
		<p>Possible transports:</p>
		<ul>
			<li>ble - External Bluetooth Low Energy (BLE) device</li>
			<li>nfc - External NFC device</li>
			<li>usb - External USB device</li>
			<li>internal - e.g. fingerprint sensor</li>
			<li>hybrid - combination of transports (e.g. scan QR code and use the fingerprint reader on your phone)</li>
			<li>smart-card - ISO/IEC 7816 smart card</li>
		</ul>""",
		displayName = "Authentication / Approval Transports",
		unique = true,
		optional = true,
		minElements = 1,
		allowedValues = {"ble","nfc","usb","internal","hybrid","smart-card"})
	@GroupProperty(groupIdentifier = AUTHENTICATION_APPROVAL_SETTINGS)
	private List<String> allowedAuthenticationTransports;
	// Equals the transports field's name, for code that refers to that property by key.
	static final String ALLOWED_AUTHENTICATION_TRANSPORTS = "allowedAuthenticationTransports";


	// ADVANCED SETTINGS
	// -----------------------------------------------------------------------------------------------------------------------------
	@StringListProperty(description = "<p>Specifies the list of cryptographic algorithms to be used by FIDO authenticators " +
		"to generate public and private key pairs during registration.</p>" +
		"<p>The order of the algorithms in the list defines the preference " +
		"(first algorithm is most preferred by Airlock IAM).</p>" +
		"<p><b>Security warning</b>: Usage of RS256 is not recommended for security reasons " +
		"(see https://tools.ietf.org/html/rfc8812#section-2) " +
		"and should only be configured for compatibility reasons if required. " +
		"This is in particular the case if <em>Windows Hello</em> with bound authenticators needs to be supported.</p>" +
		"<ul>" +
		"<li>ES256: ECDSA with SHA-256</li>" +
		"<li>EDDSA: Edwards-curve Digital Signature Algorithm (EdDSA)</li>" +
		"<li>RS256: RSASSA-PKCS1-v1_5 using SHA-256</li>" +
		"</ul>",
		optional = true, unique = true, minElements = 1, defaultValue = {"ES256", "EDDSA"},
		allowedValues = {"ES256", "EDDSA", "RS256"})
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<String> allowedAlgorithms;

	// A byte count with 0 as the minimum and 6000 as the default. The getter returns it unchanged.
	@IntegerProperty(description = "Maximum size of an <a href=\"https://www.w3.org/TR/webauthn/#attestation-object\">attestation object</a> in its binary representation "
		+ "in <b>bytes</b> that can be provided by a FIDO credential during registration."
		+ " Larger attestation objects will fail registration. "
		+ "Changing this value will not impact already registered FIDO credentials."
		+ " <p><b>Security warning:</b> It is recommended to keep this value as low as possible, "
		+ "especially if the attestation provided during registration is not verified "
		+ "(the plugin \"None (FIDO Attestation Verification)\" is configured), in order "
		+ "to prevent persisting unnecessary data, which could result in a denial of service.</p>",
		defaultValue = 6000, exampleValues = {1000, 2000, 6000, 10000}, minValue = 0, optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int maximumAttestationObjectSizeInBytes;

	// VALIDATION
	// -----------------------------------------------------------------------------------------------------------------------------
	@ConfigurationValidator
	static void checkRelyingPartyIdIsValid(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			                               Environment validationEnvironment)
			throws PropertyConfigurationException {
		// Reads the relying party ID as it takes effect in the given environment and context,
		// rather than from an instance of this class.
		String configuredRelyingPartyId = StringPropertyValueReader.effectiveStringConfigValue(config, RELYING_PARTY_ID_FIELD, env, context);

		// FidoRelyingPartyId.isValid decides what counts as a valid domain. This validator only
		// reports the result.
		if (!FidoRelyingPartyId.isValid(configuredRelyingPartyId)) {
			// The exception is tied to the relying party ID property, and its message quotes the
			// rejected value so it can be found in the configuration.
			throw new PropertyConstraintViolationException(RELYING_PARTY_ID_FIELD, config, env, context,
					"Relying party ID must be a valid domain: " + LogUtil.quote(configuredRelyingPartyId));
		}
	}

	// Unlike the ID check, a missing name is allowed here, because getRelyingPartyName then falls
	// back to the ID.
	@ConfigurationValidator
	static void checkRelyingPartyNameIsValid(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			Environment validationEnvironment)
			throws PropertyConfigurationException {
		// Wrapped in an Optional so that an unset name skips the character check below.
		Optional<String> configuredRelyingPartyName =
				Optional.ofNullable( StringPropertyValueReader.effectiveStringConfigValue(config, RELYING_PARTY_NAME_FIELD, env, context) );

		// Only a present name is passed to FidoRelyingPartyName.isValid. An absent one passes this
		// validator.
		if (configuredRelyingPartyName.isPresent() && !FidoRelyingPartyName.isValid(configuredRelyingPartyName.get())) {
			// The error is attached to the name property. Its message does not repeat the
			// offending value.
			throw new PropertyConstraintViolationException(RELYING_PARTY_NAME_FIELD, config, env, context,
					"Relying party name contains invalid characters.");
		}
	}

	// METHODS
	// -----------------------------------------------------------------------------------------------------------------------------
	public Set<FidoTransport> getAllowedAuthenticationTransports() {
		// Stream.ofNullable turns an unset list into an empty stream, so an unconfigured field
		// gives an empty set. For example, ["usb", "nfc"] yields a set of two FidoTransport values
		// built by fromString. Any duplicates would collapse in the set.
		return Stream.ofNullable(allowedAuthenticationTransports).flatMap(List::stream)
				.map(FidoTransport::fromString)
				.collect(Collectors.toSet());
	}

	// Maps each configured name to the enum constant of the same name, for example "ES256" to
	// SupportedCoseAlgorithmIdentifier.ES256. The allowed values above therefore have to match the
	// constant names exactly.
	public List<SupportedCoseAlgorithmIdentifier> getAllowedAlgorithms() {
		// The list stays in its original order because the order is the preference, with the first
		// algorithm most preferred.
		return allowedAlgorithms.stream()
				.map(SupportedCoseAlgorithmIdentifier::valueOf)
				.toList();
	}

	// Returns the configured name, or the relying party ID when no name is set.
	public String getRelyingPartyName() {
		// Only a null name triggers the fallback. For example, with no name and an ID of
		// "example.org", the result is "example.org".
		return Optional.ofNullable(relyingPartyName).orElse(relyingPartyId);
	}

	// Converts the stored seconds on each call. A configured 0 gives Duration.ZERO.
	public Duration getRegistrationTimeout() {
		// Duration.ofSeconds takes a long, so the int seconds widen without any risk of overflow.
		return Duration.ofSeconds(registrationTimeout);
	}

	// Same conversion for authentication and approval. For example, 90 seconds becomes a Duration
	// of one and a half minutes.
	public Duration getAuthenticationTimeout() {
		return Duration.ofSeconds(authenticationTimeout);
	}

	// The stored UserInformationProviderConfig is returned as a StringValueProviderConfig. It is
	// empty when no provider is configured.
	public Optional<StringValueProviderConfig> getUserInformationProvider() {
		// Optional.ofNullable keeps an unset provider from reaching callers as null.
		return Optional.ofNullable(userInformationProvider);
	}

	// Required in the configuration, so it is expected to be set once loaded.
	public FidoRepositoryConfig getRepository() {
		return repository;
	}

	// The raw configured ID, without the fallback that getRelyingPartyName applies.
	public String getRelyingPartyId() {
		return relyingPartyId;
	}

	// Builds a new set on every call, joining the web origin derived from the relying party ID
	// with the origin of each additional-origin entry.
	public Set<FidoOrigin> getAllOrigins() {
		// The relying party ID is always part of the result as a FidoUrlOrigin, even when no
		// additional origins are configured.
		Set<FidoOrigin> defaultOrigin = Set.of(new FidoUrlOrigin(relyingPartyId));
		// Each additional-origin entry gives its origin through getWebAuthnOrigin. Equal origins
		// collapse into one.
		Set<FidoOrigin> additionalOrigins = this.additionalOrigins.stream().map(FidoAdditionalOriginConfig::getWebAuthnOrigin).collect(Collectors.toSet());
		// Merging into a set removes any overlap between the default and additional origins. For
		// example, one ID plus two distinct extra origins gives three origins, with no defined
		// order.
		return Stream.concat(defaultOrigin.stream(), additionalOrigins.stream()).collect(Collectors.toSet());
	}

	// Returned as configured, so the order that decides which same-AAGUID entry wins is preserved.
	public List<FidoAaguidMappingsConfig> getAaguidMappings() {
		return aaguidMappings;
	}

	// Turns the stored lowercase choice into the enum. For example, "preferred" becomes
	// ResidentKeyRequirement.PREFERRED.
	public ResidentKeyRequirement getResidentKey() {
		// Locale.ROOT keeps the upper-casing independent of the default locale. Under a Turkish
		// locale, the "i" in "required" would otherwise become a dotted capital I, and valueOf
		// would find no matching constant.
		return ResidentKeyRequirement.valueOf(residentKey.toUpperCase(Locale.ROOT));
	}

	// Returned unchanged. The configured default is ALL.
	public FidoAuthenticatorType getAllowedAuthenticatorType() {
		return allowedAuthenticatorType;
	}

	// The preference for registration only. getAuthenticationUserVerificationPreference returns
	// the separate authentication setting.
	public FidoUserVerificationPreference getRegistrationUserVerificationPreference() {
		return registrationUserVerificationPreference;
	}

	// What the client is asked to deliver. Enforcing it is the job of the attestation verifier.
	public FidoAttestationType getAttestationType() {
		return attestationType;
	}

	// Returns the verifier configuration used to accept or reject authenticators at registration.
	public FidoAttestationVerifierConfig getAttestationVerifier() {
		return attestationVerifier;
	}

	// When true, the AAGUID mapping's description becomes the display name, or "-" if no mapping
	// matches.
	public boolean isAutoGenerateDisplayName() {
		return autoGenerateDisplayName;
	}

	// When true, the user's known credentials are sent during registration so an authenticator
	// does not register the same account twice.
	public boolean isPreventDoubleRegistration() {
		return preventDoubleRegistration;
	}

	// The preference for authentication and approval. It is set independently of the registration
	// preference.
	public FidoUserVerificationPreference getAuthenticationUserVerificationPreference() {
		return authenticationUserVerificationPreference;
	}

	// The byte limit for attestation objects received during registration.
	public int getMaximumAttestationObjectSizeInBytes() {
		return maximumAttestationObjectSizeInBytes;
	}

}

/*
 * Exposes the JWT ticket encoder as a configurable plugin whose annotated fields hold the claim
 * and security settings, and it also serves as the encoder itself. Three static validators check
 * the two claim-list properties through a shared validator, each identified by its property-name
 * constant. Once activation finishes, afterConfigActivation copies the settings into a
 * JwtTicketEncoderImpl held in ticketEncoder. encode only delegates to that object, so activation
 * must run before any encode call, both for framework-built instances and for those made with the
 * builder.
 */
package com.taldezo.iam.common.application.configuration.jwt;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketEncoderDecoderSettingsValidator;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketEncoderImpl;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.core.domain.service.jwt.JwtTicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Configure the plugin for JWT ticket encoding.
 */
@Plugin(description = "<p>Configures the JWT (JSON Web Token) ticket encoder.</p>"
		+ "<p>The <em>encoder</em> protects the integrity of the ticket by a MAC or signature according to the "
		+ "configured signer settings. It also has the ability to (optionally) encrypt the ticket if encrypter settings"
		+ " are configured.</p>", displayName = "JWT Ticket Encoder")
@Groups(groupSequence = {JwtTicketEncoderSettings.CLAIM_SETTINGS, "Security Settings"},
		openGroups = {JwtTicketEncoderSettings.CLAIM_SETTINGS, "Security Settings"})
@NoArgsConstructor(force = true)
public class JwtTicketEncoderSettings implements JwtTicketEncoder {

	// Group identifier shared by the @Groups declaration and every claim-related @GroupProperty,
	// so one constant keeps them in step; the security group uses a repeated literal instead.
	public static final String CLAIM_SETTINGS = "Claim Settings";

	// Required setting; it becomes the mandatory first argument of JwtTicketEncoderImpl.builder,
	// together with signer and the time provider.
	@StringProperty(description = "This defines the ticket value to be set as the subject field "
			+ "(<code>sub</code>) of the JWT. The corresponding key-value pair from the ticket is not added as a "
			+ "separate JWT claim.", optional = false, suggestedValues = "username")
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private String usernameTicketKey;

	@StringProperty(description = "The value for the issuer field (<code>iss</code>) in the JWT. "
			+ "If this value is set, the ticket must not contain a value for the key <code>iss</code>.",
			optional = true,
			exampleValues = "Airlock IAM")
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private String issuer;

	@StringListProperty(description = "The values for the audience field (<code>aud</code>) in the JWT. "
			+ "If a value is set, the ticket must not contain a value for the key <code>aud</code>."
			+ " <b>Note:</b> If a single value is configured, it will be sent as string."
			+ " If multiple values are configured an array is sent."
			+ " This behaviour cannot be changed by specifying the <code>aud</code> "
			+ " claim in claimsStoredAsArray.",
			optional = true, exampleElements = {"consumingApplicationA", "consumingApplicationB"})
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private List<String> audience;

	// Boxed Integer so that null can mean "not configured"; the value, null included, is handed to
	// the encoder builder unchanged.
	@IntegerProperty(description = "<p>Expiration time in seconds after which the JWT must not be accepted. "
			+ "If configured, a potentially defined "
			+ "expiration time in the ticket is overwritten. When left empty, the ticket's expiration date "
			+ "- if present - is unchanged. </p>"
			+ "<p>Note: For security reasons, a short expiration time is preferable.</p>",
			displayName = "Expiration Time [s]",
			optional = true,
			minValue = 0,
			exampleValues = {5, 60, 3600})
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private Integer expirationTime;

	// Primitive int, so it can never be null; an unset value is 0 unless the configuration
	// framework supplies the declared default.
	@IntegerProperty(description = "When generating a JWT, a JWT 'nbf' (not before) claim is added. "
			+ "This claim identifies the time before which the JWT must not be accepted for processing. "
			+ "To determine the 'nbf' in the JWT, the number of seconds configured in this property are "
			+ "subtracted from the JWT issue time. The motivation to set a time in the past is to avoid "
			+ "clock synchronization problems with the JWT receiver. ",
			displayName = "Valid Not Before Skew [s]",
			optional = true,
			defaultValue = 5,
			minValue = 0,
			exampleValues = {5, 60, 3600})
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private int validNotBeforeSkew;

	@BooleanProperty(description = "The \"jti\" (JWT ID) claim provides a unique identifier for the JWT. "
			+ "This claim can be used to prevent the JWT from being replayed. A new JWT ID is applied only, when no "
			+ "ticket ID is set and no custom jti claim is defined. ",
			displayName = "Enforce JWT ID",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private boolean enforceJwtId;

	@StringListProperty(description = "The keys of ticket fields that should be stored as array in the JWT. "
			+ "If such a key does not exist in the ticket an empty array is written into the JWT. <b>Note:</b> It is "
			+ "not allowed to specify registered claims here. Registered claims are always propagated as specified in "
			+ "RFC 7519. The <code>aud</code> claim will be sent as string if it is a single value and as array "
			+ "otherwise.", optional = true, exampleElements = "roles")
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private List<String> claimsStoredAsArray;
	// Property name given to the shared validator; its value matches the field name above, so
	// rename both together.
	public static final String CLAIMS_STORED_AS_ARRAY_PROPERTY_NAME = "claimsStoredAsArray";

	@StringListProperty(description = "The keys of ticket fields that should be stored as JSON "
			+ "in the JWT. If such a key does not exist in the ticket, the corresponding key is not written into the "
			+ "JWT. The claim name is always the ticket key. If the JSON is invalid, an exception is thrown. "
			+ "<br><b>Note:</b> It is not allowed to specify registered claims here. Registered claims are always "
			+ "propagated as specified in RFC 7519. The <code>aud</code> claim will be sent as string if it is a "
			+ "single value and as array otherwise.",
			displayName = "Claims Stored As JSON",
			optional = true,
			unique = true,
			exampleElements = "orgs")
	@GroupProperty(groupIdentifier = CLAIM_SETTINGS)
	private List<String> claimsStoredAsJson;
	// Same pattern as the array constant: the string matches the claimsStoredAsJson field name and
	// is used only by the validators below.
	public static final String CLAIMS_STORED_AS_JSON_PROPERTY_NAME = "claimsStoredAsJson";

	@PluginProperty(description = "The settings that are used for signing the JWT.", optional = false)
	@GroupProperty(groupIdentifier = "Security Settings")
	private JwtSigner signer;

	@PluginProperty(description = "The settings that are used for encrypting the JWT. "
			+ "If no plugin is configured the JWT will be sent unencrypted.", optional = true)
	@GroupProperty(groupIdentifier = "Security Settings")
	private JwtTicketEncrypter encrypter;

	// Built encoder; null until afterConfigActivation runs and replaced as a whole on each later
	// activation.
	private JwtTicketEncoderImpl ticketEncoder;

	// Lombok generates a builder over this constructor. Builder-made instances do not get the
	// annotation defaults: an unset validNotBeforeSkew is 0 and an unset enforceJwtId is false,
	// not 5 and true.
	@Builder
	public JwtTicketEncoderSettings(String usernameTicketKey, String issuer, List<String> audience,
			Integer expirationTime, int validNotBeforeSkew, boolean enforceJwtId, List<String> claimsStoredAsArray,
			List<String> claimsStoredAsJson, JwtSigner signer, JwtTicketEncrypter encrypter) {
		this.usernameTicketKey = usernameTicketKey;
		this.issuer = issuer;
		this.audience = audience;
		this.expirationTime = expirationTime;
		this.validNotBeforeSkew = validNotBeforeSkew;
		this.enforceJwtId = enforceJwtId;
		this.claimsStoredAsArray = claimsStoredAsArray;
		this.claimsStoredAsJson = claimsStoredAsJson;
		this.signer = signer;
		this.encrypter = encrypter;
	}

	// Validates the array claim list by passing its property-name constant to the shared
	// registered-claims check. The valenv argument is not forwarded.
	@ConfigurationValidator(localOnly = true)
	public static void ensureClaimsStoredAsArrayContainsNoRegisteredClaims(
			PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		JwtTicketEncoderDecoderSettingsValidator.ensureListDoesNotContainRegisteredClaims(
				pc, env, context, CLAIMS_STORED_AS_ARRAY_PROPERTY_NAME);
	}

	// Same registered-claims check as the method above, applied to the JSON claim list through its
	// own constant.
	@ConfigurationValidator(localOnly = true)
	public static void ensureClaimsStoredAsJsonContainsNoRegisteredClaims(
			PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		JwtTicketEncoderDecoderSettingsValidator.ensureListDoesNotContainRegisteredClaims(
				pc, env, context, CLAIMS_STORED_AS_JSON_PROPERTY_NAME);
	}

	// Rejects a key that appears in both lists, since one claim cannot be written as both an array
	// and JSON; both property names are passed so the shared validator can compare them.
	@ConfigurationValidator(localOnly = true)
	public static void ensureNoClaimsAreConfiguredAsBothArrayAndJsonClaims(
			PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		JwtTicketEncoderDecoderSettingsValidator.ensureNoClaimsAreConfiguredAsBothArrayAndJsonClaims(
				pc, env, context, CLAIMS_STORED_AS_ARRAY_PROPERTY_NAME, CLAIMS_STORED_AS_JSON_PROPERTY_NAME);
	}

	@AfterConfigActivation
	void afterConfigActivation() {
		// Assembles the encoder from the current field values. The nullable issuer and encrypter
		// are wrapped in Optional, while audience and both claim lists pass as they are, possibly
		// null. A later change to a field is only seen after the next activation, because the
		// values are read here.
		ticketEncoder = JwtTicketEncoderImpl
				.builder(usernameTicketKey, signer, new RealTimeProvider())
				.expirationTime(expirationTime)
				.validNotBeforeSkew(validNotBeforeSkew)
				.enforceJwtId(enforceJwtId)
				.issuer(Optional.ofNullable(issuer))
				.audience(audience)
				.claimsStoredAsArray(claimsStoredAsArray)
				.claimsStoredAsJson(claimsStoredAsJson)
				.encrypter(Optional.ofNullable(encrypter))
				.build();
	}

	@Override
	public String encode(Ticket ticket, @Nullable String urlEncodingScheme) throws TicketEncodingException {
		// Fails fast with a NullPointerException naming the missing activation step rather than a
		// bare null dereference; otherwise the ticket and optional URL-encoding scheme go straight
		// to the built encoder.
		return Objects.requireNonNull(ticketEncoder, "AfterConfigActivation has not been called")
				.encode(ticket, urlEncodingScheme);
	}
}

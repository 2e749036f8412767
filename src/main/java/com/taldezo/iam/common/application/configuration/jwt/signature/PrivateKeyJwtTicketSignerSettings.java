/*
 * Holds the keystore-based settings for signing JWTs and turns them into a PrivateKeyJwtSigner
 * once the configuration is active. Subclasses supply the signature algorithm. validateConfig
 * opens the configured keystore, selects a private key that passes the algorithm's key filter, and
 * checks that key against the algorithm. It also requires a matching X.509 certificate, but only
 * when a thumbprint header is enabled. On activation the signer is built from the fields and this
 * object registers itself with JwksProvider; deactivation deregisters it. sign and
 * getSigningCertificatesForJwks both delegate to the built signer, so they throw a
 * NullPointerException if called before activation.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.common.domain.service.JwksPublicKeyRegistry;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.signature.CertificateThumbPrintConfig;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.common.domain.service.jwt.signature.PrivateKeyJwtSigner;
import com.taldezo.iam.common.infrastructure.service.JwksProvider;
import com.taldezo.iam.core.misc.plugin.config.validation.KeystoreValidator;
import com.taldezo.iam.core.misc.plugin.config.validation.OpenedKeystoreValidatorHelper;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.io.File;
import java.security.PrivateKey;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static java.util.Objects.requireNonNull;

@NoArgsConstructor
public abstract class PrivateKeyJwtTicketSignerSettings implements JwtSigner, JwksPublicKeyRegistry {

	/**
	 * Group identifier shared by the two thumbprint flags, so both appear in the same settings
	 * group.
	 */
	static final String CERTIFICATE_THUMBPRINTS = "Certificate Thumbprints";

	@FileProperty(description = "Keystore that holds the private key for JWT token signing.",
			optional = false,
			assureExistence = true,
			assureReadable = true,
			isFile = true,
			exampleValues = {"keystore.p12", "/etc/airlock/keystore.jks"})
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter(value = AccessLevel.PACKAGE)
	private File keystorePath;
	/**
	 * Property name passed to the keystore validator. It equals the field name, because the
	 * validator looks the property up by this string, so renaming the field means changing this
	 * too.
	 */
	static final String KEY_STORE_NAME = "keystorePath";

	@StringProperty(description = "Password for the keystore.",
			optional = true,
			isSensitive = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter(value = AccessLevel.PACKAGE)
	private String keystorePassword;
	/**
	 * Used only by validateConfig, which hands it to the keystore validator to open the keystore.
	 */
	private static final String KEY_STORE_PASSWORD_NAME = "keystorePassword";

	/**
	 * Stays null when omitted. It is passed as is to the signer builder, and as an empty Optional
	 * for the thumbprint certificate lookup.
	 */
	@StringProperty(
			description = "Alias for the private key contained in the keystore that should "
					+ "be used for signing. This field can be omitted if the keystore only contains one "
					+ "EC private key with the configured password.",
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter(value = AccessLevel.PACKAGE)
	private String privateKeyAlias;
	static final String PRIVATE_KEY_ALIAS_NAME = "privateKeyAlias";

	@StringProperty(description = "Password for the private key in the keystore.",
			optional = true,
			isSensitive = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Getter(value = AccessLevel.PACKAGE)
	private String privateKeyPassword;
	static final String PRIVATE_KEY_PASSWORD_NAME = "privateKeyPassword";

	/**
	 * Defaults to true, so the KID is added unless it is switched off explicitly.
	 */
	@BooleanProperty(
			description = "If enabled, the KID of the public key used to sign a JWT is added to the JWT header. "
					+ "Consumers of the JWT can\nuse the KID to identify the public key that is verifying "
					+ "the signature.",
			displayName = "Include KID",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean includeKid;

	@BooleanProperty(
			description = "Indicates whether the x5t#S256 header parameter containing a SHA-256 certificate "
					+ "thumbprint should be added to the JWT header.<p> "
					+ "The 'Private Key Alias' is used to find the X.509 certificate in the keystore to "
					+ "compute the thumbprint for. I.e., it is assumed that the alias identifies a private "
					+ "key with the corresponding certificate. If no 'Private Key Alias' is configured, "
					+ "the keystore is assumed to contain exactly one certificate. </p>",
			optional = true,
			displayName = "Add x5t#S256 Header Parameter",
			defaultValue = "false")
	@GroupProperty(groupIdentifier = CERTIFICATE_THUMBPRINTS)
	private boolean addX5tS256HeaderParameter;
	static final String ADD_X5TS256_HEADER_PARAMETER_NAME = "addX5tS256HeaderParameter";

	@BooleanProperty(
			description = "Indicates whether the x5t header parameter containing a SHA-1 certificate "
					+ "thumbprint should be added to the JWT header.<p> "
					+ "The 'Private Key Alias' is used to find the X.509 certificate in the keystore to "
					+ "compute the thumbprint for. I.e., it is assumed that the alias identifies a private"
					+ " key with the corresponding certificate. If no 'Private Key Alias' is configured, "
					+ "the keystore is assumed to contain exactly one certificate. </p>"
					+ "<p><b>Security warning:</b> SHA-1 fingerprints should no longer be used as SHA-1 is "
					+ "considered broken. We recommend the x5t#S256 thumbprint instead.</p>",
			optional = true,
			displayName = "Add x5t Header Parameter",
			defaultValue = "false")
	@GroupProperty(groupIdentifier = CERTIFICATE_THUMBPRINTS)
	private boolean addX5tHeaderParameter;
	static final String ADD_X5T_HEADER_PARAMETER_NAME = "addX5tHeaderParameter";

	/**
	 * Null until afterConfigActivation runs. It is the only state that sign and
	 * getSigningCertificatesForJwks read.
	 */
	private PrivateKeyJwtSigner ticketSigner;

	/**
	 * Lets a subclass set every property directly instead of relying on property injection. The
	 * signer is still built only in afterConfigActivation.
	 */
	protected PrivateKeyJwtTicketSignerSettings(
			final File keystorePath,
			final String keystorePassword,
			final String privateKeyAlias,
			final String privateKeyPassword,
			final boolean includeKid,
			final boolean addX5tS256HeaderParameter,
			final boolean addX5tHeaderParameter
	) {
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.privateKeyAlias = privateKeyAlias;
		this.privateKeyPassword = privateKeyPassword;
		this.includeKid = includeKid;
		this.addX5tS256HeaderParameter = addX5tS256HeaderParameter;
		this.addX5tHeaderParameter = addX5tHeaderParameter;
	}

	/**
	 * Used when the signer is built. The static validateConfig cannot call it, so subclasses pass
	 * the same algorithm to validateConfig as a parameter.
	 */
	protected abstract SignatureAlgorithm signatureAlgorithm();

	@Override
	public JsonWebSignatureToken sign(final JwtClaimsSet payload) throws JwtSignerException {
		// The null check turns a call made before activation into a NullPointerException with a
		// clear message, rather than a failure inside the signer.
		return requireNonNull(ticketSigner, "AfterConfigActivation has not been called").sign(payload);
	}

	/**
	 * Both thumbprint flags and the alias go into one config object. A null alias becomes an empty
	 * Optional, and the certificate is then chosen without an alias.
	 */
	private CertificateThumbPrintConfig getCertificateThumbprintConfig() {
		return CertificateThumbPrintConfig.builder()
				.certificateAlias(Optional.ofNullable(privateKeyAlias))
				.addX5tThumbprint(addX5tHeaderParameter)
				.addX5tS256Thumbprint(addX5tS256HeaderParameter)
				.build();
	}

	/**
	 * Static because it runs on raw configuration values before any instance exists. The steps are
	 * ordered: open the keystore, pick and check the key, then check the certificate. The first
	 * failure ends validation.
	 */
	protected static void validateConfig(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final SignatureAlgorithm signatureAlgorithm
	) throws PropertyConfigurationException {

		// Opens the keystore named by the keystorePath property with the keystorePassword
		// property. The opened keystore is reused for the key and certificate lookups below.
		final var validator = KeystoreValidator.getAutodetectingKeystoreValidator(
				KEY_STORE_NAME, KEY_STORE_PASSWORD_NAME, pc, env, context).validateKeystore();

		// Selects the key by alias and key password, limited to keys that pass the algorithm's
		// filter, so a key of the wrong type is never picked.
		final PrivateKey privateKey = validator.matchingPrivateKeyWithSpecificPasswordOrElseThrow(
				PRIVATE_KEY_ALIAS_NAME, PRIVATE_KEY_PASSWORD_NAME, Optional.of(signatureAlgorithm.getPrivateKeyFilter()));

		// An error from the signer's own check is reported against the alias property. A missing
		// cause is passed on as null.
		final Optional<JwtSettingsValidationError> error = PrivateKeyJwtSigner.validate(signatureAlgorithm, privateKey);
		if (error.isPresent()) {
			throw new PropertyConstraintViolationException(PRIVATE_KEY_ALIAS_NAME, pc, env, context,
					error.get().getMessage(), error.get().getCause().orElse(null));
		}

		// Runs only after a usable private key was found, because the certificate check reuses the
		// same opened keystore.
		validateThumbprintProperties(validator, pc, env, context);
	}

	private static void validateThumbprintProperties(final OpenedKeystoreValidatorHelper validatorHelper,
													 final PluginConfiguration pc,
													 final ConfigurationEnvironment env,
													 final ConfigurationContext context
	) throws PropertyConfigurationException {
		try {
			// The certificate lookup runs only when either header flag is effectively true. With
			// both flags off, a keystore without certificates passes.
			if (effectiveBooleanPropertyValue(pc, ADD_X5T_HEADER_PARAMETER_NAME, env, context)
					|| effectiveBooleanPropertyValue(pc, ADD_X5TS256_HEADER_PARAMETER_NAME, env, context)) {
				// Looks up the certificate by the alias property with no extra filter, so it fails
				// when the alias is given but no certificate matches it.
				validatorHelper.matchingX509CertificateOrElseThrow(PRIVATE_KEY_ALIAS_NAME, Optional.empty());
			}
		} catch (PropertyTypeMismatchException e) {
			// A type mismatch on these flags is rethrown unchecked instead of as a property
			// configuration error.
			throw new IllegalStateException("Error in config validation", e);
		}
	}

	@Override
	public List<SignatureVerificationInformation> getSigningCertificatesForJwks() {
		// Stream.toList returns an unmodifiable list, so callers cannot change what the JWKS
		// registry receives.
		return requireNonNull(ticketSigner, "AfterConfigActivation has not been called")
				.getSignatureVerificationInformation()
				.stream()
				.toList();
	}

	@AfterConfigActivation
	void afterConfigActivation() {
		// Builds the signer from the injected fields. These are expected to have passed
		// validateConfig already, which checked the same keystore, key and certificate.
		ticketSigner = PrivateKeyJwtSigner.builder(signatureAlgorithm(), getKeystorePath())
				.keyStorePassword(getKeystorePassword())
				.privateKeyAlias(getPrivateKeyAlias())
				.privateKeyPassword(getPrivateKeyPassword())
				.certificateThumbPrintConfig(getCertificateThumbprintConfig())
				.includeKid(includeKid)
				.build();
		// Registration happens after ticketSigner is assigned, so JwksProvider never holds this
		// object while its signer is missing.
		registerSigner();
	}

	private void registerSigner() {
		JwksProvider.register(this);
	}

	@BeforePluginDeactivation
	void deregisterSigner() {
		// Removes this object from JwksProvider. The signer field is left in place.
		JwksProvider.deregister(this);
	}
}

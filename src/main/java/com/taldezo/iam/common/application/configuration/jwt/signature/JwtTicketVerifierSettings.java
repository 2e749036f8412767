/*
 * Holds the key-source settings shared by JWT verifier plugins and turns them into a
 * JwtSignatureVerifier. The keystorePath property may name either a PEM encoded public key or a
 * keystore. validateConfig tries both readings and rejects the configuration only when both fail.
 * buildVerifier also tries the PEM reading first and falls back to the keystore. A subclass such
 * as the RSA one supplies the signature algorithm, calls validateConfig from its static validator,
 * and calls buildVerifier once its properties are set.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.core.misc.plugin.config.validation.KeystoreValidator;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.security.certificate.AsymmetricKeyPairUtils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Optional;

@NoArgsConstructor
@AllArgsConstructor
public abstract class JwtTicketVerifierSettings implements JwtSignatureVerifier {

  @FileProperty(
      description =
          "Keystore that holds the certificate containing the public key for JWT signature verification."
              + " Alternatively, it can be a file containing a PEM encoded public key.",
      optional = false,
      isFile = true,
      assureReadable = true,
      assureExistence = true,
      exampleValues = {"keystore.p12", "/etc/airlock/keystore.jks", "public_key.pem"})
  @Getter(AccessLevel.PACKAGE)
  private File keystorePath;

  /**
   * Property names used as keys for the value readers and in error reports; each one equals its
   * field's name.
   */
  private static final String KEY_STORE_NAME = "keystorePath";

  @StringProperty(description = "Password for the keystore.", optional = true, isSensitive = true)
  @Getter(AccessLevel.PACKAGE)
  private String keystorePassword;

  private static final String KEY_STORE_PASSWORD_NAME = "keystorePassword";

  @StringProperty(
      displayName = "X.509 Certificate Alias",
      description =
          "Alias for the X.509 certificate contained in the keystore"
              + " that should be used for signature verification."
              + " This field can be omitted if the keystore only contains one"
              + " X.509 certificate with a public key.",
      optional = true)
  @Getter(AccessLevel.PACKAGE)
  private String x509CertificateAlias;

  private static final String CERTIFICATE_ALIAS_NAME = "x509CertificateAlias";

  /**
   * publicKeyValidation runs first and can throw on its own: for example, a PEM file whose key
   * parses but fails JwtSignatureVerifierImpl.validate for the algorithm is rejected against
   * keystorePath, and the keystore reading is never tried.
   */
  protected static void validateConfig(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      SignatureAlgorithm signatureAlgorithm)
      throws PropertyConfigurationException {
    Optional<JwtSettingsValidationError> publicKeyError =
        publicKeyValidation(pc, env, context, signatureAlgorithm);
    Optional<JwtSettingsValidationError> keyStoreError =
        keyStoreValidation(pc, env, context, signatureAlgorithm);
    // The configuration is only rejected if it is neither a usable public key nor a usable keystore
    if (keyStoreError.isPresent() && publicKeyError.isPresent()) {
      // Both readings failed; only the keystore error's message and cause are reported, against
      // the alias property, and the PEM error is dropped.
      throw new PropertyConstraintViolationException(
          CERTIFICATE_ALIAS_NAME,
          pc,
          env,
          context,
          keyStoreError.get().getMessage(),
          keyStoreError.get().getCause().orElse(null));
    }
  }

  // Prefers a PEM encoded public key and falls back to the keystore
  protected static JwtSignatureVerifier buildVerifier(
      SignatureAlgorithm algorithm,
      File keyStore,
      String keyStorePassword,
      String certificateAlias) {
    // A keystore file does not parse as PEM, so readPublicKey returns empty and orElseGet builds
    // the keystore verifier. A PEM key that fails validation is filtered out in
    // publicKeyJwtVerifier and falls back to the keystore path as well.
    return publicKeyJwtVerifier(readPublicKey(keyStore.getPath()), algorithm)
        .orElseGet(
            () -> keyStoreJwtVerifier(algorithm, keyStore, keyStorePassword, certificateAlias));
  }

  private static JwtSignatureVerifierImpl keyStoreJwtVerifier(
      SignatureAlgorithm algorithm,
      File keyStore,
      String keyStorePassword,
      String certificateAlias) {
    return JwtSignatureVerifierImpl.keystoreBuilder()
        .signatureAlgorithm(algorithm)
        .keyStorePath(keyStore)
        .keyStorePassword(keyStorePassword)
        .certificateAlias(certificateAlias)
        .build();
  }

  /**
   * Any PropertyConfigurationException from detecting or validating the keystore, or from picking
   * the certificate, is turned into an error value instead of propagating, so validateConfig can
   * weigh it against the PEM result.
   */
  private static Optional<JwtSettingsValidationError> keyStoreValidation(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      SignatureAlgorithm signatureAlgorithm) {
    try {
      var validator =
          KeystoreValidator.getAutodetectingKeystoreValidator(
                  KEY_STORE_NAME, KEY_STORE_PASSWORD_NAME, pc, env, context)
              .validateKeystore();
      // Picks a certificate by the alias property and the algorithm's certificate filter, and
      // throws if none fits.
      var certificate =
          validator.matchingX509CertificateOrElseThrow(
              CERTIFICATE_ALIAS_NAME, Optional.of(signatureAlgorithm.getCertificateFilter()));
      return JwtSignatureVerifierImpl.validate(signatureAlgorithm, certificate.getPublicKey());
    } catch (PropertyConfigurationException e) {
      return Optional.of(new JwtSettingsValidationError(e.getMessage(), Optional.of(e)));
    }
  }

  /**
   * Has three outcomes. A type mismatch or an unparsable file returns an error value, leaving the
   * decision to the keystore reading. A key that parses but fails algorithm validation throws at
   * once. Otherwise it returns empty.
   */
  private static Optional<JwtSettingsValidationError> publicKeyValidation(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      SignatureAlgorithm signatureAlgorithm)
      throws PropertyConstraintViolationException {

    final String publicKeyPath;
    try {
      publicKeyPath =
          FilePropertyValueReader.effectiveFilePropertyValue(pc, KEY_STORE_NAME, env, context);
    } catch (PropertyTypeMismatchException e) {
      return Optional.of(new JwtSettingsValidationError(e.getMessage(), Optional.of(e)));
    }
    Optional<PublicKey> publicKey = readPublicKey(publicKeyPath);
    if (publicKey.isEmpty()) {
      return Optional.of(new JwtSettingsValidationError("Not a parsable public key", Optional.empty()));
    }
    // publicKey is known to be present here, so flatMap simply runs the algorithm check on it.
    Optional<JwtSettingsValidationError> validationError =
        publicKey.flatMap(pk -> JwtSignatureVerifierImpl.validate(signatureAlgorithm, pk));
    if (validationError.isPresent()) {
      throw new PropertyConstraintViolationException(
          KEY_STORE_NAME, pc, env, context, validationError.get().getMessage());
    }
    return Optional.empty();
  }

  /**
   * Only IOException and IllegalArgumentException are caught and mapped to empty. Examples: a
   * missing or unreadable file, bytes that are not valid UTF-8 (MalformedInputException is an
   * IOException), an invalid path string (InvalidPathException extends IllegalArgumentException),
   * or whatever IllegalArgumentException the PEM parsing raises. Other runtime exceptions
   * propagate.
   */
  private static Optional<PublicKey> readPublicKey(String publicKeyPath) {
    try {
      String rawPublicKey = Files.readString(Path.of(publicKeyPath), StandardCharsets.UTF_8);
      return Optional.of(AsymmetricKeyPairUtils.publicKeyFromPem(rawPublicKey));
    } catch (IOException | IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  private static Optional<JwtSignatureVerifier> publicKeyJwtVerifier(
      Optional<PublicKey> publicKey, SignatureAlgorithm algorithm) {
    // A key that validate rejects is dropped here, which yields empty, so buildVerifier falls back
    // to the keystore instead of failing.
    return publicKey
        .filter(pk -> JwtSignatureVerifierImpl.validate(algorithm, pk).isEmpty())
        .map(
            pk ->
                JwtSignatureVerifierImpl.publicKeyBuilder()
                    .publicKey(pk)
                    .signatureAlgorithm(algorithm)
                    .build());
  }
}

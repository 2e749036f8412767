/*
 * Configures RSA-based JWT signature verification as a plugin. The framework first checks the raw
 * configuration through the static validator, which reads the effective RSA algorithm and hands it
 * to the superclass's keystore and public-key checks. After activation, the instance builds one
 * verifier from its keystore settings and algorithm. Each later signature check delegates to that
 * verifier, so activation must happen before any call to isSignatureValid.
 */
package com.taldezo.iam.common.application.configuration.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmRsa;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.util.Objects;

@Plugin(
    displayName = "JWT Ticket RSA Verifier Settings",
    description =
        "<p>Configures the RSA based JWT signature verifier.</p>"
            + "<p>This plugin can be used for JWT signature verification. An RSA based signature is created with a private key and must be validated with the corresponding public key.</p>")
@NoArgsConstructor
public class JwtTicketRsaVerifierSettings extends JwtTicketVerifierSettings {

  @EnumProperty(
      displayName = "RSA Signature Algorithm",
      description =
          "The algorithm used for signature verifying."
              + " Signature verification requires an RSA certificate (public key),"
              + " which will be obtained from the configured keystore using the configured alias.",
      defaultValue = "RS512",
      optional = true)
  private JwsAlgorithmRsa rsaSignatureAlgorithm;

  /**
   * Same text as the field name rsaSignatureAlgorithm; validateConfig uses it as the property key
   * when reading the effective algorithm.
   */
  private static final String SIGNATURE_ALGORITHM_NAME = "rsaSignatureAlgorithm";

  /**
   * Stays null until afterConfigActivation runs; isSignatureValid turns a null here into a
   * NullPointerException.
   */
  private JwtSignatureVerifier ticketVerifier;

  /**
   * Only stores the settings; no verifier is built here, so afterConfigActivation still has to run
   * before signatures can be checked.
   */
  @Builder
  public JwtTicketRsaVerifierSettings(
      File keystorePath,
      String keystorePassword,
      String x509CertificateAlias,
      JwsAlgorithmRsa rsaSignatureAlgorithm) {
    super(keystorePath, keystorePassword, x509CertificateAlias);
    this.rsaSignatureAlgorithm = rsaSignatureAlgorithm;
  }

  @ConfigurationValidator
  public static void validateConfig(
      PluginConfiguration pc,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment valenv)
      throws PropertyConfigurationException {
    // Only validation in the current VM reads the algorithm and checks keys; for every other
    // Environment value the method returns without any check.
    if (valenv != Environment.CURRENT_VM) {
      return;
    }
    var rsaAlgorithm =
        EnumPropertyValueReader.<JwsAlgorithmRsa>effectiveConfigEnum(
            pc, SIGNATURE_ALGORITHM_NAME, env, context);
    validateConfig(pc, env, context, rsaAlgorithm);
  }

  /**
   * Reads the property fields set on this instance; calling it again replaces the verifier with
   * one built from the current field values.
   */
  @AfterConfigActivation
  void afterConfigActivation() {
    ticketVerifier =
        buildVerifier(
            rsaSignatureAlgorithm,
            getKeystorePath(),
            getKeystorePassword(),
            getX509CertificateAlias());
  }

  @Override
  public boolean isSignatureValid(JsonWebSignatureToken signedJwt)
      throws JwtSignatureVerifierException {
    // Before activation, this throws a NullPointerException with the given message instead of
    // checking the token.
    return Objects.requireNonNull(ticketVerifier, "AfterConfigActivation has not been called")
        .isSignatureValid(signedJwt);
  }
}

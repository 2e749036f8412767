/*
 * Supplies a single fixed X.509 certificate, parsed from a configured PEM string, for HTTP
 * signature verification. The static validator parses the effective PEM value and rejects the
 * configuration if parsing yields nothing. After activation, the PEM is parsed again and the
 * result is cached in a field. create returns a loader that ignores the key id and returns that
 * cached certificate. The loader reads the field only when it is invoked, so initializeCertificate
 * must run first; otherwise Optional.of receives null and throws NullPointerException.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.key.HttpSignatureCertificateLoader;
import com.taldezo.iam.core.domain.model.http.signature.key.X509CertificateFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Optional;

@Plugin(
      displayName = "HTTP Signature Static X.509 Certificate Loader",
      description = "Returns the configured certificate.")
@NoArgsConstructor
public final class HttpSignatureStaticX509CertificateLoaderConfig implements HttpSignatureCertificateLoaderConfig {

   @StringProperty(displayName = "Certificate (PEM)",
         description = "The certificate in PEM format.",
         isMultiLineText = true,
         optional = false
   )
   private String pemCertificate;
   /**
    * Must equal the name of the pemCertificate field, because the validator looks up the
    * configured value by this string.
    */
   static final String PEM_CERTIFICATE_FIELD = "pemCertificate";

   /**
    * Set only by initializeCertificate and null until then.
    */
   private X509Certificate certificate;

   @Builder
   public HttpSignatureStaticX509CertificateLoaderConfig(String pemCertificate) {
      this.pemCertificate = pemCertificate;
   }

   @Override
   public HttpSignatureCertificateLoader create(HttpRequest request) {
      // Every key id maps to the same certificate, so any key id the caller presents is answered
      // with this one certificate.
      return keyId -> Optional.of(certificate);
   }

   @ConfigurationValidator
   static void validateCertificate(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
      // The value is read through the framework rather than from the field, because this static
      // validator has no instance to read from.
      String pem = StringPropertyValueReader.effectiveStringConfigValue(config, PEM_CERTIFICATE_FIELD, env, context);
      if (generateCertificate(pem).isEmpty()) {
         throw new PropertyConstraintViolationException(PEM_CERTIFICATE_FIELD, config, env, context, "Invalid PEM certificate");
      }
   }

   @AfterConfigActivation
   void initializeCertificate() {
      // orElseThrow throws NoSuchElementException when the PEM does not parse, the same case the
      // validator reports as a constraint violation.
      certificate = generateCertificate(pemCertificate).orElseThrow();
   }

   private static Optional<X509Certificate> generateCertificate(String pemCertificate) {
      // The PEM text is encoded to UTF-8 bytes before parsing, and a null pemCertificate throws
      // NullPointerException at this point.
      return X509CertificateFactory.certificateFactory().generate(pemCertificate.getBytes(StandardCharsets.UTF_8));
   }

}

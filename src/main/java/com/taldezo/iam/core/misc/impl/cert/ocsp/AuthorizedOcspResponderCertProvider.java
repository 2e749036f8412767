/*
 * Chooses which certificate should verify a basic OCSP response: either a delegated responder
 * certificate embedded in the response, or the issuer certificate as a fallback. The response's
 * bundled certificates are scanned for the first one that has OCSP signing in its extended key
 * usage and converts to a JCA certificate. That candidate is accepted only if the current time
 * lies within its validity period and its signature verifies against the issuer's public key. Any
 * other outcome returns the issuer certificate, and no state is kept between calls.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SecurityProvider;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Determines if the verification should be done with the certificate of an explicitly delegated OCSP responder or else, if the certificate of the
 * issuer should be returned.
 */
public class AuthorizedOcspResponderCertProvider {
   private static final ELogger LOG = ELoggerFactory.getLogger(AuthorizedOcspResponderCertProvider.class);

   /**
    * Determines the certificate of the OCSP responder that should be used to verify a provided OCSP response.
    */
   public X509Certificate determineCertOfAuthorizedOcspResponder(BasicOCSPResp basicOcspResp, X509Certificate issuerCert) {
      Optional<X509Certificate> ocspSigningDelegationCert = extractOcspSigningDelegationCertFromResponse(basicOcspResp);
      if (ocspSigningDelegationCert.isPresent()) {
         LOG.info("OCSP responder uses signing delegation for its responses. Verifying signature of delegation certifcate with subject DN: \""
                            + ocspSigningDelegationCert.get().getSubjectX500Principal() + "\".");
         // The && short-circuits, so an expired or not-yet-valid delegate is rejected without any
         // signature verification; both checks must pass.
         if (isCertAtTheCurrentTimeValid(ocspSigningDelegationCert.get()) && isCertIssuedBy(ocspSigningDelegationCert.get(), issuerCert)) {
            LOG.info("Signature of OCSP signing delegation certificate is valid and the current date falls in the validity period of the " +
                           "certificate.");
            return ocspSigningDelegationCert.get();
         } else {
            LOG.info("Signature of OCSP signing delegation certificate is not valid. Trying to use the Issuer certificate to verify the OCSP " +
                           "response.");
         }
      }
      // Reached when no convertible OCSP-signing certificate is bundled or the one found fails a
      // check; only that first candidate is ever tried.
      return issuerCert;
   }

   /**
    * Returns false for either exception that checkValidity declares, logging which of the two
    * occurred; the check uses the current time.
    */
   private boolean isCertAtTheCurrentTimeValid(X509Certificate cert) {
      try {
         cert.checkValidity();
      } catch (CertificateExpiredException e) {
         LOG.debug("Certificate with subject DN \"" + cert.getSubjectX500Principal() + "\" is expired.");
         return false;
      } catch (CertificateNotYetValidException e) {
         LOG.debug("Certificate with subject DN \"" + cert.getSubjectX500Principal() + "\" is not yet valid.");
         return false;
      }
      LOG.info("Current date lies in the validity period of the certificate with subject DN \"" + cert.getSubjectX500Principal() + "\".");
      return true;
   }

   private Optional<X509Certificate> extractOcspSigningDelegationCertFromResponse(BasicOCSPResp basicOcspResp) {
      // A conversion failure logs a warning and moves on to the next bundled certificate instead
      // of ending the search.
      for (X509CertificateHolder cert : basicOcspResp.getCerts()) {
         Optional<ExtendedKeyUsage> extendedKeyUsageExtension = extractExtendedKeyUsageExtensionFromCert(cert);
         if (extendedKeyUsageExtension.isPresent() && extendedKeyUsageExtension.get().hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)) {
            try {
               // Conversion goes through the provider returned by SecurityProvider.getProvider().
               return Optional.of(new JcaX509CertificateConverter().setProvider(SecurityProvider.getProvider()).getCertificate(cert));
            } catch (CertificateException e) {
               LOG.warn(OcspLogTypes.OCSP_WARN, "Failed to convert the authorized OCSP responder certificate.", e);
            }
         }
      }
      return Optional.empty();
   }

   /**
    * Yields empty both for a certificate with no extensions and for one whose extensions lack
    * extended key usage, since fromExtensions returns null in that case.
    */
   private Optional<ExtendedKeyUsage> extractExtendedKeyUsageExtensionFromCert(X509CertificateHolder cert) {
      Extensions extensions = cert.getExtensions();
      if (extensions != null) {
         return Optional.ofNullable(ExtendedKeyUsage.fromExtensions(extensions));
      } else {
         return Optional.empty();
      }
   }

   /**
    * Only the signature is checked against the issuer's public key, not the name fields; any
    * GeneralSecurityException, such as a bad signature or unsupported algorithm, counts as not
    * issued by it.
    */
   private boolean isCertIssuedBy(X509Certificate cert, X509Certificate issuer) {
      try {
         cert.verify(issuer.getPublicKey());
         return true;
      } catch (GeneralSecurityException e) {
         LOG.debug("Certificate with subject DN \"" + cert.getSubjectX500Principal() + "\" was not signed by certificate with DN \""
                           + issuer.getSubjectX500Principal() + "\".", e);
         return false;
      }
   }
}

/*
 * Finds the OCSP responder URI for a certificate by reading its Authority Information Access
 * extension. The certificate is re-encoded into a BouncyCastle holder and the extension is parsed.
 * Then the first access description with the OCSP access method is selected, its location must be
 * a URI general name, and its text is turned into a java.net.URI. Each step that cannot proceed
 * throws OcspAuthorityNotFoundException, so callers get either a URI or that exception.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Determines the OCSP responder from the Authority Information Access extension of a certificate.
 */
public class CertificateAuthInfoBasedOcspAccessLocationResolver implements OcspAccessLocationResolver {
   private static final ELogger LOG = ELoggerFactory.getLogger(CertificateAuthInfoBasedOcspAccessLocationResolver.class);

   @Override
   public URI determineResponder(X509Certificate certificate) throws OcspAuthorityNotFoundException {
      X509CertificateHolder certHolder = convertCertToCertHolder(certificate);
      AuthorityInformationAccess authorityInfoAccess = extractAuthorityInformationAccessExtension(certHolder);
      String accessLocation = extractOcspAccessLocation(authorityInfoAccess);
      LOG.debug("Determined \"" + accessLocation + "\" as OCSP AccessLocation for certificate.");
      return createUriFromString(accessLocation);
   }

   /**
    * Re-parses the DER encoding so that BouncyCastle's extension accessors can be used; encoding
    * and parsing failures both become the not-found exception with the cause kept.
    */
   private X509CertificateHolder convertCertToCertHolder(X509Certificate certificate) throws OcspAuthorityNotFoundException {
      try {
         return new X509CertificateHolder(certificate.getEncoded());
      } catch (CertificateEncodingException e) {
         throw new OcspAuthorityNotFoundException("Unable to determine the OCSP Authority because of an encoding error in the certificate.", e);
      } catch (IOException e) {
         throw new OcspAuthorityNotFoundException("Unable to determine the OCSP Autority because of corrupted certificate data or structure.", e);
      }
   }

   private AuthorityInformationAccess extractAuthorityInformationAccessExtension(X509CertificateHolder certHolder)
         throws OcspAuthorityNotFoundException {
      Extension authInfoAccessExtension = certHolder.getExtension(Extension.authorityInfoAccess);
      // A certificate without this extension cannot name a responder, so it is reported by
      // exception rather than by returning null.
      if (authInfoAccessExtension == null) {
         LOG.debug("No AuthorityAccessInfo found in certificate.");
         throw new OcspAuthorityNotFoundException("No AuthorityAccessInfo found in certificate.");
      }
      return AuthorityInformationAccess.getInstance(authInfoAccessExtension.getParsedValue());
   }

   private String extractOcspAccessLocation(AuthorityInformationAccess authorityInfoAccess) throws OcspAuthorityNotFoundException {
      AccessDescription ocspAccessDescription = extractOcspAccessDescription(authorityInfoAccess);
      GeneralName generalName = ocspAccessDescription.getAccessLocation();
      // Only the uniformResourceIdentifier choice is accepted; any other general name form, such
      // as a directory name, falls through to the exception below.
      if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
         // A URI general name is a tagged IA5String, so the tagged object's base object is cast to
         // DERIA5String to read its text.
         DERIA5String accessLocation = (DERIA5String) ((DERTaggedObject) generalName.toASN1Primitive()).getBaseObject();
         return accessLocation.getString();
      }
      throw new OcspAuthorityNotFoundException("AccessLocation in the OCSP AccessDescription has the wrong type (expected: URI).");
   }

   private URI createUriFromString(String accessLocation) throws OcspAuthorityNotFoundException {
      try {
         // A syntax error, such as a location containing a space, makes URI.create throw
         // IllegalArgumentException; relative or non-HTTP URIs still pass here.
         return URI.create(accessLocation);
      } catch (IllegalArgumentException e) {
         throw new OcspAuthorityNotFoundException("The AuthInfoAccessExtension found in the certificate has an invalid format.", e);
      }
   }

   private AccessDescription extractOcspAccessDescription(AuthorityInformationAccess authorityInfoAccess) throws OcspAuthorityNotFoundException {
      // Descriptions with other access methods, such as CA issuers, are skipped, and with several
      // OCSP entries only the first is returned.
      for (AccessDescription accessDescription : authorityInfoAccess.getAccessDescriptions()) {
         if (AccessDescription.id_ad_ocsp.equals(accessDescription.getAccessMethod())) {
            return accessDescription;
         }
      }
      throw new OcspAuthorityNotFoundException("No OCSP AccessDescription found in certificate.");
   }

}

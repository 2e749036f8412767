/*
 * Static helpers that turn a client X509Certificate into the string an authenticator matches
 * against a user: the subject DN, the whole certificate as Base64, the first subject alternative
 * name, or one attribute of the subject DN. Every read failure or missing value becomes an
 * AuthenticatorException, so callers never get null back. Removing the domain part is optional and
 * left to CertUtils.removeDomain.
 */
package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

/**
 * Extracts the piece of a client certificate that a certificate authenticator uses as username.
 */
public final class CertificateContentExtractor {

    /**
     * Not instantiable; all members are static.
     */
    private CertificateContentExtractor() {
    }

    /**
     * @return the subject DN in RFC 2253 format
     */
    public static String extractSubjectDn(X509Certificate certificate) {
        // getName() without arguments gives the RFC 2253 form, and trim drops surrounding
        // whitespace before the value is used or parsed by extractAttributeValueFromDn.
        return certificate.getSubjectX500Principal().getName().trim();
    }

    /**
     * @return the DER encoded certificate, Base64 encoded
     * @throws AuthenticatorException if the certificate cannot be encoded
     */
    public static String extractEntireContent(X509Certificate certificate) throws AuthenticatorException {
        try {
            // getEncoded gives the DER bytes, so the Base64 string carries the full certificate,
            // not only its subject.
            return Base64.encodeBase64String(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new AuthenticatorException("Cannot encode client certificate: " + e.getMessage(), e);
        }
    }

    /**
     * @param stripDomain whether a domain part ("@domain") is removed
     * @return the first alternative subject name
     * @throws AuthenticatorException if the certificate has no alternative subject name or it cannot be read
     */
    public static String extractFirstAlternativeSubjectName(X509Certificate certificate, boolean stripDomain)
            throws AuthenticatorException {
        String name;
        try {
            name = CertUtils.getFirstAlternativeSubjectName(certificate);
        } catch (CertificateParsingException | IOException e) {
            throw new AuthenticatorException("Cannot read alternative subject name of client certificate: " + e.getMessage(), e);
        }
        // CertUtils reports a missing name as null, which is turned into an exception here instead
        // of being returned.
        if (name == null) {
            throw new AuthenticatorException("Client certificate has no alternative subject name");
        }
        return stripDomain ? CertUtils.removeDomain(name) : name;
    }

    /**
     * @param attribute   the name of the DN attribute, e.g. "cn" (not case sensitive)
     * @param stripDomain whether a domain part ("@domain") is removed
     * @return the value of the attribute in the subject DN
     * @throws AuthenticatorException if the subject DN has no such attribute
     */
    public static String extractAttributeValueFromDn(X509Certificate certificate, String attribute, boolean stripDomain)
            throws AuthenticatorException {
        // The attribute is looked up in the trimmed RFC 2253 DN from extractSubjectDn, so
        // CertUtils always parses the DN in that one format.
        String value = CertUtils.getAttributeValueFromDn(extractSubjectDn(certificate), attribute);
        if (value == null) {
            throw new AuthenticatorException("Attribute \"" + attribute + "\" not found in subject DN of client certificate");
        }
        return stripDomain ? CertUtils.removeDomain(value) : value;
    }
}

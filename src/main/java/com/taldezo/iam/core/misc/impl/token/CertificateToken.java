/*
 * Stores an X.509 certificate in a token bean and reads it back. setCertificate writes the base64
 * DER encoding into token data and copies the serial number, subject DN, issuer DN, first subject
 * alternative name and validity dates into separate bean fields so they can be read without
 * parsing. getCertificate decodes the token data back into a certificate. The static encode and
 * decode helpers do the base64 conversion in both directions.
 */
package com.taldezo.iam.core.misc.impl.token;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class CertificateToken extends AbstractToken {

    private static final ELogger LOG = ELoggerFactory.getLogger(CertificateToken.class);

    public CertificateToken(TokenBean delegate) {
        super(delegate);
    }

    public X509Certificate getCertificate() throws CertificateException {
        final String encodedCert = getTokenData();
        // Blank token data means no certificate is stored, so null is returned instead of a parse
        // failure.
        if (StringUtils.isBlank(encodedCert)) {
            return null;
        }
        return decodeCertificate(encodedCert);
    }

    public void setCertificate(X509Certificate cert) {
        if (cert == null) {
            // Only the token data is cleared, so the serial id, DNs, SAN and validity range keep
            // their earlier values.
            setTokenData(null);
        } else {
            // If encoding fails, encodeCertificate returns null and token data becomes null, but
            // the fields below are still filled from the certificate.
            setTokenData(encodeCertificate(cert));
            setSerialId(cert.getSerialNumber()
                    .toString());
            setGenericDataElement1(cert.getSubjectDN()
                    .getName());
            setGenericDataElement2(cert.getIssuerDN()
                    .getName());
            // Stays null when the certificate has no SAN or the SAN cannot be parsed, so element 3
            // is then overwritten with null.
            String subjAltName = null;
            try {
                subjAltName = CertUtils.getFirstAlternativeSubjectName(cert);
            } catch (CertificateParsingException | IOException e) {
                // no SAN
            }
            setGenericDataElement3(subjAltName);
            // Validity runs from the certificate's notBefore to its notAfter date.
            setValidityRange(new DateRange(cert.getNotBefore(), cert.getNotAfter()));
        }
    }

    private void setSerialId(String serialId) {
        getDelegate().setSerialId(serialId);
    }

    /**
     * Returns the subject DN that setCertificate stored in element 1.
     */
    public String getSubjectDn() {
        return getGenericDataElement1();
    }

    public String getIssuerDn() {
        return getGenericDataElement2();
    }

    public String getSubjectAlternativeName() {
        return getGenericDataElement3();
    }

    /**
     * Encodes an X509 certificate into base64.
     * @param cert The certificate
     * @return The certificate as a string in BASE64 encoding.
     */
    public static String encodeCertificate(X509Certificate cert) {
        try {
            final byte[] encoded = cert.getEncoded();
            return Base64.encodeBase64String(encoded);
        } catch (CertificateEncodingException e) {
            LOG.warn(LogTypes.PLUGIN_INFO, "Error encoding certificate", e);
            // The failure is logged and null is returned rather than thrown, so callers must
            // handle a null result.
            return null;
        }
    }

    /**
     * Takes a base64-encoded X509 certificate and parses it into a certificate object.
     * @param base64Certificate The certificate in BASE64 encoding.
     * @return A X509Certificate object.
     * @throws CertificateException Thrown if the certificate cannot be parsed.
     */
    public static X509Certificate decodeCertificate(String base64Certificate) throws CertificateException {
        // Decoding the text gives back the DER bytes that encodeCertificate produced from
        // getEncoded.
        final byte[] encoded = Base64.decodeBase64(base64Certificate);
        final InputStream inStream = new ByteArrayInputStream(encoded);
        // A new X.509 factory is created on each call. The cast is safe because this factory type
        // produces X509Certificate instances.
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(inStream);
    }

}

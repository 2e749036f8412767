package com.taldezo.iam.core.misc.impl.cert.ocsp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.util.SecurityProvider;
import com.taldezo.iam.security.util.crypto.KeyStoreUtils;
import com.taldezo.iam.security.util.crypto.nonce.NonceGenerator;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A configurable certificate status checker using OCSP (Online Certificate Status Protocol) to check the status of certificates.
 * <p>
 * The OCSP responder to check the revocation status of a certificate is determined by the
 * X509v3 Authority-Information-Access-Extension of the certificate. The issuer certificate to sign the response
 * must be provided in the configured truststore (OCSP signing delegation is not supported, therefore the
 * certificate to sign the response must be the issuer certificate of the certificate for which the
 * request was performed).
 * </p>
 */
// @formatter:off
@Builder(toBuilder = true)
@AllArgsConstructor
@Plugin(
        displayName = "OCSP Certificate Status Checker",
        description =
                // @formatter:on
                "<p>"
                        + "A configurable certificate status checker using OCSP (Online Certificate Status Protocol)\n"
                        + "to check the status of certificates."
                        + "</p>\n"
                        + "<p>"
                        + "The OCSP responder to check the revocation status of a certificate is determined by the\n"
                        + "X509v3 Authority-Information-Access-Extension of the certificate. The issuer certificate to sign the response\n"
                        + "must be provided in the configured truststore (OCSP signing delegation is not supported, therefore the\n"
                        + "certificate to sign the response must be the issuer certificate of the certificate for which the\n"
                        + "request was performed)."
                        + "</p>"

)
public class OcspCertificateStatusChecker implements CertificateStatusChecker {

    private static final ELogger LOG = ELoggerFactory.getLogger(OcspCertificateStatusChecker.class);


    @PluginProperty(
            displayName = "OCSP Client",
            description = "The OCSP-Client to perform the OCSP requests.",
            optional = false)
    private OcspClient ocspClient;

    @FileProperty(
            description = "Keystore file name containing trusted certificates of trusted OCSP responders.",
            optional = false,
            exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
            assureExistence = true,
            isFile = true)
    private File trustStorePath;

    @StringProperty(
            description = "Identifies the type of the keystore.",
            optional = true,
            defaultValue = "JKS",
            allowedValues = {"JKS", "PKCS12"})
    private String trustStoreType;

    /**
     * A null password reaches the keystore loader as an empty Optional.
     */
    @StringProperty(
            description = "The password used verify the authenticity of the trust store.\n"
                    + "<p>Depending on the keystore type, leaving this property empty (or undefined) has a different effect:\n"
                    + "\t<ul>\n"
                    + "\t\t<li><b>JKS</b>: the keystore can be opened and used but the integrity of the keystore is not checked.</li>\n"
                    + "\t\t<li><b>PKCS12</b>: an error occurs.</li>\n"
                    + "\t</ul>\n"
                    + "</p>",
            optional = true,
            isSensitive = true)
    private String trustStorePassword;

    /**
     * Only the check of the response nonce is switched off. A nonce is still added to every
     * request.
     */
    @BooleanProperty(
            description =
                    "Request and response are cryptographically bound using a nonce to prevent replay attacks. IAM always sends a nonce\n"
                            + "with the request and validates the nonce in the response. For OCSP servers that don't return the nonces, validation\n"
                            + "can be disabled.",
            defaultValue = "false",
            optional = true)
    private boolean disableNonceValidation;

    // region: Private Fields

    private final OcspAccessLocationResolver locationResolver;

    private final OcspResponseValidator responseValidator;

    private final NonceGenerator nonceGenerator;

    /**
     * Set only by initialize, from the configured truststore. Issuer lookups read it on every
     * check.
     */
    private KeyStore keyStore;

    // endregion

    // region: Constructors

    /**
     * Sets up default values for the fields that are not configured as plugin properties.
     */
    public OcspCertificateStatusChecker() {
        // Collaborators that are not plugin properties get their default implementations here. The
        // builder and the all-args constructor can replace them.
        this.locationResolver = new CertificateAuthInfoBasedOcspAccessLocationResolver();
        this.responseValidator = new OcspResponseSignatureAndNonceValidator();
        this.nonceGenerator = new SecureRandomNonceGenerator();
    }

    // endregion

    // region: Public Methods

    /**
     * Checks the revocation status of the given certificate using OCSP.
     *
     * @param certificate Certificate to check.
     * @return Whether the certificate is revoked or unknown.
     */
    @Override
    public boolean isRevoked(X509Certificate certificate) {
        // Fails closed: every outcome other than a matching GOOD single response, including any
        // caught exception, returns true (revoked).
        LOG.info("Performing OCSP request for certificate with subject DN=\"" + certificate.getSubjectX500Principal() + "\".");

        // FailureException is unchecked and is thrown from the certificate-ID and request helpers.
        // It is caught below, so those failures also count as revoked.
        try {
            // Determine the issuer certificate of the certificate for which the OCSP request is to be performed.
            Optional<X509Certificate> issuerCertificate = determineIssuerCertForCert(certificate);
            // Without an issuer from the truststore, no CertificateID can be built and no
            // signature can be checked, so the request is never sent.
            if (issuerCertificate.isEmpty()) {
                LOG.info("Treating certificate for subject with DN=\"" + certificate.getSubjectX500Principal() + "\" as revoked because "
                        + "no IssuerCertificate for the certificate was found in the TrustStore and therefore no validation through "
                        + "OCSP could be performed.");
                return true;
            }

            // Generated once per call, so the same bytes go into the request and into the
            // validator.
            byte[] nonce = nonceGenerator.generateNonce();

            // Perform the OCSP Request.
            OCSPResp ocspResponce = performOcspRequestForCertificate(certificate, issuerCertificate.get(), nonce);

            // Validate the OCSP response status to be successful.
            if (!isResponceStatusSuccessful(ocspResponce)) {
                LOG.info("OCSP response status was not successful. Treating certificate for subject with DN=\"" + certificate
                        .getSubjectX500Principal() + "\" as revoked.");
                return true;
            }

            // Parse the OCSP response.
            Optional<BasicOCSPResp> basicOcspResponse = parseResponse(ocspResponce);
            if (basicOcspResponse.isEmpty()) {
                LOG.info("Unsupported OCSP response type received while performing an OCSP request for the certificate with subject DN=\""
                        + certificate.getSubjectX500Principal() + "\". Only responses of type BasicOcspResponse are supported.");
                return true;
            }

            // The nonce is always sent, but an empty Optional is passed when validation is
            // disabled. The validator then gets no nonce to compare.
            if (!responseValidator.isValid(
                    basicOcspResponse.get(), issuerCertificate.get(), Optional.of(nonce).filter(n -> !disableNonceValidation))) {
                LOG.info("Received OCSP response does not fulfill the acceptance requirements. "
                        + "Therefore for security reasons the certificate is treated as revoked.");
                return true;
            }

            // Check the response data to determine the status of the certificate.
            Optional<SingleResp> singleResponse = extractResponseForCert(certificate, issuerCertificate.get(), basicOcspResponse.get());
            // Revoked also covers a response without an entry for this certificate, and a REVOKED
            // or UNKNOWN status.
            if (!(isIndicatingThatCertIsNotRevoced(singleResponse))) {
                return true;
            }
            LOG.info("CertificateStatus of certificate for subject with DN=\"" + certificate.getSubjectX500Principal() + "\" is GOOD.");
            return false;
        } catch (OcspAuthorityNotFoundException e) {
            LOG.info("No OCSP responder found for certificate with DN=\"" + certificate.getSubjectX500Principal() + "\".", e);
            return true;
        } catch (FailureException | GeneralSecurityException | OcspException e) {
            LOG.info("OCSP request failed for certificate with DN=\"" + certificate.getSubjectX500Principal() + "\".", e);
            return true;
        }
    }

    // endregion

    // region: Lifecycle Hooks

    @AfterConfigActivation
    void initialize() throws KeyStoreException {
        // Loads the trust store used to look up the issuer certificates.
        keyStore = KeyStoreUtils.createKeyStoreFromFile(this.trustStorePath, Optional.ofNullable(this.trustStorePassword), this.trustStoreType);
    }

    // endregion

    // region: Private Methods

    private static boolean isIndicatingThatCertIsNotRevoced(Optional<SingleResp> singleResponse) {
        // In Bouncy Castle, GOOD is null and getCertStatus returns null for a good entry. That is
        // why this uses == and not equals, which would throw.
        return singleResponse.isPresent() && singleResponse.get().getCertStatus() == CertificateStatus.GOOD;
    }

    private static Optional<SingleResp> extractResponseForCert(
            X509Certificate certificate, X509Certificate issuerCertificate, BasicOCSPResp basicOcspResponse) {

        // Entries match only if hash algorithm, issuer name hash, issuer key hash and serial
        // number are all equal. An entry hashed with anything other than SHA-1 is not found. The
        // ID is rebuilt for each entry, and a FailureException can come from here.
        return Arrays.stream(basicOcspResponse.getResponses())
                .filter(r -> r.getCertID().equals(determineIdForCert(certificate, issuerCertificate)))
                .findFirst();
    }

    /**
     * Parses the OCSP response as a supported response type, if possible.
     *
     * @return The parsed response, otherwise Optional.empty() if the parsing fails.
     */
    private static Optional<BasicOCSPResp> parseResponse(OCSPResp ocspResponce) {
        try {
            // A response with no response bytes gives null here, and the caller treats the
            // resulting empty Optional as revoked.
            return Optional.ofNullable((BasicOCSPResp) ocspResponce.getResponseObject());
        } catch (OCSPException e) {
            LOG.debug("Failed to parse the OCSP response.");
            return Optional.empty();
        }
    }

    /**
     * Any other status, such as tryLater or unauthorized, makes the caller treat the certificate
     * as revoked.
     */
    private boolean isResponceStatusSuccessful(OCSPResp ocspResponce) {
        // OCSP response status 0 means successful.
        return ocspResponce.getStatus() == 0;
    }

    /**
     * Performs an OCSP request for the provided certificate using an OcspClient.
     *
     * @throws OcspException in case the Request could not be executed successfully.
     */
    private OCSPResp performOcspRequestForCertificate(X509Certificate certificate, X509Certificate issuerCertificate, byte[] requestNonce)
            throws OcspException {
        // Only request-building failures are wrapped here. Failures from the resolver or client
        // pass through unchanged.
        try {
            OCSPReq request = createOcspRequestForCertificate(certificate, issuerCertificate, requestNonce);
            // The responder comes from the certificate being checked, not from configuration.
            URI responderUri = locationResolver.determineResponder(certificate);
            return ocspClient.execute(request, responderUri);
        } catch (OCSPException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Tries to find the issuer certificate of the given certificate
     * in the key store.
     *
     * @return Issuer certificate of the provided certificate otherwise Optional.empty() if
     * the issuer certificate was not found in the keyStore.
     */
    private Optional<X509Certificate> determineIssuerCertForCert(X509Certificate certificate) throws KeyStoreException {
        // The first certificate that passes both the name check and the signature check is used.
        // The whole truststore is scanned on every call.
        for (X509Certificate issuerCert : KeyStoreUtils.getAllX509Certificates(this.keyStore)) {
            if (isIssuerCertOfCert(issuerCert, certificate)) {
                return Optional.of(issuerCert);
            }
        }
        LOG.info("Failed to verify the OCSP response because no issuer certificate for certificate with DN \"" + certificate.getSubjectX500Principal()
                + "\" could be found in keystore." + " Please add a certificate with DN \"" + certificate.getIssuerX500Principal() + "\" to the "
                + "keystore.");
        return Optional.empty();
    }

    /**
     * Checks if a potential issuer is really the issuer of a certificate (not only formally by subject DN but also by cryptographical
     * using the public key).
     *
     * @param potentialIssuerCert Certificate that might be the certificate which signed the certificate for which the OCSP request is about to be
     *                            issued.
     * @param certificate         Certificate for which the OCSP request is about to be issued.
     * @return Whether certificate is issuer of the certificate for which the OCSP request is about to be issued.
     */
    private static boolean isIssuerCertOfCert(X509Certificate potentialIssuerCert, X509Certificate certificate) {
        // The cheap DN comparison runs first. The signature check then rejects a certificate that
        // has the right name but a different key.
        if (certificate.getIssuerX500Principal().equals(potentialIssuerCert.getSubjectX500Principal())) {
            try {
                certificate.verify(potentialIssuerCert.getPublicKey());
                return true;
            } catch (SignatureException e) {
                LOG.debug("Ignoring potential issuer certificate with DN \"" + potentialIssuerCert.getSubjectX500Principal()
                        + "\" because it was not used to sign the certificate for which the OCSP validation should be performed.", e);
                return false;
            } catch (GeneralSecurityException e) {
                LOG.debug("Ignoring potential Issuer Certificate with DN \"" + potentialIssuerCert.getSubjectX500Principal() + "\".", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Creates an OCSP request for the given certificate containing only one certificate to validate (no delegation).
     *
     * @throws FailureException in case the creation of the OCSP request fails.
     */
    private static OCSPReq createOcspRequestForCertificate(X509Certificate certificate, X509Certificate issuerCertificate, byte[] requestNonce)
            throws OCSPException {
        CertificateID id = determineIdForCert(certificate, issuerCertificate);
        OCSPReqBuilder requestBuilder = createBasicRequestWithNonce(id, requestNonce);
        return requestBuilder.build();
    }

    private static OCSPReqBuilder createBasicRequestWithNonce(CertificateID id, byte[] requestNonce) {
        OCSPReqBuilder requestBuilder = new OCSPReqBuilder();
        requestBuilder.addRequest(id);

        // The nonce is marked non-critical (false), so a responder that ignores nonces can still
        // answer. The raw nonce bytes become the extension value.
        Extensions requestExtenstions = new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, requestNonce));
        requestBuilder.setRequestExtensions(requestExtenstions);

        return requestBuilder;
    }

    /**
     * Determines the certificate-ID which has to be used for OCSP requests. The certificate-ID for the request of the issuer certificate must be determined using the
     * issuer-certificate itself. The certificate-ID to request the revocate status of a end-user certificate must be determined using the
     * issuer-certificate of the end-user certificate.
     *
     * @throws FailureException in case the determination of the certificate-ID fails.
     */
    private static CertificateID determineIdForCert(X509Certificate certificate, X509Certificate issuerCertificate) {
        final CertificateID id;
        try {
            // SHA-1 hashes the issuer name and key in the CertificateID. The same algorithm must
            // be used here for the request and for matching in extractResponseForCert.
            DigestCalculator alg =
                    new JcaDigestCalculatorProviderBuilder().setProvider(SecurityProvider.getProvider()).build().get(CertificateID.HASH_SHA1);
            // The ID is built from the issuer's encoded certificate (name and public key) plus the
            // subject's serial number. That is why the issuer must be resolved first.
            id = new CertificateID(alg, new X509CertificateHolder(issuerCertificate.getEncoded()), certificate.getSerialNumber());
        } catch (OperatorCreationException | CertificateEncodingException | OCSPException | IOException e) {
            // Unchecked. It propagates to isRevoked, which treats it as revoked.
            throw new FailureException("Cannot determine certificate ID: " + e.getMessage(), e);
        }
        return id;
    }

    // endregion

}

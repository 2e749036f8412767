/*
 * Decides whether a BouncyCastle basic OCSP response can be accepted for a given issuer
 * certificate. It first asks AuthorizedOcspResponderCertProvider which certificate should have
 * signed the response. It then verifies the response signature with that certificate's public key,
 * and only if that passes does it compare the optional expected nonce with the response's nonce
 * extension. Errors while building the verifier or checking the signature are logged as warnings
 * and turned into false instead of being rethrown.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SecureComparison;
import com.taldezo.iam.security.util.SecurityProvider;

import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.NonNull;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class OcspResponseSignatureAndNonceValidator implements OcspResponseValidator {
    private static final ELogger LOG = ELoggerFactory.getLogger(OcspResponseSignatureAndNonceValidator.class);
    /**
     * Created once per validator and used on every isValid call to pick the certificate whose key
     * must have signed the response.
     */
    private final AuthorizedOcspResponderCertProvider authorizedResponderProvider =
       new AuthorizedOcspResponderCertProvider();

    @Override
    public boolean isValid(@NonNull BasicOCSPResp basicOcspResp,
                           @NonNull X509Certificate issuerCert,
                           @NonNull Optional<byte[]> expectedNonce){
        X509Certificate responderCert = authorizedResponderProvider
           .determineCertOfAuthorizedOcspResponder(basicOcspResp, issuerCert);

        // The && short-circuits, so a bad signature skips the nonce check and its log lines
        // entirely.
        return isResponceSignatureValid(basicOcspResp, responderCert)
            && isNonceFromResponseValid(basicOcspResp, expectedNonce);
    }

    private static boolean isResponceSignatureValid(BasicOCSPResp basicOcspResp,
                                                    X509Certificate authorizedResponderCert) {
        try {
            // The verifier takes only the responder certificate's public key, using the configured
            // security provider, so the certificate's own validity is not checked here.
            ContentVerifierProvider signatureVerifier =
               new JcaContentVerifierProviderBuilder()
                  .setProvider(SecurityProvider.getProvider())
                  .build(authorizedResponderCert.getPublicKey());
            LOG.info("Using certificate of subject with DN \""
                     + authorizedResponderCert.getSubjectX500Principal()
                     + "\" to validate the OCSP response signature.");
            if (basicOcspResp.isSignatureValid(signatureVerifier)) {
                LOG.info("OCSP response signature is valid.");
                return true;
            }
            LOG.info("OCSP response signature is not valid.");
        } catch (OperatorCreationException | OCSPException e) {
            LOG.warn(OcspLogTypes.OCSP_WARN, "Failed to verify OCSP response signature.", e);
        }
        return false;
    }

    private static boolean isNonceFromResponseValid(BasicOCSPResp basicOcspResp,
                                                    Optional<byte[]> expectedNonce) {
        // An empty Optional means the request carried no nonce, so the response is accepted on
        // signature alone.
        if (expectedNonce.isPresent()) {
            LOG.info("Checking OCSP response for expected nonce.");
            // getExtension returns null when the response has no nonce extension, which the next
            // method treats as a rejection.
            Extension nonceExtension = basicOcspResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            return isNonceInExtensionEqualToNonce(nonceExtension, expectedNonce.get());
        }
        LOG.info("No nonce to check.");
        return true;
    }

    private static boolean isNonceInExtensionEqualToNonce(Extension nonceExtension, byte[] nonce) {
        if (nonceExtension == null) {
            LOG.info("Missing nonce in OCSP response. Rejecting response.");
            return false;
        }
        // Match only if the expected bytes equal the octets of the extension's extnValue byte for
        // byte; any other encoding of the same nonce gives false.
        boolean areNoncesEqual = SecureComparison.isEqual(nonce, nonceExtension.getExtnValue().getOctets());

        logWhetherNoncesAreEqual(areNoncesEqual);
        return areNoncesEqual;
    }

    private static void logWhetherNoncesAreEqual(boolean areNoncesEqual) {
        if (areNoncesEqual) {
            LOG.info("Nonces from OCSP request and response match. Accepting response.");
        } else {
            LOG.info("Nonce in OCSP request is not equal to nonce in response. Rejecting response.");
        }
    }
}

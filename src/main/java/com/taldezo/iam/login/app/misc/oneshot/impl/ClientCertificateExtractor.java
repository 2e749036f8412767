/*
 * Turns the X.509 client certificate of a request into a credential, and uses the certificate's
 * subject DN as the CredentialInfo names. Both entry points hand the work to a private helper that
 * holds an optional gateway config. extract looks that config up from the injected configuration
 * context on every call. newExtractor binds a given config once and returns the helper itself as
 * the extractor. The helper uses the config twice: its environment cookie prefix steers
 * certificate extraction, and the config itself goes to the client-address lookup.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.impl.authen.credential.CertificateClientAddressCredentialImpl;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.login.app.misc.util.ServletConfigUtils;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationContextField;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Extracts a client certificate from the request. If the gateway config defines an environment cookie prefix,
 * it is passed on to the certificate extraction.
 * <br/>
 * <br/>
 * A credential ({@link CertificateCredential}) is created from the client certificate and the client address and
 * added to the {@link CredentialInfo}. It can be used with a "Certificate Authenticator" or a
 * "Certificate Token Authenticator". The subject DN of the certificate is used as the usernames of the
 * {@link CredentialInfo}.
 *
 */
@Plugin(displayName = "Client Certificate (X.509) Credential Extractor",
        description = "Extracts the client certificate from the request and creates a credential that can be used with a "
                        + "\"Certificate Token Authenticator\" or a \"Certificate Authenticator\".")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientCertificateExtractor
        implements CredentialExtractor, OneShotTargetApplicationConfig.CredentialExtractorFactory
{
    private static final ELogger LOG = ELoggerFactory.getLogger(ClientCertificateExtractor.class);

    /**
     * Read only by extract, which passes it to ServletConfigUtils.findGatewayConfig; newExtractor
     * never touches it.
     */
    @ConfigurationContextField
    private ConfigurationContext context;

    /**
     * A fresh helper is built per call, so the gateway config is looked up again each time rather
     * than held by this object.
     */
    @Override
    public CredentialInfo extract(HttpServletRequest httpServletRequest) throws CredentialExtractorException {
        return new ClientCertificateExtractorHelper(ServletConfigUtils.findGatewayConfig(context)).extract(httpServletRequest);
    }

    /**
     * Optional.of rejects null, so a null wafConfig fails here with NullPointerException instead
     * of later during extraction.
     */
    @Override
    public CredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
        return new ClientCertificateExtractorHelper(Optional.of(wafConfig));
    }

    @RequiredArgsConstructor
    private static class ClientCertificateExtractorHelper implements CredentialExtractor {

        /**
         * Empty when no gateway config is found; then both the cookie prefix and the config handed
         * to the address lookup are null.
         */
        private final Optional<AirlockGatewayConfig> wafConfig;

        @Override
        public CredentialInfo extract(HttpServletRequest request) throws CredentialExtractorException {
            X509Certificate cert = extractClientCertificate(request);
            // The same subject DN string fills both optional name slots of the CredentialInfo, so
            // a certificate with subject CN=alice,O=Example yields that string twice.
            var subjectDn = cert.getSubjectDN().getName();
            return new CredentialInfo(createCredential(request, cert), Optional.of(subjectDn), Optional.of(subjectDn));
        }

        private X509Certificate extractClientCertificate(HttpServletRequest request) throws CredentialExtractorException {
            // Null when there is no config, or when the config itself returns null for the prefix.
            var alEnvCookiePrefix = wafConfig.map(AirlockGatewayConfig::getEnvironmentCookiePrefix).orElse(null);
            X509Certificate cert = tryCertificateExtraction(request, alEnvCookiePrefix);
            // The label is used only in the log and error messages: a null, empty or
            // whitespace-only prefix reads "servlet request", anything else "environment cookie".
            var source = StringUtils.isBlank(alEnvCookiePrefix) ? "servlet request" : "environment cookie";
            if (cert != null) {
                LOG.debug("Got client certificate from " + source + ": " + cert.toString());
                return cert;
            } else {
                // A null result from CertUtils becomes a checked exception, so extract never
                // builds a credential without a certificate.
                throw new CredentialExtractorException("Could not extract a certificate from " + source);
            }
        }

        private X509Certificate tryCertificateExtraction(HttpServletRequest request, String alEnvCookiePrefix)
                throws CredentialExtractorException {
            try {
                return CertUtils.extractClientCertificateFromRequest(request, alEnvCookiePrefix);
            } catch (CertificateException e) {
                throw new CredentialExtractorException(e);
            }
        }

        private CertificateCredential createCredential(HttpServletRequest request, X509Certificate cert) {
            // The remote address is resolved with the gateway config, or with null when none is
            // present, and is stored beside the certificate in the credential.
            final InetAddress remoteInetAddress = ServletUtils.getRemoteInetAddress(request, wafConfig.orElse(null));
            return new CertificateClientAddressCredentialImpl(cert, remoteInetAddress);
        }

    }

}

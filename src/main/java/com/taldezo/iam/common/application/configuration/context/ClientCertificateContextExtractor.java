/*
 * Picks a configuration context for an HTTP request from the client certificate it carries.
 * getContext first builds the optional fallback context, then gets the certificate: from a
 * Microgateway header when the gateway setting is an AirlockMicrogatewayConfig, otherwise through
 * CertUtils from a WAF environment cookie or the servlet request attribute. Every path that yields
 * no certificate, or a null request, returns the fallback. With a certificate, the issuer DN, or
 * the subject DN when matchAgainstSubjectDn is set, is tested against the mappings in list order
 * and the first whole-string match decides the context.
 */
package com.taldezo.iam.common.application.configuration.context;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientCertificatePemExtractionFormatConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientCertificateXfccExtractionFormatConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestMtlsClientCertificateExtractorConfig;
import com.taldezo.iam.common.domain.model.gateway.ClientCertificateExtractionFormat;
import com.taldezo.iam.common.domain.model.gateway.ClientCertificatePemExtractionFormat;
import com.taldezo.iam.common.domain.model.gateway.ClientCertificateXfccExtractionFormat;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.common.infrastructure.request.HttpRequestMtlsClientCertificateExtractorImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.application.configuration.waf.GatewayConfig;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

/**
 * Context extractor that determines the context by configurable mapping of DN.
 */
@Plugin(description = """
        <p>Context extractor that determines the context by matching configurable regular expressions
        against information in the client certificate extracted from the request.</p>
        <p>This extractor works in conjunction with client certificate authentication.</p>""")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class ClientCertificateContextExtractor implements ContextExtractor {
    private static final ELogger LOG = ELoggerFactory.getLogger(ClientCertificateContextExtractor.class);

    /**
     * Read in list order by configurationContextFromCertDnMapping, so an earlier pattern that
     * matches a DN hides every later entry that would also match it.
     */
    @PluginListProperty(description = """
            <p>Defines mappings of regular expressions patterns to configuration contexts.</p>
            <p>Each pattern is matched in order against the issuer distinguished name (DN) of the extracted
            client certificate.</p>
            <p>The first matching pattern determines the resulting configuration context.</p>""", optional = false)
    @Singular
    private List<ContextPatternForClientCertificateContextExtractor> mappings;

    /**
     * Being a primitive, it is false unless set, which selects the issuer DN in getCertificateDn.
     */
    @BooleanProperty(description = """
            By default, the patterns are matched against the distinguished name (DN) of the certificate issuer.
            If this property is enabled, the patterns are matched against the DN of the certificate subject (holder)
            instead.""", optional = true, displayName = "Match Against Subject DN", defaultValue = "false")
    private boolean matchAgainstSubjectDn;

    /**
     * When null, every fallback path of getContext returns Optional.empty(); otherwise the string
     * is handed unchanged to ConfigurationContext.configurationContext, so a value such as
     * "[DEFAULT]" reaches it as written.
     */
    @StringProperty(description = "Name of the context to be used if no pattern matches or no client certificate could be extracted from the request." +
            "<br>Leave empty to implicitly use the <i>default</i> context." +
            " If this plugin is used within a \"Combining Context Extractor\"," +
            " use \"[DEFAULT]\" to explicitly return the default context if necessary.", optional = true,
            exampleValues = {"CTX1", "EXT", "[DEFAULT]"})
    private String fallbackContext;

    /**
     * Only two types are inspected: an AirlockMicrogatewayConfig selects the header path, and an
     * AirlockGatewayConfig supplies the environment cookie prefix. Any other value, including
     * null, passes a null prefix to CertUtils.
     */
    @PluginProperty(description = """
            Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy placed in front of Airlock IAM.\
            <p>The client certificate is extracted differently from the request based on this configuration:<ul>\
            <li>Airlock Gateway (WAF): certificate is extracted from the environment cookie</li>\
            <li>Airlock Microgateway: certificate is extracted from the configured header</li>\
            <li>When no gateway is configured, attempt to extract the client certificate from the \
            <tt>jakarta.servlet.request.X509Certificate</tt> request attribute</li>\
            </ul></p>""", optional = true)
    private GatewayConfig gateway;


    @Override
    public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
        // Built once up front so that each early return and the no-match case all hand back the
        // same value.
        var fallbackConfigurationContext = Optional.ofNullable(fallbackContext)
                .map(ConfigurationContext::configurationContext);
        if (request == null) {
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Returning %s because there is no request object to determine context."
                    .formatted(fallbackContextDescription(fallbackConfigurationContext)));
            return fallbackConfigurationContext;
        }

        Optional<X509Certificate> cert;
        // Pattern-matching instanceof is false for a null gateway, so an unset gateway takes the
        // cookie-or-request branch.
        if (gateway instanceof AirlockMicrogatewayConfig airlockMicrogatewayConfig) {
            // extract from Microgateway header
            cert = determineCertificateFromMicrogatewayHeader(request, airlockMicrogatewayConfig);
        } else {
            // extract from WAF environment cookie or jakarta.servlet.request.X509Certificate request attribute
            try {
                // Only this branch can throw CertificateException. On the Microgateway branch, a
                // FailureException for an unsupported format is not caught here and reaches the
                // caller.
                cert = determineCertificateFromGatewayCookieOrRequest(request);
            } catch (CertificateException e) {
                LOG.warn(LogTypes.TRACE_MESSAGE, "Returning %s because the client certificate could not be extracted: %s."
                        .formatted(fallbackContextDescription(fallbackConfigurationContext), e.getMessage()), e);
                return fallbackConfigurationContext;
            }
        }

        // An absent certificate is logged at debug level, not as a warning, because it is an
        // expected outcome rather than a failure.
        if (cert.isEmpty()) {
            LOG.debug("Returning %s because there is no client certificate in the request."
                    .formatted(fallbackContextDescription(fallbackConfigurationContext)));
            return fallbackConfigurationContext;
        }

        return configurationContextFromCertDnMapping(cert.get(), fallbackConfigurationContext);
    }


    /**
     * Patterns are applied with matches(), so the whole DN must match, not a substring. For
     * example, ".*OU=company1.*" matches "CN=a, OU=company1, O=b", while the bare "OU=company1"
     * does not. The first match returns at once, and no match returns the fallback.
     */
    private Optional<ConfigurationContext> configurationContextFromCertDnMapping(
            X509Certificate certificate, Optional<ConfigurationContext> fallbackConfigurationContext) {
        var dn = getCertificateDn(certificate);
        for (var p : mappings) {
            if (p.getPattern().matcher(dn).matches()) {
                var matchingContext = ConfigurationContext.configurationContext(p.getConfigurationContext());
                // The DN is quoted with logSafeQuote because it comes from a certificate supplied
                // with the request.
                LOG.debug("Returning configuration context \"%s\" because the client certificate DN %s matches the pattern %s.".formatted(
                        matchingContext, LogUtil.logSafeQuote(dn), LogUtil.quote(p.getPattern())));
                return Optional.of(matchingContext);
            }
        }
        LOG.debug("Returning %s because the client certificate DN %s did not match any mapping."
                .formatted(fallbackContextDescription(fallbackConfigurationContext), LogUtil.logSafeQuote(dn)));
        return fallbackConfigurationContext;
    }


    /**
     * The choice between subject and issuer is made on every call from the matchAgainstSubjectDn
     * flag, and the Principal name string is what the patterns see.
     */
    private String getCertificateDn(X509Certificate certificate) {
        if (matchAgainstSubjectDn) {
            return certificate.getSubjectDN().getName();
        }
        return certificate.getIssuerDN().getName();
    }


    private Optional<X509Certificate> determineCertificateFromGatewayCookieOrRequest(HttpServletRequest request)
            throws CertificateException {
        // The prefix is null unless the gateway is an AirlockGatewayConfig with a prefix set, and
        // CertUtils receives that null as is. A null result from CertUtils becomes an empty
        // Optional.
        var certFromEnvCookieOrRequest = CertUtils.extractClientCertificateFromRequest(request, getEnvCookiePrefix().orElse(null));
        return Optional.ofNullable(certFromEnvCookieOrRequest);
    }


    private Optional<String> getEnvCookiePrefix() {
        if (gateway instanceof AirlockGatewayConfig airlockGatewayConfig) {
            return Optional.ofNullable(airlockGatewayConfig.getEnvironmentCookiePrefix());
        }
        return Optional.empty();
    }


    /**
     * A new extractor is built for each call, and its suppliers always return this request and the
     * chosen format. A ClientTlsCertificate that holds no X509 certificate ends as an empty
     * Optional through flatMap.
     */
    private static Optional<X509Certificate> determineCertificateFromMicrogatewayHeader(HttpServletRequest request,
            AirlockMicrogatewayConfig airlockMicrogatewayConfig) {
        var extractorConfig = airlockMicrogatewayConfig.getRequestMtlsClientCertificateExtractor();
        var format = getClientCertificateExtractionFormat(extractorConfig);
        var extractor = new HttpRequestMtlsClientCertificateExtractorImpl(extractorConfig, () -> request, () -> format);
        return extractor.getMtlsClientCertificate().flatMap(ClientTlsCertificate::getX509Certificate);
    }


    /**
     * Maps the configured format type to its domain object. Only the PEM and XFCC config types are
     * recognised, and any other type throws FailureException naming its class.
     */
    private static ClientCertificateExtractionFormat getClientCertificateExtractionFormat(
            RequestMtlsClientCertificateExtractorConfig extractorConfig) {
        var formatConfig = extractorConfig.getExtractionFormat();
        if (formatConfig instanceof ClientCertificatePemExtractionFormatConfig) {
            return new ClientCertificatePemExtractionFormat();
        } else if (formatConfig instanceof ClientCertificateXfccExtractionFormatConfig) {
            return new ClientCertificateXfccExtractionFormat();
        }
        throw new FailureException("Unsupported client certificate extraction format: " + formatConfig.getClass().getSimpleName());
    }


    /**
     * Produces the wording shared by the log messages, either "no configuration context" or the
     * quoted fallback name.
     */
    private static String fallbackContextDescription(Optional<ConfigurationContext> fallbackContext) {
        if (fallbackContext.isEmpty()) {
            return "no configuration context";
        }
        return "fallback configuration context " + LogUtil.quote(fallbackContext.get().toString());
    }
}

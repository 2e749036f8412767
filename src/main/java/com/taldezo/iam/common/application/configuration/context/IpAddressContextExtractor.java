/*
 * Maps an incoming servlet request to a configuration context by finding the client IP and
 * matching it against ordered IPv4 range mappings. getContext first works out the fallback
 * context. It returns that fallback when the request is null or no client IP can be found.
 * Otherwise extractClientIpFromRequest picks an extraction strategy from the gateway setting: an
 * Airlock Gateway environment cookie, an Airlock Microgateway header, or the plain remote address.
 * configurationContextFromIpMapping then returns the context of the first matching IpRangeContext,
 * or the fallback when none match.
 */
package com.taldezo.iam.common.application.configuration.context;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.infrastructure.request.AirlockEnvCookiesInformationServiceImpl;
import com.taldezo.iam.common.infrastructure.request.HttpRequestClientIpExtractorImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.application.configuration.waf.GatewayConfig;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "IP Address Context Extractor",
        description = "<p>Configures client IP address to context mappings. If the IP of the client does not match," +
                " the fallback context is used.</p>" +
                "To determine the client IP address behind a gateway, Airlock IAM requires one of these gateway settings:" +
                "<ul><li>Airlock Gateway (WAF): Verify that \"Environment Cookies\" are activated on all Loginapp mappings" +
                " and that the environment cookie prefix in Airlock Gateway and Airlock IAM is the same." +
                " The client IP is sent by the WAF in the <tt>REMOTE_ADDR</tt> cookie (with respect to the configured prefix)</li>" +
                "<li>Airlock Microgateway: Make sure to extract the client's IP address in Airlock Microgateway Settings.</li></ul>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class IpAddressContextExtractor implements ContextExtractor {

    private static final ELogger LOG =
            ELoggerFactory.getLogger(IpAddressContextExtractor.class);

    /**
     * Required list whose order matters: the first entry whose ranges contain the client IP
     * decides the context, so later overlapping entries are never reached for that IP.
     */
    @PluginListProperty(optional = false,
            description = "Defines a list of IPv4 ranges matched against the client IP" +
                    " to determine the configuration context.")
    private List<IpRangeContext> mappings;

    /**
     * When null, getContext returns an empty Optional instead of a named context in every fallback
     * case.
     */
    @StringProperty(
            optional = true,
            description = "Name of the context to be used if none of the IP range mappings match.<br>" +
                    "Leave empty to implicitly use the <i>default</i> context." +
                    " If this plugin is used within a \"Combining Context Extractor\"," +
                    " use \"[DEFAULT]\" to explicitly return the default context if necessary.",
            exampleValues = {
                    "CTX1",
                    "EXT",
                    "[DEFAULT]"
            }
    )
    private String fallbackContext;

    /**
     * The runtime type of this value decides how the client IP is read; null means the request's
     * remote address is used.
     */
    @PluginProperty(
            optional = true,
            description = "Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy" +
                    " placed in front of Airlock IAM." +
                    "<p>The client IP address is extracted differently from the request" +
                    " based on this configuration:" +
                    "<ul><li>Airlock Gateway (WAF): client IP is extracted from the environment cookie</li>" +
                    "<li>Airlock Microgateway: client IP is extracted from the configured header</li>" +
                    "<li>When no gateway is configured, the request's remote address is used as client IP</li></ul></p>"
    )
    private GatewayConfig gateway;

    @Override
    public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
        // Computed once up front so the null-request, missing-IP and no-match exits all return the
        // same value; a null fallbackContext becomes Optional.empty().
        Optional<ConfigurationContext> fallbackConfigurationContext = Optional.ofNullable(fallbackContext).map(ConfigurationContext::configurationContext);

        // A null request is answered with the fallback directly, without calling the extractors.
        if (request == null) {
            LOG.debug("Returning %s because the request is null."
                    .formatted(fallbackContextDescription(fallbackConfigurationContext)));
            return fallbackConfigurationContext;
        }

        Optional<ClientIp> clientIp = extractClientIpFromRequest(request);
        // The gateway-based extractors return an Optional that may be empty; in that case no range
        // matching is attempted.
        if (clientIp.isEmpty()) {
            LOG.debug("Returning %s because the client IP could not be determined."
                    .formatted(fallbackContextDescription(fallbackConfigurationContext)));
            return fallbackConfigurationContext;
        }

        return configurationContextFromIpMapping(clientIp.get(), fallbackConfigurationContext);
    }

    private Optional<ClientIp> extractClientIpFromRequest(HttpServletRequest request) {
        // Checked before the Microgateway type, so a config that is an AirlockGatewayConfig always
        // takes the cookie path.
        if (gateway instanceof AirlockGatewayConfig airlockGatewayConfig) {

            // Builds WafSettings from the configured control cookie name and environment cookie
            // prefix and wraps them in an Optional, because the cookie service receives them
            // through a supplier of Optional.
            Optional<WafSettings> wafConfig =
                    Optional.of(airlockGatewayConfig)
                            .map(c -> WafSettings.builder(
                                    c.getControlCookieName(),
                                    c.getEnvironmentCookiePrefix()
                            ).build());

            // The logged name is the prefix joined with REMOTE_ADDR, so a prefix of "AL_ENV_" logs
            // "AL_ENV_REMOTE_ADDR".
            LOG.debug("Determine configuration context based on client IP" +
                    " - trying to extract client IP from Airlock Gateway environment cookie %s."
                    .formatted(LogUtil.logSafeQuote(
                            wafConfig
                                    .orElseThrow()
                                    .getEnvironmentCookiePrefix() + "REMOTE_ADDR")));

            // Both suppliers return values that already exist here, so the service is built for
            // this one request and thrown away after getClientIp.
            return new AirlockEnvCookiesInformationServiceImpl(
                    () -> wafConfig,
                    () -> request
            )
                    .getClientIp();
        }

        if (gateway instanceof AirlockMicrogatewayConfig microgatewayConfig) {

            // Logs the header name from the Microgateway client IP extractor settings; the same
            // settings object is handed to the extractor below.
            LOG.debug("Determine configuration context based on client IP - trying to extract client IP" +
                    " from Airlock Microgateway header %s."
                    .formatted(LogUtil.logSafeQuote(microgatewayConfig.getClientIpExtractor().getHttpHeaderName())));

            return new HttpRequestClientIpExtractorImpl(
                    microgatewayConfig.getClientIpExtractor(),
                    () -> request
            )
                    .getClientIp();
        }

        // Reached when gateway is null or is a GatewayConfig of neither Airlock type.
        LOG.debug("Determine configuration context based on client IP - no gateway configuration" +
                " - extract client IP from request.");

        // This branch always yields a present Optional, so the missing-IP fallback in getContext
        // comes only from the gateway branches.
        return Optional.of(new ClientIp(request.getRemoteAddr()));
    }

    private Optional<ConfigurationContext> configurationContextFromIpMapping(
            ClientIp clientIp,
            Optional<ConfigurationContext> fallbackConfigurationContext
    ) {
        for (IpRangeContext ipRangeContext : mappings) {
            if (ipRangeContext.isIpInRange(clientIp.value())) {
                String currentContext = ipRangeContext.getConfigurationContext();
                LOG.debug(("Returning configuration context \"%s\" because client IP \"%s\"" +
                        " matches the configured IP range mapping.")
                        .formatted(currentContext, clientIp.value()));
                // The configured string is wrapped with ConfigurationContext.configurationContext,
                // the same factory used for the fallback.
                return Optional.of(ConfigurationContext.configurationContext(currentContext));
            }
        }
        // Only reached after every mapping has been tried without a match.
        LOG.debug("Returning %s because client IP \"%s\" did not match any mapping."
                .formatted(fallbackContextDescription(fallbackConfigurationContext), clientIp.value()));
        return fallbackConfigurationContext;
    }

    /**
     * Builds the log phrase only. An empty Optional reads "no configuration context"; otherwise
     * the context's toString is quoted after "fallback configuration context".
     */
    private static String fallbackContextDescription(Optional<ConfigurationContext> fallbackContext) {
        if (fallbackContext.isEmpty()) {
            return "no configuration context";
        }
        return "fallback configuration context " + LogUtil.quote(fallbackContext.get().toString());
    }
}

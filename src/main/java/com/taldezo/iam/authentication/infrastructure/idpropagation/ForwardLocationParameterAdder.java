/*
 * Sends the content to the client as a URL-encoded name=value pair in the X-SSO response header.
 * The parameter name comes from configuration. Both the configuration and the response are looked
 * up through providers on every call, so each call uses the instances current at that moment. The
 * parameter name, not the value, goes into the signed log.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.api.domain.model.idpropagation.ResponseAdder;
import com.taldezo.iam.authentication.application.configuration.idpropagation.ForwardLocationParameterAdderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

@LogicForConfig(ForwardLocationParameterAdderConfig.class)
public final class ForwardLocationParameterAdder implements ResponseAdder {

    private final Provider<ForwardLocationParameterAdderConfig> config;
    private final Provider<HttpServletResponse> response;
    private final SigningLogger signingLogger;

    @Inject
    public ForwardLocationParameterAdder(Provider<ForwardLocationParameterAdderConfig> config,
                                         Provider<HttpServletResponse> response, SigningLogger signingLogger) {
        this.config = config;
        this.response = response;
        this.signingLogger = signingLogger;
    }

    @Override
    public void addToResponse(String content) {
        String ticketParameterName = config.get().getTicketParameterName();
        // The whole pair is built before encoding. For example, name "ticket" and content "abc"
        // give "ticket=abc", and that entire string is passed to the encoder, not just the value.
        String queryParameterText = ticketParameterName + "=" + content;
        String encodedQueryParameterText = UrlUtils.urlEncodeUrlParameter(queryParameterText);
        // addHeader, not setHeader, so repeated calls add further X-SSO headers instead of
        // replacing the earlier one.
        response.get().addHeader("X-SSO", encodedQueryParameterText);
        signingLogger.log(String.format("Added Loginapp UI forward location parameter header %s to response", LogUtil.quote(ticketParameterName)));
    }
}

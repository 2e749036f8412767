/*
 * Puts the ticket directly onto the injected servlet response as a header whose name comes from
 * the config, then writes a signing-log entry naming that header. addHeader appends rather than
 * replaces, so two calls produce two headers with the same name.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.api.domain.model.idpropagation.ResponseAdder;
import com.taldezo.iam.authentication.application.configuration.idpropagation.ResponseHeaderTicketAdderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This class adds the ticket to the response in the header
 */
@LogicForConfig(ResponseHeaderTicketAdderConfig.class)
public final class ResponseHeaderTicketAdder implements ResponseAdder {

    private final ResponseHeaderTicketAdderConfig config;
    private final HttpServletResponse response;
    private final SigningLogger signingLogger;

    @Inject
    public ResponseHeaderTicketAdder(ResponseHeaderTicketAdderConfig config, HttpServletResponse response,
            SigningLogger signingLogger) {
        this.config = config;
        this.response = response;
        this.signingLogger = signingLogger;
    }

    @Override
    public void addToResponse(String content) {
        response.addHeader(config.getHeaderName(), content);
        // Only the quoted header name is logged; the ticket content itself never reaches the log.
        signingLogger.log("Added ticket header with name " + LogUtil.quote(this.config.getHeaderName()) + " to response");
    }
}

/*
 * Forwards a ticket as a header on the request instead of writing to the servlet response:
 * addToResponse builds the header value with collateContent and passes it to the control cookie
 * service's addRequestHeader, together with the configured header name and mapping names. All
 * three settings are read from the injected config on every call.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.api.domain.model.idpropagation.ResponseAdder;
import com.taldezo.iam.authentication.application.configuration.idpropagation.RequestHeaderTicketAdderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;

import jakarta.inject.Inject;

/**
 * This class adds the ticket to the request in the header
 */
@LogicForConfig(RequestHeaderTicketAdderConfig.class)
public final class RequestHeaderTicketAdder implements ResponseAdder {

    private final RequestHeaderTicketAdderConfig config;
    private final AirlockControlCookieService controlCookieService;

    @Inject
    public RequestHeaderTicketAdder(RequestHeaderTicketAdderConfig config,
            AirlockControlCookieService controlCookieService) {
        this.config = config;
        this.controlCookieService = controlCookieService;
    }

    @Override
    public void addToResponse(String content) {
        controlCookieService.addRequestHeader(config.getHeaderName(), collateContent(content), config.getMappingNames());
    }

    /**
     * With a null prefix the content passes unchanged; otherwise a single space joins them, so
     * prefix "X" and content "abc" give "X abc", and an empty but non-null prefix still yields "
     * abc".
     */
    private String collateContent(String content) {
        String contentPrefix = config.getContentPrefix();
        if (contentPrefix == null) {
            return content;
        }
        return contentPrefix + " " + content;
    }
}

/*
 * Reads the client id from a custom string claim in the registration request's metadata, using the
 * claim name supplied by the injected provider. The value is wrapped unchanged, with no check of
 * its characters. When the claim is absent, the result is empty and an info message is logged.
 * DefaultOAuth2TechClientRegistrationLogic turns an empty or badly formed id into an "Invalid
 * clientId" failure.
 */
package com.taldezo.iam.techclientreg.application.service.oauth2.clientid;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.application.configuration.registration.clientid.ClientIdFromRequestConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Reads the client id from the custom string claim of the request metadata identified by the configured name.
 */
@LogicForConfig(ClientIdFromRequestConfig.class)
public class ClientIdFromRequestLogic implements DcrClientIdGenerator {

    private static final ELogger LOG = ELoggerFactory.getLogger(ClientIdFromRequestLogic.class);

    /**
     * This provider holds the claim name. It is called once for the lookup and again when the log
     * message is built.
     */
    private final Provider<String> requestParameter;

    @Inject
    public ClientIdFromRequestLogic(Provider<String> requestParameter) {
        this.requestParameter = requestParameter;
    }

    @Override
    public Optional<OAuth2ClientId> generateClientId(OAuth2ClientRegistrationRequest request) {
        Optional<OAuth2ClientId> oAuth2ClientId = request.getMetadata()
                .getCustomStringClaim(requestParameter.get())
                .map(OAuth2ClientId::oAuth2ClientId);
        // A missing claim is logged at info level rather than thrown, so the caller decides how
        // the failure is reported.
        if (oAuth2ClientId.isEmpty()) {
            LOG.info("DCR request contained no client id parameter %s".formatted(LogUtil.logSafeQuote(requestParameter.get())));
        }
        return oAuth2ClientId;
    }

}

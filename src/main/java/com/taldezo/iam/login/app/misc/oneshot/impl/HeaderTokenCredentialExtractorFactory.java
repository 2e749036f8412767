/*
 * Builds credential extractors that take a value from one configured HTTP header and hand it on as
 * a token credential. newExtractor returns a lambda that calls getTokenFromRequest on each request
 * and wraps the header value in a TokenCredentialImpl inside a CredentialInfo. A missing header
 * becomes a CredentialExtractorException instead of a credential.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.impl.authen.credential.TokenCredentialImpl;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "HTTP Header Token Extractor (as Token Credential)",
        description = "<p>Extracts a value from a specified HTTP header and provides it to the authenticator as \"Token Credential\"."
                + "</p>"
                + "<p>This extractor is suitable for authenticators that are able to process "
                + "token credentials, such as the \"Token Authenticator\" or the \"OAuth 2.0 Access Token Authenticator\"."
                + "</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HeaderTokenCredentialExtractorFactory implements OneShotTargetApplicationConfig.CredentialExtractorFactory {

    /**
     * Required header name. It is read on every extraction, not captured when the extractor is
     * created.
     */
    @StringProperty(
            description = "The name of the header bearing the value to be extracted.",
            exampleValues = { "X-Login-OTP", "X-LOGIN-TOKEN" },
            optional = false
    )
    private String headerName;


    @Override
    public CredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
        // The second CredentialInfo argument is always null here; only the token part is filled.
        return request -> new CredentialInfo(
                new TokenCredentialImpl(
                        getTokenFromRequest(request)
                ),
                null
        );
    }

    private String getTokenFromRequest(HttpServletRequest request) throws CredentialExtractor.CredentialExtractorException {
        // Servlet header lookup matches names case-insensitively, so "x-login-otp" finds a header
        // sent as X-Login-OTP.
        final String value = request.getHeader(headerName);

        // Only absence fails; a header present with an empty value passes through as an empty
        // token.
        if (value == null) {
            throw new CredentialExtractor.CredentialExtractorException("Expected HTTP header \"" + headerName + "\" not found in request.");
        }

        return value;
    }
}

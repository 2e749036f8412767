/*
 * Gets a bearer token out of a request's Authorization header and wraps it as a token credential.
 * Reading the header and parsing the token are handed to two helper extractors. Each missing piece
 * ends in a CredentialExtractorException whose message says what was absent.
 */
package com.taldezo.iam.common.infrastructure.credential;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.core.misc.impl.authen.credential.TokenCredentialImpl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.function.Supplier;

public class AuthorizationBearerCredentialExtractor implements CredentialExtractor {

    private final BearerTokenExtractor bte;
    private final AuthorizationHeaderExtractor ahe;

    public AuthorizationBearerCredentialExtractor() {
        bte = new BearerTokenExtractor();
        ahe = new AuthorizationHeaderExtractor();
    }

    @Override
    public CredentialInfo extract(HttpServletRequest request) throws CredentialExtractorException {
        return new CredentialInfo(new TokenCredentialImpl(getBearerToken(request)));
    }

    public String getBearerToken(HttpServletRequest request) throws CredentialExtractorException {
        Optional<String> authHeader = ahe.extract(request);

        // A header that is present but not in the "Bearer <token>" shape makes bte return empty,
        // so the failure is raised on the next line instead.
        Optional<String> bearerToken = bte.extract(authHeader.orElseThrow(missing("an Authorization header")));

        return bearerToken.orElseThrow(missing("a Bearer token"));
    }

    private Supplier<? extends CredentialExtractorException> missing(String description) {
        // Example: "an Authorization header" produces "The request does not contain an
        // Authorization header."
        return () -> new CredentialExtractorException(String.format("The request does not contain %s.", description));
    }
}

package com.taldezo.iam.saml2.infrastructure.request;

import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.Saml2Signature;
import com.taldezo.iam.saml2.domain.model.Saml2SignatureAlgorithm;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ResponseParameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Adaptation of a HTTP Servlet Request to the needs of SAML2 requests.
 */
public final class Saml2Request extends HttpServletRequestWrapper {

    /**
     * Construct a new {@link Saml2Request} wrapping the underlying {@link HttpServletRequest}.
     * @param request the wrapped request
     */
    public Saml2Request(HttpServletRequest request) {
        super(request);
    }

    /**
     * @return the RelayState parameter, if present
     */
    public Optional<Saml2RelayState> relayStateParameter() {
        // Callers never see a blank RelayState; they get empty or a non-blank value.
        return extractNonBlankParameter("RelayState").map(Saml2RelayState::relayState);
    }

    /**
     * @return the SAMLResponse parameter, if present
     */
    public Optional<Saml2ResponseParameter> samlResponse() {
        return extractNonBlankParameter("SAMLResponse").map(Saml2ResponseParameter::samlResponse);
    }

    /**
     * @return the SAMLRequest parameter, if present
     */
    public Optional<Saml2RequestParameter> samlRequest() {
        return extractNonBlankParameter("SAMLRequest").map(Saml2RequestParameter::samlRequest);
    }

    /**
     * @return the Signature Algorithm parameter, if present
     */
    public Optional<Saml2SignatureAlgorithm> signatureAlgorithmParameter() {
        return extractNonBlankParameter("SigAlg").map(Saml2SignatureAlgorithm::signatureAlgorithm);
    }

    /**
     * @return the Signature parameter, if present
     */
    public Optional<Saml2Signature> signatureParameter() {
        return extractNonBlankParameter("Signature").map(Saml2Signature::signature);
    }

    /**
     * Blank values, whether empty or whitespace only, are treated as absent, so "RelayState="
     * yields an empty Optional. Every accessor above goes through this helper. The parameter names
     * passed in are case-sensitive SAML2 binding names.
     */
    private Optional<String> extractNonBlankParameter(String parameterName) {
        return Optional.ofNullable(getParameter(parameterName)).filter(StringUtils::isNotBlank);
    }
}

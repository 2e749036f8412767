/*
 * Reads the SAMLRequest parameter of the request held by Saml2RequestThreadContext and turns it
 * into an AuthnRequest, choosing the decoding path by HTTP method. GET values go through the
 * redirect decoding of SAML2Utils and are parsed from the resulting XML string. POST values are
 * Base64-decoded, parsed into a DOM document and built from its root element. Decoding and parsing
 * failures are logged and end in Optional.empty() instead of reaching the caller as a
 * SAML2Exception.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2SDKUtils;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.protocol.AuthnRequest;
import com.sun.identity.saml2.protocol.ProtocolFactory;
import com.sun.identity.shared.encode.Base64;
import com.sun.identity.shared.xml.XMLUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;

import org.w3c.dom.Document;

/**
 * Standard {@link Saml2AuthnRequestExtractor} implementation, using the default {@link HttpServletRequest} provider
 * as of {@link Saml2RequestThreadContext#getRequest()}.
 *
 * @see #extractAuthnRequestFromCurrentRequest()
 */
public final class Saml2AuthnRequestExtractorImpl implements Saml2AuthnRequestExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2AuthnRequestExtractorImpl.class);
    private final Provider<HttpServletRequest> request;

    /**
     * Constructor. Participating in CDI.
     * This sets the request property to the one of {@link Saml2RequestThreadContext#getRequest()}.
     */
    @Inject
    public Saml2AuthnRequestExtractorImpl() {
        // The method reference defers the lookup, so each request.get() call asks the thread
        // context anew for the request of the current thread.
        this.request = Saml2RequestThreadContext::getRequest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<AuthnRequest> extractAuthnRequestFromCurrentRequest() {
        final String samlRequest = request.get().getParameter("SAMLRequest");

        if (samlRequest == null) {
            LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "No SAMLRequest parameter in request");
            return Optional.empty();
        }

        // Method names are compared case-sensitively, so a lowercase "get" or a method such as PUT
        // falls through to the warning below.
        if (request.get().getMethod().equals("GET")) {
            return extractFromGetRequest(samlRequest);
        }
        if (request.get().getMethod().equals("POST")) {
            return extractFromPostRequest(samlRequest);
        }

        // The method comes from the client, so it is passed through logSafeQuote before being
        // logged.
        LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Cannot extract request from " + LogUtil.logSafeQuote(request.get().getMethod()));
        return Optional.empty();
    }

    @Nonnull
    private Optional<AuthnRequest> extractFromGetRequest(final String samlRequest) {
        LOG.debug("Receiving SAML2 Request via GET");

        // A null result means the redirect decoding failed and is logged as a decoding error
        // rather than a parse error.
        final String outputString = SAML2Utils.decodeFromRedirect(samlRequest);

        if (outputString != null) {
            try {
                return Optional.of(ProtocolFactory.getInstance().createAuthnRequest(outputString));

            } catch (final SAML2Exception e) {
                LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error parsing AuthnRequest: " + e.getMessage(), e);
            }
        } else {
            LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error decoding AuthnRequest");
        }

        // Every failed GET path ends here, logging the raw parameter at debug level through
        // logSafeString.
        LOG.debug("Invalid AuthnRequest: " + LogUtil.logSafeString(samlRequest));
        return Optional.empty();
    }

    private Optional<AuthnRequest> extractFromPostRequest(final String samlRequest) {
        LOG.debug("Receiving SAML2 Request via POST");

        try {
            // A null result stands for invalid Base64; a SAML2Exception thrown while building the
            // AuthnRequest is caught by the outer catch.
            final byte[] raw = Base64.decode(samlRequest);

            if (raw != null) {
                try (final ByteArrayInputStream bis = new ByteArrayInputStream(raw)) {
                    final Document doc = XMLUtils.toDOMDocument(bis, SAML2SDKUtils.debug);

                    if (doc != null) {
                        return Optional.of(ProtocolFactory.getInstance().createAuthnRequest(doc.getDocumentElement()));
                    }
                } catch (final IOException e) {
                    // The stream is in memory, so this only covers the close; after the warning,
                    // control continues to the invalid-document path below.
                    LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error closing stream but continuing", e);
                }
                // Reached when the DOM parse gave null or the close failed; this warning is only
                // written when debug logging is on.
                if (LOG.isDebugEnabled()) {
                    LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "SAMLRequest is no valid XML Document");
                }
            } else {
                LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "SAMLRequest is no valid Base64");
            }
        } catch (final SAML2Exception e) {
            LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error parsing AuthnRequest: " + e.getMessage(), e);
        }

        // Every failed POST path ends here, so the raw parameter is logged once regardless of
        // which step failed.
        LOG.debug("Invalid AuthnRequest: " + LogUtil.logSafeString(samlRequest));
        return Optional.empty();
    }
}

/*
 * Bridges the application's SAML 2.0 IdP operations to the com.sun.identity SAML2 profile library.
 * Each method unwraps domain value objects into strings and passes them with the current
 * Saml2Request, Saml2Response and the response's libraryWriter, and the library writes its own
 * output to them. Logout operations and parameter processing go through callLibrary. That wrapper
 * turns any exception into FailureException and also ends the federation session when the library
 * throws SAML2Exception. Both SSO methods and artifact resolution call the library directly, so
 * they never trigger that session termination.
 */
package com.taldezo.iam.saml2.infrastructure.idp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.Saml2Binding;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpInitiatedSsoContinuationParameters;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ResponseParameter;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.infrastructure.plugin.Saml2EventLoggerImpl;
import com.taldezo.iam.saml2.infrastructure.request.RebuiltInitialSpInitiatedSloRequest;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;
import com.sun.identity.saml2.common.SAML2Constants;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.profile.IDPArtifactResolution;
import com.sun.identity.saml2.profile.IDPSSOFederate;
import com.sun.identity.saml2.profile.IDPSSOUtil;
import com.sun.identity.saml2.profile.IDPSingleLogout;
import com.sun.identity.saml2.profile.LogoutUtil;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

public final class Saml2IdpFederationLibraryImpl implements Saml2IdpFederationLibrary {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2IdpFederationLibraryImpl.class);
    private final Provider<Saml2Request> request;
    private final Provider<Saml2Response> response;
    private final Provider<Saml2FlowFederationSessionTerminationService> sessionTerminationService;

    @Inject
    Saml2IdpFederationLibraryImpl(Provider<Saml2Request> request,
                                  Provider<Saml2Response> response,
                                  Provider<Saml2FlowFederationSessionTerminationService> sessionTerminationService) {
        this.request = request;
        this.response = response;
        this.sessionTerminationService = sessionTerminationService;
    }

    @Override
    public void doIdpInitiatedSsoFederate(Saml2IdpInitiatedSsoContinuationParameters parameters) {
        // parameters is logged through its toString.
        LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Using SAML 2.0 to redirect user to SP with " + parameters);

        try {
            // Absent relay state is passed as null. A SAML2Exception here becomes a
            // FailureException without terminating the federation session, unlike in callLibrary.
            IDPSSOUtil.doSSOFederate(request.get(),
                    response.get(),
                    response.get().libraryWriter(),
                    null,
                    parameters.getSpEntityId().value(),
                    parameters.getIdpMetaAlias().value(),
                    null,
                    parameters.getRelayState().map(Saml2RelayState::value).orElse(null),
                    new Saml2EventLoggerImpl());
        } catch (SAML2Exception e) {
            throw new FailureException("Error while initiating SAML2 SSO with " + parameters, e);
        }
    }

    @Override
    public void doSpInitiatedSsoFederate() {
        // Only an exact, upper-case "POST" selects the POST binding; GET and every other method
        // value select HTTP-Redirect. Exceptions from the library are not wrapped here.
        IDPSSOFederate.doSSOFederate(request.get(), response.get(), response.get().libraryWriter(),
                "POST".equals(request.get().getMethod()) ? SAML2Constants.HTTP_POST : SAML2Constants.HTTP_REDIRECT,
                new Saml2EventLoggerImpl());
    }

    @Override
    public Saml2Binding doIdpInitiatedSlo(Saml2IdpMetaAlias metaAlias) {

        LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
                 String.format("Using SAML 2.0 to do IdP initiated single logout for meta alias %s", LogUtil.logSafeQuote(metaAlias.value())));

        return callLibrary(() -> {
            // The entity lookup sits inside the callable, so a SAML2Exception from the meta
            // manager also causes session termination.
            Saml2IdpEntityId idpEntityId = Saml2IdpEntityId.idpEntityId(SAML2Utils.getSAML2MetaManager().getEntityByMetaAlias(metaAlias.value()));
            // An unknown binding makes getSloBinding throw ViolationException. callLibrary wraps
            // that in FailureException through its generic branch, so no session is terminated in
            // that case.
            Saml2Binding binding = getSloBinding(metaAlias, idpEntityId);
            // The chosen binding is passed both as a direct argument and as the "binding" entry of
            // this map.
            final Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("metaAlias", metaAlias.value());
            paramsMap.put("role", "IDPRole");
            paramsMap.put("binding", binding.value());
            IDPSingleLogout.initiateLogoutRequest(request.get(), response.get(), response.get().libraryWriter(), binding.value(), paramsMap);
            // Returning the binding tells the caller which binding the logout request was sent
            // with.
            return binding;
        }, "Error while doing IdP initiated single logout");
    }

    @Override
    public boolean processSingleLogoutResponse(Saml2ResponseParameter logoutResponse, Optional<Saml2RelayState> relayState) {
        // Returns the library's boolean result unchanged. An absent relay state becomes null.
        return callLibrary(() -> IDPSingleLogout.processLogoutResponse(request.get(), response.get(), response.get().libraryWriter(), logoutResponse.value(),
                                                                       relayState.map(Saml2RelayState::value).orElse(null)),
                           "Error while processing SAML 2.0 Logout Response");
    }

    @Override
    public void resumeSpInitiatedSlo(RebuiltInitialSpInitiatedSloRequest originalSpInitiatedSloRequest,
                                     Saml2RequestParameter logoutRequest,
                                     Optional<Saml2RelayState> relayState) {
        callLibrary(() -> {
            // The rebuilt original SP-initiated request is passed in place of the current request,
            // so the library sees the request data saved when the logout started.
            IDPSingleLogout.processLogoutRequest(originalSpInitiatedSloRequest,
                                                 response.get(),
                                                 response.get().libraryWriter(),
                                                 logoutRequest.value(),
                                                 relayState.map(Saml2RelayState::value).orElse(null));
            // Callable must return a value, so null stands in for this void call.
            return null;
        }, "Error while processing SP-initiated single logout request");
    }

    @Override
    public void resolveArtifact(InputStream is) {

        // The library reads the SOAP body from the request, which hands out the given stream.
        // This call does not go through callLibrary either.
        IDPArtifactResolution.doArtifactResolution(new HttpServletRequestWrapper(request.get()) {
            @Override
            public ServletInputStream getInputStream() {
                // Every read delegates one byte to the supplied stream. isReady always reports
                // true and setReadListener is unsupported, so only blocking reads work.
                return new ServletInputStream() {
                    @Override
                    public int read() throws IOException {
                        return is.read();
                    }

                    @Override
                    public boolean isFinished() {
                        return false;
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setReadListener(ReadListener readListener) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        }, response.get());
        // Reached only when the library returns normally. No exceptions are declared here, so any
        // failure propagates as an unchecked exception without wrapping.
        LOG.info("Artifact Resolution request finished");

    }

    /**
     * The SAML2Exception branch ends the federation session before throwing. If that termination
     * itself throws, its exception replaces the FailureException. The message joins the context
     * and the cause's message, e.g. "Error while processing SAML 2.0 Logout Response: " followed
     * by e.getMessage(). All other exceptions, including ViolationException, are wrapped without
     * terminating anything.
     */
    private <V> V callLibrary(Callable<V> library, String errorMessage) {
        try {
            return library.call();
        } catch (SAML2Exception e) {
            sessionTerminationService.get().terminateSession();
            throw new FailureException(errorMessage + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new FailureException(errorMessage + ": " + e.getMessage(), e);
        }
    }

    private Saml2Binding getSloBinding(Saml2IdpMetaAlias metaAlias, Saml2IdpEntityId idpEntityId) throws SAML2Exception {
        String binding = LogoutUtil.getSLOBindingInfo(request.get(), metaAlias.value(), "SPRole", idpEntityId.value()); //NOSONAR
        // The library's binding string must equal a Saml2Binding value exactly. A null result
        // matches nothing and yields ViolationException "Unsupported type null.".
        return Arrays.stream(Saml2Binding.values()).filter(e -> e.value().equals(binding)).findFirst().orElseThrow(() -> new ViolationException(String.format("Unsupported type %s.", binding)));
    }
}

package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.taldezo.iam.saml2.domain.model.Saml2Binding;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpInitiatedSsoContinuationParameters;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ResponseParameter;
import com.taldezo.iam.saml2.infrastructure.request.RebuiltInitialSpInitiatedSloRequest;

import java.io.InputStream;
import java.util.Optional;

/**
 * Wrapper to the {@link com.sun.identity.saml2.profile.IDPSSOFederate},
 * {@link com.sun.identity.saml2.profile.IDPSingleLogout} and {@link com.sun.identity.saml2.profile.IDPArtifactService}.
 */
public interface Saml2IdpFederationLibrary {

    /**
     * Uses {@link com.sun.identity.saml2.profile.IDPSSOFederate} to create a response and set it out
     * using properties retrieved from the IDPFlowContext thread context.
     *
     * @param continuationParameters HttpServletRequest and HttpServletResponse which is used by
     *                               the library to retrieve request and response parameters.
     */
    void doIdpInitiatedSsoFederate(Saml2IdpInitiatedSsoContinuationParameters continuationParameters);

    /**
     * Uses {@link com.sun.identity.saml2.profile.IDPSSOFederate} to create a response and set it out
     * using the thread wrapped HttpServletRequest and HttpServletResponse.
     * <p/>
     * Because the IDPSSOFederate implementation needs the thread HttpServletRequest and HttpServletResponse.
     *
     * @see com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext
     */
    void doSpInitiatedSsoFederate();

    /**
     * Uses {@link com.sun.identity.saml2.profile.IDPSingleLogout} to create a request and send it to the SP.
     *
     * @param metaAlias the IDP meta alias to use
     * @return The used protocol binding, which is used to create the SloRequest
     */
    Saml2Binding doIdpInitiatedSlo(Saml2IdpMetaAlias metaAlias);

    /**
     * Tells the SAML2 library to handle the response of a previously initiated IDP SLO procedure.
     * <p>
     * The passed parameters must match the previous request parameters, otherwise an exception is thrown.
     *
     * @param sloResponseParameter the parameters of the current Artifact or Post SP response
     * @param relayState the relay state of the SP response, which might be empty though
     */
    boolean processSingleLogoutResponse(Saml2ResponseParameter sloResponseParameter, Optional<Saml2RelayState> relayState);

    /**
     * Tells the SAML2 library to continue with the originally initiated SP slo request.
     * This involves rebuilding the SP request for the threads HttpServletRequest and HttpServletResponse,
     * because the library uses the Request properties at several places.
     * The response is sent using the {@link com.sun.identity.saml2.profile.LogoutUtil#sendSLOResponse}
     * directly before this method returns.
     *
     * @param initiatedSloRequest the thread request-data, as used at setup of the request
     * @param sloRequestParameter the parameters of the current Artifact or Post SP response
     * @param relayState the relay state of the SP response, which might be empty though
     */
    void resumeSpInitiatedSlo(RebuiltInitialSpInitiatedSloRequest initiatedSloRequest, Saml2RequestParameter sloRequestParameter,
                              Optional<Saml2RelayState> relayState);

    /**
     * Hands the artifact read from samlArtifact to the wrapped artifact service. Nothing is
     * returned to the caller.
     */
    void resolveArtifact(InputStream samlArtifact);
}

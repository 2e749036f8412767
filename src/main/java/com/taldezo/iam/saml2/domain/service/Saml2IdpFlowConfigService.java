package com.taldezo.iam.saml2.domain.service;

import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderAccessConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.sun.identity.saml2.protocol.AuthnRequest;

import java.util.Optional;

/**
 * Retrieves IdP configuration from configuration settings provided in
 * {@link com.taldezo.iam.saml2.application.configuration.idp.Saml2IdpConfig}.
 * <p>This service must be executed in a flow context, because configuration
 * can depend on the current flow identifier.</p>
 */
public interface Saml2IdpFlowConfigService {
    /**
     * Provides access to configuration data for a SP identified by
     * the runtime SP entity id.
     *
     * @param spEntityId runtime SP entity id
     * @return optional, present if SP configuration could be found for the provided
     * SP entity id.
     */
    Optional<Saml2ServiceProviderAccessConfig> getSpAccessConfigBySpIssuer(Saml2SpEntityId spEntityId);

    /**
     * Search for the appId class configuration corresponding to the contents of
     * AuthnContextClassRef of the provided AuthnRequest.
     * A non-empty AppId is returned if the AuthnContextClassRef requests a global
     * AppId name mapped to an AppId class configuration.
     *
     * @param authnRequest   contract containing AuthnContextClassRef requesting AppId
     * @param spAccessConfig contains hints on where to look for AppId classes
     * @return Optional, present if AuthnContextClassRef names an AppId on the current system.
     */
    Optional<ApplicationIdConfig> getRequestedAuthnContextAppIdConfig(AuthnRequest authnRequest,
                                                      Saml2ServiceProviderAccessConfig spAccessConfig);
}

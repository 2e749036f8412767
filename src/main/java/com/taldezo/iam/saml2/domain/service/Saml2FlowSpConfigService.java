package com.taldezo.iam.saml2.domain.service;

import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import java.util.Optional;

/**
 * Flow-specific access to SAML 2.0 SP configuration data.
 * <p>Implementations of this service guarantee that all contained data is
 * consistent with a single {@code FlowAuthenticationSession}.</p>
 * <p>Common code paths retrieve the Saml2ServiceProviderAccessConfig via
 * the {@code Saml2IdpFlowConfigService} service. It delegates to this service to
 * retrieve the Saml2FlowSpConfig for the SP which is passed to
 * Saml2FlowSpConfig.spAccessConfig().</p>
 * <p>For SLO, this service can also search for SP configuration data by
 * runtime entity id.</p>
 */
public interface Saml2FlowSpConfigService {
    /**
     * Finds SAML 2.0 SP configuration bound to the provided
     * flow-bound entity id.
     *
     * @param spEntityId flow-bound global SP identifier
     * @return flow-restricted SP configuration if found for the provided {@link
     * Saml2SpEntityId}.
     */
    Optional<Saml2FlowSpConfig> findFlowSpConfig(Saml2SpEntityId spEntityId);
}

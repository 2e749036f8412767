/*
 * Looks up per-service-provider access configuration in the injected Saml2FlowIdpConfig and maps
 * the authentication context requested in an AuthnRequest to a flow application id. The provider
 * is resolved on every call, so each lookup reads the config current at that moment. The SP lookup
 * uses the issuer's entity id value.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2RequestedAuthnContextToApplicationIdConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderAccessConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.service.Saml2IdpFlowConfigService;
import com.sun.identity.saml2.protocol.AuthnRequest;
import com.sun.identity.saml2.protocol.RequestedAuthnContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * An implementation of {@link Saml2IdpFlowConfigService} using {@link Saml2FlowIdpConfig} as configuration provider.
 *
 * @see Saml2FlowIdpConfig
 */
@Builder
@AllArgsConstructor(onConstructor = @__({@Inject}), access = AccessLevel.PUBLIC)
public class Saml2IdpFlowConfigServiceImpl implements Saml2IdpFlowConfigService {

    private final Provider<Saml2FlowIdpConfig> idpFlowConfig;

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Saml2ServiceProviderAccessConfig> getSpAccessConfigBySpIssuer(final Saml2SpEntityId issuer)
    {
        return idpFlowConfig.get().getServiceProvider(issuer.value());
    }

    @Override
    public Optional<ApplicationIdConfig> getRequestedAuthnContextAppIdConfig(
            AuthnRequest authnRequest,
            Saml2ServiceProviderAccessConfig spAccessConfig
    ) {
        RequestedAuthnContext requestedAuthnContext = authnRequest.getRequestedAuthnContext();
        // A missing RequestedAuthnContext, a null or empty class-ref list, and a list with no
        // configured match all yield Optional.empty().
        if (requestedAuthnContext != null) {
            List<String> requestedRefs = requestedAuthnContext.getAuthnContextClassRef();
            if (requestedRefs != null && !requestedRefs.isEmpty()) {
                Optional<Saml2RequestedAuthnContextToApplicationIdConfig> authnContextToApplicationIdConfig = getApplicationIdByAuthnContextClassRef(requestedRefs, spAccessConfig);
                if (authnContextToApplicationIdConfig.isPresent()) {
                    return Optional.of(authnContextToApplicationIdConfig.get().getFlowApplicationId());
                }
            }
        }
        return Optional.empty();
    }

    private Optional<Saml2RequestedAuthnContextToApplicationIdConfig> getApplicationIdByAuthnContextClassRef(
            List<String> requestedRefs, Saml2ServiceProviderAccessConfig spAccessConfig) {
        // The configured list's order decides the winner, not the request's: for requested refs
        // [A, B] and entries configured as B then A, the B entry is returned.
        return spAccessConfig.getRequestedAuthnContextToFlowAppId().stream()
                .filter(config -> requestedRefs.contains(config.getRequestedAuthnContextValue()))
                .findFirst();
    }
}

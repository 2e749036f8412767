/*
 * Reports whether the current principal has at least one FIDO credential it can use for the
 * injected relying party. An Optional chain runs from the principal's known identity to the FIDO
 * user registered for that identity under the relying party, and then to the credential ids and
 * transports usable by that user. A missing identity, a missing FIDO user or an empty credential
 * collection gives false. The repositories and the principal are taken from their providers only
 * when the check runs.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.step.FidoCredentialConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(FidoCredentialConditionConfig.class)
public class FidoCredentialCondition implements FlowCondition {

    private final Provider<FidoUserRepository> userRepository;
    private final Provider<FidoCredentialRepository> credentialRepository;
    private final Provider<PrincipalInfo> user;
    private final FidoRelyingPartyId relyingPartyId;

    @Inject
    public FidoCredentialCondition(Provider<FidoUserRepository> userRepository, Provider<FidoCredentialRepository> credentialRepository, Provider<PrincipalInfo> user, FidoRelyingPartyId relyingPartyId) {
        this.userRepository = userRepository;
        this.credentialRepository = credentialRepository;
        this.user = user;
        this.relyingPartyId = relyingPartyId;
    }

    @Override
    public boolean isFulfilled() {
        // findBy returns an Optional, so it is chained with flatMap, while the credential lookup
        // is chained with map. orElse(false) covers every empty step: an identified user with a
        // FIDO record but zero usable credentials gives an empty collection and so false.
        return user.get().getKnownIdentity()
                .flatMap(identity -> userRepository.get().findBy(relyingPartyId, identity.id()))
                .map(u -> credentialRepository.get().credentialIdsAndTransportsUsableBy(u))
                .map(credentials -> !credentials.isEmpty())
                .orElse(false);
    }

    @Override
    public String displayName() {
        return "Has FIDO Credential";
    }
}

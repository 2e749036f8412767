package com.taldezo.iam.authentication.domain.model.targetapp;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfigSpec;
import com.taldezo.iam.authentication.application.configuration.AuthorizationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfigSpec;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;
import com.taldezo.iam.login.api.domain.model.targetapp.URIBasedApplicationSelector;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * A target application to be accessed, consisting of target application id and authentication flow, optional
 * authorization flow, and logic for selecting the target application based on requested URI.
 * A target application has a {@link TargetApplicationType}, which may be {@link TargetApplicationType#ONE_SHOT}.
 */
@Builder
@LogicForConfig(TargetApplicationConfigSpec.class)
public class TargetApplication {

    /**
     * The type of the target application.
     */
    public enum TargetApplicationType {
        STANDARD, ONE_SHOT
    }

    @Getter(lombok.AccessLevel.PUBLIC)
    @NonNull
    private final ApplicationId applicationId;

    @NonNull
    private final Optional<URIBasedApplicationSelector> uriSelector;

    @Getter(lombok.AccessLevel.PUBLIC)
    @NonNull
    private final AuthenticationFlowConfigSpec authenticationFlow;

    @NonNull
    private final Optional<AuthorizationFlowConfig> authorizationFlow;

    @NonNull
    private final TargetApplicationType type;

    /**
     * Return true, if this target application is selected by specified application ID.
     *
     * @param applicationId application ID.
     * @return {@code true}, if specified application ID matches target application.
     */
    public boolean isSelected(ApplicationId applicationId) {
        // Compares against this application's own non-null ID, so a null argument gives false
        // under the equals contract.
        return this.applicationId.equals(applicationId);
    }

    /**
     * Return true, if this target application is selected by specified locations.
     *
     * @param location Location, which is checked for target application match
     * @return {@code true}, if application matches given locations.
     */
    public boolean isSelected(ForwardLocation location) {
        // An application without a URI selector is never selected by location, only by its ID.
        return uriSelector.map(s -> s.isSelected(location)).orElse(false);
    }

    /**
     * Get {@link FlowConfigHash} of all involved flows.
     *
     * @return {@link FlowConfigHash} of all involved flows.
     */
    public List<FlowConfigHash> getAllFlowConfigHashes() {
        // A new list on each call, holding one or two hashes: the authentication flow's first,
        // then the authorization flow's if configured.
        final List<FlowConfigHash> result = new ArrayList<>();
        result.add(this.authenticationFlow.getFlowConfigHash());
        this.authorizationFlow.map(FlowConfig::getFlowConfigHash).ifPresent(result::add);
        return result;
    }

    /**
     * Find the {@link FlowConfig} that matches the given hash.
     *
     * @param configHash Hash of the Flow configuration.
     * @return {@link FlowConfig} that matches the hash.
     */
    public Optional<FlowConfig> getFlowByConfigHash(FlowConfigHash configHash) {
        // The authentication flow is checked first, so if both flows share a hash, the
        // authentication flow is returned.
        if (authenticationFlow.getFlowConfigHash().equals(configHash)) {
            return Optional.of(authenticationFlow);
        }
        // Without an authorization flow, any hash other than the authentication flow's yields
        // empty.
        if (authorizationFlow.isPresent() && authorizationFlow.get().getFlowConfigHash().equals(configHash)) {
            return Optional.of(authorizationFlow.get());
        }
        return Optional.empty();
    }

    public TargetApplicationType getApplicationType() {
        return type;
    }

    @Inject
    public TargetApplication(@NonNull ApplicationId applicationId, @NonNull Optional<URIBasedApplicationSelector> uriSelector,
                             @NonNull AuthenticationFlowConfigSpec authenticationFlow,
                             @NonNull Optional<AuthorizationFlowConfig> authorizationFlow,
                             @NonNull TargetApplicationType type) {
        this.applicationId = applicationId;
        this.uriSelector = uriSelector;
        this.authenticationFlow = authenticationFlow;
        this.authorizationFlow = authorizationFlow;
        this.type = type;
    }
}

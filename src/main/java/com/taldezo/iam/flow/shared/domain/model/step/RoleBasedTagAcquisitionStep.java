/*
 * Turns the current user's roles into flow tags. For each role name in a lookup map, it checks
 * whether any role provider reports a role with that name for the user. The tags of matching
 * entries become the obtained tags of a successful result. Roles from all providers are merged
 * into one set, and the user's identity must be present.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.application.configuration.step.RoleBasedTagAcquisitionStepConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

/**
 * Extracts tags from the user's {@link Role}s by using a lookup table
 */
@LogicForConfig(RoleBasedTagAcquisitionStepConfig.class)
@Builder
public class RoleBasedTagAcquisitionStep implements FlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(RoleBasedTagAcquisitionStep.class);

    /**
     * Keys are role names compared exactly with Role.getRoleName; values are the tags granted for
     * that role.
     */
    private final Provider<Map<String, Tag>> roleToTagMap;
    private final List<RoleProvider> roleProviders;
    private final Provider<UserPrincipal> userPrincipal;

    @Inject
    public RoleBasedTagAcquisitionStep(Provider<Map<String, Tag>> roleToTagMap,
                                       List<RoleProvider> roleProviders,
                                       Provider<UserPrincipal> userPrincipal) {
        this.roleToTagMap = roleToTagMap;
        this.roleProviders = roleProviders;
        this.userPrincipal = userPrincipal;
    }

    @Override
    public StepResult initialize() {
        // Collecting into a set merges duplicates; for example, roles "admin" and "ops" mapped to
        // the same tag give that tag once.
        Set<Tag> acquiredTags = roleToTagMap.get().entrySet().stream()
                .filter(entry -> hasRole(entry.getKey()))
                .peek(entry -> LOG.debug(String.format("Extracted tag '%s' from the role '%s'", entry.getValue(), entry.getKey())))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
        LOG.info(String.format("Acquired the following tags: %s", acquiredTags));
        // An empty map or no matching role still succeeds, with an empty set of obtained tags.
        return stepResultFactory().success()
                .obtainedTags(acquiredTags)
                .build();
    }

    private boolean hasRole(String roleName) {
        // The role set is rebuilt for every map entry, so a map with three entries queries each
        // provider three times.
        return roleFromProvider().stream()
                .anyMatch(role -> role.getRoleName().equals(roleName));
    }

    private Set<Role> roleFromProvider() {

        Set<Role> allRoles = new HashSet<>();

        roleProviders.forEach(roleProvider -> {
            // orElseThrow throws NoSuchElementException when the principal has no identity, so the
            // step cannot run for an unidentified user.
            Set<Role> roleSet = roleProvider.provideRoles(userPrincipal.get().getIdentity().orElseThrow());
            allRoles.addAll(roleSet);
        });

        return allRoles;
    }

    @Override
    public String getDescription() {
        return "Role-Based Tag Acquisition Step";
    }
}

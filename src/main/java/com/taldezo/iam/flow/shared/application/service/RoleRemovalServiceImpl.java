/*
 * Removes session tags for roles that the gateway reports as removed through the environment
 * cookies. Reported roles are first filtered against the processed-roles store. Each remaining
 * role is matched against the configured mappings by role name, and the mapped tag names are
 * removed from the session. The role is then recorded as processed so later calls skip it.
 */
package com.taldezo.iam.flow.shared.application.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.session.RemovedRole;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.application.configuration.RemovedRolesMapping;
import com.taldezo.iam.flow.shared.domain.model.session.ProcessedRemovedRoles;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class RoleRemovalServiceImpl implements RoleRemovalService {

    private static final ELogger LOG = ELoggerFactory.getLogger(RoleRemovalServiceImpl.class);

    private final Provider<AirlockEnvCookiesInformationService> envCookieService;
    private final Provider<List<RemovedRolesMapping>> mappings;
    private final Provider<ProcessedRemovedRoles> processedRoles;

    @Inject
    public RoleRemovalServiceImpl(
            Provider<AirlockEnvCookiesInformationService> envCookieService,
            Provider<List<RemovedRolesMapping>> mappings,
            Provider<ProcessedRemovedRoles> processedRoles) {
        this.envCookieService = envCookieService;
        this.mappings = mappings;
        this.processedRoles = processedRoles;
    }

    @Override
    public Set<Tag> removeTagsFromRemovedRoles(UserSession userSession) {
        // With no mappings configured, nothing is removed and no role is marked processed, so
        // reported roles stay unprocessed.
        if (mappings.get().isEmpty()) {
            return Collections.emptySet();
        }

        Set<Tag> removedTags = new HashSet<>();
        // Example: the gateway reports roles A and B, and A is already processed. With mappings
        // A→{t1} and B→{t2, t3} and a session holding only t2, only B is handled, {t2} is returned
        // and B is remembered.
        for (RemovedRole removedRole : removedRolesToProcess()) {
            Set<Tag> tagsRemovedFromRole = findTagsToRemove(removedRole).stream()
                    .flatMap(tag -> userSession.removeTagByName(tag).stream())
                    .collect(Collectors.toSet());

            if (!tagsRemovedFromRole.isEmpty()) {
                LOG.debug(
                        "Gateway removed role " + LogUtil.quote(removedRole.roleName()) +
                                " (because of " + LogUtil.quote(removedRole.reason()) + "), " +
                                "which causes the removal of tags: " + tagsRemovedFromRole
                );
                removedTags.addAll(tagsRemovedFromRole);
            }

            // Recorded even when no tag was removed, so a role whose tags were absent from the
            // session is not retried on later calls.
            processedRoles.get().rememberRemovedRole(removedRole);
        }

        return removedTags;
    }

    private Set<RemovedRole> removedRolesToProcess() {
        return envCookieService.get()
                .getRemovedRoles()
                .stream()
                .filter(role -> !processedRoles.get().isRemovedRoleProcessed(role))
                .collect(Collectors.toSet());
    }

    /**
     * Several mappings may name the same role; their tag names are merged into one set, which is
     * empty when no mapping matches.
     */
    private Set<TagName> findTagsToRemove(RemovedRole removedRole) {
        return mappings.get().stream()
                .filter(mapping -> mapping.getRoleName().equals(removedRole.roleName()))
                .flatMap(mapping -> mapping.getTags().stream())
                .map(TagConfig::name)
                .collect(Collectors.toSet());
    }
}

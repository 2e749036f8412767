package com.taldezo.iam.flow.shared.application.service;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;

import java.util.Set;

/**
 * Processes roles reported as removed by the gateway and removes the tags mapped to them from the user session.
 */
public interface RoleRemovalService {

    /**
     * Determines the roles removed by the gateway that have not been processed yet. For each such role, the tags
     * mapped to it are removed from the user session and the role is remembered as processed.
     *
     * @param userSession the current user session.
     * @return the set of removed tags.
     */
    Set<Tag> removeTagsFromRemovedRoles(UserSession userSession);
}

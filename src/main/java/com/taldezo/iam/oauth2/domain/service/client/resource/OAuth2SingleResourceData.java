package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Data of a single resource. Only the username is optional; roles and context data must be
 * returned non-null, possibly empty.
 */
public interface OAuth2SingleResourceData {

    /**
     * @return the username
     */
    Optional<ProvidedUsername> getUsername();

    /**
     * @return the roles, non-null
     */
    Set<Role> getRoles();

    /**
     * @return the context/user data, non-null
     */
    Map<String, Object> getContextData();

    /**
     * @return true if successful
     */
    boolean isSuccessful();
}

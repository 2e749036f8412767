/*
 * Builds the context data for a new entry by reading a validated value from the current
 * administrator and storing it under the key named by the user-realm config. The map holds at most
 * one entry. It is empty when no admin-realm name is configured or that name yields no value for
 * the administrator.
 */
package com.taldezo.iam.admin.domain.service.contextdata;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.contextdata.AdminRealmContextDataName;
import com.taldezo.iam.admin.domain.model.contextdata.UserRealmContextDataName;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;

public final class ContextDataCreateAdminService {

    private final CurrentAdministrator currentAdministrator;
    private final Optional<AdminRealmContextDataName> adminRealmContextDataName;
    private final Optional<UserRealmContextDataName> userRealmContextDataName;

    @Inject
    @Builder
    public ContextDataCreateAdminService(CurrentAdministrator currentAdministrator,
                                         Optional<AdminRealmContextDataName> adminRealmContextDataName,
                                         Optional<UserRealmContextDataName> userRealmContextDataName) {
        this.currentAdministrator = currentAdministrator;
        this.adminRealmContextDataName = adminRealmContextDataName;
        this.userRealmContextDataName = userRealmContextDataName;
    }

    public Map<String, Object> createContextData() {
        // An Optional streams as zero or one element, so toMap never meets a duplicate key.
        return realmContextData()
                .stream()
                .collect(Collectors.toMap(ContextDataEntry::name, ContextDataEntry::value));
    }

    /**
     * The value is read with the admin-realm name and stored under the user-realm name. The user
     * key is resolved only once a value exists, so a missing user-realm config throws
     * IllegalStateException only when there is something to copy.
     */
    private Optional<ContextDataEntry> realmContextData() {
        return adminRealmContextDataName
                .flatMap(contextDataName -> contextDataName.getValidatedValue(currentAdministrator))
                .map(adminValue -> new ContextDataEntry(userKeyOrThrow(), adminValue));
    }

    private String userKeyOrThrow()
    {
        return userRealmContextDataName.map(UserRealmContextDataName::getContextDataName)
                .orElseThrow(() -> new IllegalStateException("User realm context data name config missing"));
    }

    private record ContextDataEntry(String name, Object value)
    {
    }

}

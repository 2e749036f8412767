package com.taldezo.iam.admin.domain.model.realm;

/**
 * Record holding names of context data values used to administer realms.
 *
 * @param adminRealmContextDataName name of context data key for searching the realm in which the administrator performs actions
 * @param userRealmContextDataName name of context data key for searching the realm of the administrated user or requested realm of a new user
 */
public record RealmAdministrationSettings(String adminRealmContextDataName, String userRealmContextDataName) {
}

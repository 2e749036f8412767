/*
 * Flags telling whether a user store supports sorting and case-insensitive searches.
 */
package com.taldezo.iam.core.domain.model.store.user.capability;

public interface UserStoreCapability {

    boolean sort();

    boolean caseInsensitiveContextDataSearch();

    boolean caseInsensitiveUsernameSearch();
}

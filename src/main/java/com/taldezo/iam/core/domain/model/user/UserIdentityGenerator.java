/*
 * Produces an identity string for a user in the given store from a map of named parameters.
 */
package com.taldezo.iam.core.domain.model.user;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import java.util.Map;

public interface UserIdentityGenerator {

    String generateIdentity(UserStore userStore, Map<String, Object> params);
}

package com.taldezo.iam.common.domain.service.principal;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;

/**
 * initializePrincipal creates the session scoped principal. savePrincipal and reloadPrincipal act
 * on an existing one, so they must come after it.
 */
public interface UserPrincipalService {

    /**
     * Initializes a new session scoped Principal
     *
     * @param userIdentity e.g. after a successful login
     * @return the current UserPrincipal
     */
    UserPrincipal initializePrincipal(UserIdentity userIdentity);

    /**
     * Saves changes to the already existing session scoped Principal
     */
    void savePrincipal();

    /**
     * Reloads the already existing session scoped Principal
     */
    void reloadPrincipal();
}

/*
 * Storage contract for remember-me tokens: insert and update, lookup or deletion by token id or
 * secret hash, and listing the tokens of one user.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.List;
import java.util.Optional;

public interface RememberMeTokenRepository {

    void insert(RememberMeToken rememberMeToken);

    Optional<RememberMeToken> findBy(RememberMeSecretHash secretHash);

    List<RememberMeToken> findBy(UserId userId);

    Optional<RememberMeToken> findBy(RememberMeTokenId id);

    void update(RememberMeToken rememberMeToken);

    boolean deleteBy(RememberMeSecretHash secretHash);

    boolean deleteBy(RememberMeTokenId id);

}

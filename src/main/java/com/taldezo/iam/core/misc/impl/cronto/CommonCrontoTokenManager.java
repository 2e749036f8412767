package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Set of service methods operating with Cronto tokens
 */
@AllArgsConstructor
public final class CommonCrontoTokenManager {

    @NonNull
    private final TokenDataProvider tokenDataProvider;

    /**
     * Locate the token bean corresponding to the filter. Only the first token is returned, if any token matches.
     *
     * @param filter
     *     Token filter to match
     *
     * @return the first token bean that matches the filter
     */
    public TokenBean findCrontoAccountByFilter(TokenFilter filter) {
        // With several matches, the provider's result order decides which token is returned. No
        // match throws FailureException; null is never returned.
        return getTokens(filter).stream()
                                .findFirst()
                                .orElseThrow(() -> new FailureException(
                                   "No Cronto account found that corresponds to the provided filter."));
    }

    /**
     * Retrieve the user which the token is assigned to
     * @param crontoToken token model
     * @return user ID
     */
    public UserId findUserByFilter(AbstractToken crontoToken){
        // An unassigned token throws FailureException.
        Collection<TokenAssignment> tokenAssignments = crontoToken.getDelegate().getAssignments();
        if (tokenAssignments.isEmpty()) {
            throw new FailureException("Cronto account is not assigned to a user");
        }
        // Only the first assignment is used, so with several assignments the collection's
        // iteration order decides the user.
        return UserId.userId(tokenAssignments.iterator().next().getUser());
    }

    /**
     * Get all pending Cronto challenges
     *
     * @param userId    ID of the user
     * @param tokenType token type
     * @return all pending Cronto challenges
     */
    public List<TokenBean> findPendingCrontoChallengeBeansForUser(UserId userId, KnownTokenTypes tokenType) {
        // Filters only by user and token type. An empty list comes back when nothing matches.
        TokenFilter filter = new TokenFilter();
        filter.filterSingleUser(userId.getValue());
        filter.filterType(tokenType.getId());

        return getTokens(filter);
    }

    /*==================================================================================================================
     *     Private methods
     *================================================================================================================*/

    private List<TokenBean> getTokens(TokenFilter filter) {
        // PersisterException is wrapped in FailureException, so callers handle no checked
        // persistence exception.
        try {
            return tokenDataProvider.get(filter);
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }
}

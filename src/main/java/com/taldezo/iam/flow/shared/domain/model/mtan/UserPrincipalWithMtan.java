package com.taldezo.iam.flow.shared.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

/**
 * Represents a user with mTANs.
 */
public class UserPrincipalWithMtan {

    private final @Getter PrincipalInfo principal;
    private final MtanTokens mtanTokens;

    /**
     * Instantiates a new mTAN user.
     *
     * @param principal the principal
     * @param mtanTokens the mtantokens service
     */
    @Inject
    public UserPrincipalWithMtan(PrincipalInfo principal, MtanTokens mtanTokens) {
        this.principal = principal;
        this.mtanTokens = mtanTokens;
    }

    /**
     * Gets the user's mTAN token choices for authentication.
     *
     * @return a list of mTAN token choices.
     */
    public List<AuthenticationFailed.MtanChoiceToken> getMtanTokenChoices() {
        return mtanTokens.createChoicesForAuthentication(userId());
    }

    /**
     * Returns the most recently used token that is still active.
     *
     * @return the most recently used token
     */
    public Optional<AuthenticationFailed.MtanChoiceToken> getMostRecentChoice() {
        return mtanTokens.getMostRecentChoice(userId());
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        // The name is the user id value, not a display name.
        return userId().getValue();
    }

    /**
     * Returns the user's mTAN token corresponding to the given ID.
     *
     * @param id the mTAN token ID
     * @return the corresponding mTAN token
     */
    public Optional<MtanItem> getMtanTokenById(String id) {
        return mtanTokens.findMtanToken(userId(), id);
    }

    /**
     * Updates the mtan item with the currently used choice.
     *
     * @param choice the most recent choice
     */
    public void markLastChoiceAsUsed(AuthenticationFailed.MtanChoiceToken choice) {
        Optional<MtanItem> mtan = getMtanTokenById(choice.getId());
        // Only active tokens are found, so an inactive or unknown id raises a ViolationException
        // naming the id and the user.
        ViolationException.checkPresent(mtan, String.format("Could not find an mTAN token with ID '%s' for user '%s'", choice.getId(), getName()));

        // Recording the current time makes this token the most recent choice once it is stored.
        mtan.get().handleLatestUsage(new Date());
        // The new usage date is persisted only through this store call.
        mtanTokens.store(userId(), mtan.get());
    }

    private UserId userId() {
        // Every public method goes through here, so all of them throw a FailureException when the
        // principal has no known identity.
        return principal.getKnownIdentity()
                   .map(UserIdentity::id)
                   .orElseThrow(() -> new FailureException("Principal must have a known identity"));
    }

}

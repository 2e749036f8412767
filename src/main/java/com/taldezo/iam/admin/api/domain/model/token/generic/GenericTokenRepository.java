package com.taldezo.iam.admin.api.domain.model.token.generic;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;

import java.util.List;
import java.util.Optional;

/**
 * Provides access to the generic tokens of users.
 */
public interface GenericTokenRepository {

    GenericToken newToken();

    /**
     * Returns empty when the owner has no token with this id; getToken throws
     * EntityNotFoundException instead.
     */
    Optional<GenericToken> findToken(String tokenId, UserId tokenOwnerId);

    GenericToken getToken(String tokenId, UserId tokenOwnerId) throws EntityNotFoundException;

    List<GenericToken> getTokens(UserId tokenOwnerId);

    /**
     * Like enable and disable, this throws EntityNotFoundException when the owner has no token
     * with this id.
     */
    void deleteToken(String tokenId, UserId tokenOwnerId) throws EntityNotFoundException;

    void enableToken(String tokenId, UserId tokenOwnerId) throws EntityNotFoundException;

    void disableToken(String tokenId, UserId tokenOwnerId) throws EntityNotFoundException;

    /**
     * Adding a new token for a specific user.
     * @param token the token containing all the data
     * @param adminId the id of the administrator initializing this change
     * @throws TokenCountLimitException if the allowed limit for tokens of this type and user has been exceeded
     * @throws EntityNotFoundException  if the user was not found
     *
     * @return the added token
     */
    GenericToken addToken(GenericToken token, UserId adminId) throws TokenCountLimitException, EntityNotFoundException;

	/**
	 * Queries the current status of the paper-activation-letter.
	 *
	 * @return the activation order status.
	 */
	ActivationLetterOrderStatus getActivationLetterOrderStatus(UserId adminId);

	/**
	 * Marks a new activation letter ordered by an admin.
	 *
	 * @param adminId the administrator
	 * @throws EntityNotFoundException  if the user was not found
	 */
	void orderNewActivationLetter(UserId adminId) throws EntityNotFoundException;

	/**
	 * Cancels the ordered activation letter.
	 *
	 * @param adminId the administrator
	 * @throws EntityNotFoundException  if the user was not found
	 */
	void cancelActivationLetterOrder(UserId adminId) throws EntityNotFoundException;

	/**
	 * Update a given token which has been done on the gui.
	 *
	 * @param genericToken token with new attributes
	 * @param adminId the administrator
	 * @return the updated token
     * @throws EntityNotFoundException  if the user was not found
	 */
	GenericToken updateToken(GenericToken genericToken, UserId adminId) throws EntityNotFoundException;

}

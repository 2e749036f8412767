package com.taldezo.iam.core.misc.tanserver.service;

import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;

import java.io.OutputStream;
import java.util.Map;

/**
 * Access interface for protected token lists.
 */
public interface TanService
{

    /**
     * Orders a new token list.
     *
     * @param uid
     *            user identification - must not be <code>null</code>
     * @throws TanServiceException
     *             in case of error
     */
    void orderNewList(String uid) throws TanServiceException;

    /**
     * Generates a new token list. The list will be rendered with the given renderer and parameters and sent over the output stream.
     *
     * @param uid
     *            user identification
     * @param listRenderer
     *            renderer for the list
     * @param language
     *            language in which the list is rendered
     * @param parameters
     *            parameters to the TokenListRenderer
     * @param outStream
     *            the result will be sent to this stream
     * @throws TanServiceException
     *             in case of error
     */
    void generateNewList(String uid, TokenListRenderer listRenderer, String language, Map<String, Object> parameters, OutputStream outStream) throws TanServiceException;

    /**
     * Checks if there is currently an active token list for a given user.
     *
     * @param uid
     *            user identification
     */
    boolean hasToken(String uid);

    /**
     * Checks a single given token.
     *
     * @param uid
     *            user identification - must not be <code>null</code>
     * @param token
     *            token to check, must not be <code>null</code>
     * @return true if the token is correct
     */
    boolean checkToken(String uid, TanServerToken token) throws TanServiceException;

    /**
     * Returns the most recently used token of the last list that was used. The last list is not necessarily the one currently valid, but the one used most recently.
     *
     * @param uid
     *            user identification
     * @return <code>null</code> if no token has ever been used
     */
    TanServerToken getLatestUsedToken(String uid) throws TanServiceException;

    /**
     * Deactivates a token list. No further tokens from that list can be used. An application calling this method may also want to write an audit log.
     *
     * @param uid
     *            user identification - must not be <code>null</code>
     */
    void deactivateList(String uid) throws TanServiceException;

    /**
     * Initializes a new challenge in the current list. The challenge contains the user identification and positions of the tokens within the list.
     *
     * @param uid
     *            user identification - must not be <code>null</code>
     * @throws TanServiceException
     *             in case of error
     */
    TanServiceChallenge generateChallenge(String uid) throws TanServiceException;

    /**
     * Initializes a new challenge for a user that does not exist.
     *
     * @param uid
     *            user identification - must not be <code>null</code>
     * @throws TanServiceException
     *             in case of error
     */
    TanServiceChallenge generateChallengeForNonExistingUser(String uid) throws TanServiceException;

    /**
     * Checks the response sent by the user against the given challenge.
     *
     * @param tokens
     *            tokens sent by user
     * @param challenge
     *            challenge to compare with
     * @return true if response is correct
     * @throws TanServiceException
     *             in case of error
     */
    boolean checkResponse(TanServerToken[] tokens, TanServiceChallenge challenge) throws TanServiceException;

    /**
     * Indicates if a user has already too many unanswered challenges.
     *
     * @param uid
     *            user identity
     * @param maxChallenges
     *            maximum number of challenges
     * @param timeLimit
     *            time limit in milliseconds to check in backwards direction
     * @return true if the challenge limit has already been reached
     */
    boolean hasTooManyUnansweredChallenges(String uid, int maxChallenges, int timeLimit) throws TanServiceException;

    /**
     * Resets the open challenge information for a user.
     *
     * @param uid
     *            user identification
     */
    void resetOpenChallengeInfo(String uid) throws TanServiceException;

    /**
     * Marks the beginning of a new challenge. This information is used to decide if a new challenge can be issued.
     *
     * @param uid
     *            user identification
     */
    void markBeginningOfNewChallenge(String uid) throws TanServiceException;

}

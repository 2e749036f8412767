package com.taldezo.iam.core.misc.tanserver.service;

/**
 * <p>
 * A challenge sent to a user who is asked for some of the tokens in their tanserver token list.
 * </p>
 *
 * <p>
 * To make use of this API, see {@link TanService}
 * </p>
 */
public interface TanServiceChallenge
{

    /**
     * User identification.
     */
    String getUid();

    /**
     * A list of indexes referencing the tokens the users is asked to enter in the very same order. One value of the array contains a valid index of the token to be
     * entered by the user. I.e. for a challenge consisting of the tokens with indexes 3, 15 and 4, {@link #getChallengeIndexPositions()} returns the list {3, 15, 4}.
     */
    int[] getChallengeIndexPositions();

    /**
     * The currently used list identification.
     */
    String getListId();

}

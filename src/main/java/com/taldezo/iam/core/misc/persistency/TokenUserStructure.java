package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;

import java.util.Date;
import java.util.Map;

/**
 * Interface for a token user abstraction for tanserver functionality.
 *
 */
public interface TokenUserStructure {
    String getUid();

    HashedTokenList getTokenList();

    void setTokenList(HashedTokenList tokenList);

    HashedTokenList getNewTokenList();

    void setNewTokenList(HashedTokenList newTokenList);

    boolean isActive();

    void setActive(boolean active);

    Date getChallengeOpenSince();

    void setChallengeOpenSince(Date challengeOpenSince);

    int getNumUnansweredChallenges();

    void setNumUnansweredChallenges(int numUnansweredChallenges);

    /**
     * Raises the count by one. resetOpenChallengeTimestampAndCount clears both the count and the
     * open-since date together.
     */
    void increaseUnansweredChallengesCount();

    void resetOpenChallengeTimestampAndCount();

    boolean getOrderListFlag();

    void setOrderListFlag(boolean toOrUnorder);

    /**
     * @return the date of the generation of the currently valid list.
     */
    Date getListOrderedDate();

    /**
     * Must set a date of the generation of the currently valid list.
     *
     * @param tokenAmountOrderedDate The date of the generation of the currently valid list.
     */
    void setListOrderedDate(Date tokenAmountOrderedDate);

    /**
     * This method should return the user id of the user that ordered the new list generation, or the empty string.
     *
     * @return The user id of the user that ordered the new order list, or the empty string.
     */
    String getListOrderedUser();

    /**
     * Should set the uid of the user that ordered the new list generation.
     *
     * @param tokenAmountOrderedUser The uid of the user that ordered the generation of a new list.
     */
    void setListOrderedUser(String tokenAmountOrderedUser);

    /**
     * userId is the user placing the order and is what getListOrderedUser reports.
     * resetOrderedList undoes the order.
     */
    void orderNewList(String userId);

    void resetOrderedList();

    Date getDeliveryDate();

    /**
     * Separate from getDeliveryDate, which holds the single delivery date of the list.
     */
    Date[] getOtherCredentialsDeliveryDates();

    /**
     * @return The list generation date, or null if the list was created manually
     */
    Date getLatestListGenerationDate();

    void setDeliveryDate(Date deliveryDate);

    Map<String, Object> getContextDataContainer();

    void setValueToContextData(String name, Object value);

    Object getValueFromContextData(String name);

    /**
     * Returns a separate TokenUserStructure, so changes to it can be made without touching this
     * instance.
     */
    TokenUserStructure cloneTokenUserStructure();
}

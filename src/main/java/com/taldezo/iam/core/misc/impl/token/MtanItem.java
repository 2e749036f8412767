package com.taldezo.iam.core.misc.impl.token;

import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.core.domain.model.token.TokenUsage;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Optional;

/**
 * Common properties for mTANs in different stages.
 * <p>
 * These are mobile phone number, flash, commentline.
 *
 */
public interface MtanItem {

    String getId();

    /**
     * For an unpersisted MtanToken this wraps the id "unassigned".
     */
    default MtanNumberId getMtanNumberId() {
        return new MtanNumberId(getId());
    }

    boolean isAssigned();

    @Nullable
    String getMobilePhoneNumber();

    void setMobilePhoneNumber(String mobilePhoneNumber);

    /**
     * A boxed Boolean, so an unset or unrecognized flash preference can be null.
     */
    Boolean getSendSmsAsFlash();

    void setSendSmsAsFlash(Boolean sendSmsAsFlash);

    boolean isSendSmsAsFlashConfigurable();

    String getLabel();

    void setLabel(String label);

    boolean isActive();

    /**
     * @param active if true mtan is available and locked otherwise
     */
    void setActive(boolean active);

    /**
     * Sets the flag on this mtan, that the mtan has been ordered by admin.
     * @param orderedBy The ID of the user ordering
     */
    void order(String orderedBy);

    /**
     * Removes an order.
     */
    void resetOrder();

    /**
     * @return true if the mtan has been ordered by admin
     */
    boolean hasBeenOrdered();

    Date getDeliveryDate();

    /**
     * @param deliveryDate the date on which the mtan has been delivered
     */
    void setDeliveryDate(Date deliveryDate);

    /**
     * Records a usage at the given time. getTokenUsage is empty when the delegate holds no usage.
     */
    void handleLatestUsage(Date time);

    Optional<TokenUsage> getTokenUsage();

    /**
     * Sets the IAK letter generation date.
     * @param generationDate The date at which the letter was generated.
     */
    void setIAKLetterGenerationDate(Date generationDate);

    /**
     * Removes the IAK letter information.
     */
    void clearIAKLetterInformation();

    /**
     * Get the date at which an iak letter for this mtan was generated.
     * @return The date or an empty optional (if there is no such date yet).
     */
    Optional<Date> getIAKLetterGenerationDate();
}

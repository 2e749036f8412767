/*
 * Holds an mTAN item entirely in memory, with Lombok generating accessors, equality, a no-arg
 * constructor and a builder from the all-fields constructor. Order state, token usage and the IAK
 * letter date are plain fields changed by the interface methods, with nothing persisted.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SimpleMtanItem implements MtanItem {

    private String id;
    private String mobilePhoneNumber;
    private Boolean sendSmsAsFlash;
    private String label;
    private boolean active;
    private Date generationDate;
    private Date deliveryDate;
    private boolean ordered;
    private boolean assigned;
    /**
     * These initializers apply to the no-arg constructor; the builder constructor sets both
     * Optionals itself.
     */
    private Optional<Date> iakLetterGenerationDate = Optional.empty();
    private Optional<TokenUsage> lastTokenUsage = Optional.empty();

    @Builder
    public SimpleMtanItem(String id, String mobilePhoneNumber, Boolean sendSmsAsFlash, String label, boolean active, Date generationDate,
                         Date deliveryDate, boolean ordered, boolean assigned, Optional<Date> iakLetterGenerationDate, Date lastUsedAt) {
        this.id = id;
        this.mobilePhoneNumber = mobilePhoneNumber;
        this.sendSmsAsFlash = sendSmsAsFlash;
        this.label = label;
        this.active = active;
        this.generationDate = generationDate;
        this.deliveryDate = deliveryDate;
        this.ordered = ordered;
        this.assigned = assigned;
        // A builder call that omits the letter date passes null, which is turned into an empty
        // Optional here.
        this.iakLetterGenerationDate = iakLetterGenerationDate == null ? Optional.empty() : iakLetterGenerationDate;
        // A last-used date becomes a usage record by recording that date on a not-yet-used usage;
        // a null date leaves usage empty.
        this.lastTokenUsage = lastUsedAt == null ? Optional.empty() : Optional.of(TokenUsage.usedAt(TokenUsage.notYetUsed(), lastUsedAt));
    }

    /**
     * Only the number is set; both boolean flags end up false and every other field null or empty.
     */
    public static MtanItem fromNumber(String number) {
        return SimpleMtanItem.builder().mobilePhoneNumber(number).build();
    }

    @Override
    public boolean isSendSmsAsFlashConfigurable() {
        // Always true, whatever the item's state.
        return true;
    }

    @Override
    public void order(String orderedBy) {
        // The orderer is not kept; only the flag is set.
        this.ordered = true;
    }

    @Override
    public void resetOrder() {
        this.ordered = false;
    }

    @Override
    public boolean hasBeenOrdered() {
        return this.ordered;
    }

    @Override
    public void handleLatestUsage(Date time) {
        // Records the time on the existing usage, or on a fresh not-yet-used usage when none has
        // been recorded yet.
        this.lastTokenUsage = Optional.of(TokenUsage.usedAt(lastTokenUsage.orElse(TokenUsage.notYetUsed()), time));
    }

    @Override
    public Optional<TokenUsage> getTokenUsage() {
        return this.lastTokenUsage;
    }

    @Override
    public void setIAKLetterGenerationDate(Date letterGenerationDate) {
        Objects.requireNonNull(letterGenerationDate, "generation date is null");
        this.iakLetterGenerationDate = Optional.of(letterGenerationDate);
    }

    @Override
    public Optional<Date> getIAKLetterGenerationDate() {
        return this.iakLetterGenerationDate;
    }

    @Override
    public void clearIAKLetterInformation() {
        // Only the letter date is cleared; generationDate, deliveryDate and the ordered flag keep
        // their values.
        this.iakLetterGenerationDate = Optional.empty();
    }

}

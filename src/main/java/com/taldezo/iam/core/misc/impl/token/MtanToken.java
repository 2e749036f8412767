/*
 * Maps mTAN properties onto a generic token bean. The phone number is kept in token data, the
 * flash flag in element 1, the label in element 2, the secret in element 3 and the IAK letter
 * generation date in element 4. The admin order state lives on the token's first assignment, and
 * usage tracking is passed on to the bean. clearIAKLetterInformation ties the letter date and the
 * order together by resetting both.
 */
package com.taldezo.iam.core.misc.impl.token;

import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class MtanToken extends AbstractToken implements MtanItem, SecretTokenBean {

    /**
     * ISO-8859-1 maps each byte value 0–255 to exactly one char, so secret bytes survive the round
     * trip through the stored string unchanged.
     */
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    public MtanToken(TokenBean delegate) {
        super(delegate, KnownTokenTypes.MTAN);
    }

    @Override
    public String getId() {
        // A token that is not yet persisted reports the fixed id "unassigned", and getMtanNumberId
        // wraps that value too.
        return getDelegate().isPersisted() ? super.getId() : "unassigned";
    }

    @Override
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        setTokenData(mobilePhoneNumber);
    }

    @Override
    public String getMobilePhoneNumber() {
        return getTokenData();
    }

    @Override
    public byte[] getSecret() {
        final String secret = getGenericDataElement3();
        // A null element gives a null secret, while an empty string gives an empty array.
        return secret == null ? null : secret.getBytes(CHARSET);
    }

    @Override
    public void setSecret(byte[] secret) {
        if (secret == null) {
            setGenericDataElement3(null);
        } else {
            setGenericDataElement3(new String(secret, CHARSET));
        }
    }

    @Override
    public Boolean getSendSmsAsFlash() {
        // Null or unrecognised text yields null rather than false.
        return BooleanUtils.toBooleanObject(getGenericDataElement1());
    }

    @Override
    public void setSendSmsAsFlash(Boolean value) {
        // Writes "true" or "false", and a null value clears the element.
        setGenericDataElement1(BooleanUtils.toStringTrueFalse(value));
    }

    @Override
    public boolean isSendSmsAsFlashConfigurable() {
        return true;
    }

    @Override
    public void setLabel(String label) {
        // Empty or whitespace-only labels are stored as null, so both "" and "  " read back as
        // null.
        setGenericDataElement2(StringUtils.isBlank(label) ? null : label);
    }

    @Override
    public String getLabel() {
        return getGenericDataElement2();
    }

    @Override
    public void order(String orderedBy) {
        // The order flag is held on the first assignment, and with no assignments
        // IterableUtils.get throws IndexOutOfBoundsException.
        final TokenAssignment assignment = getTokenAssignment();
        assignment.orderNew(orderedBy);
    }

    @Override
    public void resetOrder() {
        final TokenAssignment assignment = getTokenAssignment();
        assignment.cancelOrderNew();
    }

    @Override
    public boolean hasBeenOrdered() {
        final TokenAssignment assignment = getTokenAssignment();
        return assignment.isOrderNew();
    }

    @Override
    public Date getDeliveryDate() {
        // Always null, because setDeliveryDate discards its argument.
        return null;
    }

    @Override
    public void setDeliveryDate(Date deliveryDate) {
        // the delivery date is not stored for mTAN tokens
    }

    @Override
    public void setIAKLetterGenerationDate(Date generationDate) {
        // Rejects null. clearIAKLetterInformation is the way to remove the date.
        Objects.requireNonNull(generationDate, "generation date is null");
        // Uses the AbstractToken date conversion, which getIAKLetterGenerationDate reverses.
        setGenericDataElement4(dateToGenericDataValue(generationDate));
    }

    @Override
    public void clearIAKLetterInformation() {
        setGenericDataElement4(null);
        // Clearing the letter information also cancels the admin order on the first assignment.
        resetOrder();
    }

    @Override
    public Optional<Date> getIAKLetterGenerationDate() {
        final String dateString = getGenericDataElement4();
        try {
            // A null conversion result becomes an empty Optional.
            return Optional.ofNullable(dateFromGenericDataValue(dateString));
        } catch (ParseException e) {
            // Unparsable text in element 4 is treated as corrupt state and raised as an unchecked
            // exception.
            throw new IllegalStateException("Invalid generation date in MtanToken: " + dateString, e);
        }
    }

    @Override
    public void handleLatestUsage(Date time) {
        getDelegate().handleLatestUsage(time);
    }

    @Override
    public Optional<TokenUsage> getTokenUsage() {
        return Optional.ofNullable(getDelegate().getTokenUsage());
    }

    private TokenAssignment getTokenAssignment() {
        final Collection<TokenAssignment> tas = getAssignments();
        // Index 0 is the first element in the collection's iteration order.
        return IterableUtils.get(tas, 0);
    }

}

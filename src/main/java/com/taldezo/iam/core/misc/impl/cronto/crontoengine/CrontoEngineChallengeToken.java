/*
 * Wraps a persisted TokenBean as a Cronto challenge token and maps challenge fields onto the
 * bean's generic data slots. Slot 1 holds the title, slot 2 the response or rejection marker, slot
 * 3 the nonce, slot 4 the serialized transaction information and slot 5 the user key. Tokens are
 * created through the static factory, which gives the bean a random serial ID if it has none, and
 * that serial becomes the token ID. Because rejection and response share slot 2, writing one
 * overwrites the other.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * A Cronto challenge token contains the information about one challenge and a user key which is used to retrieve the challenge. It is used for Cronto
 * transactions and challenges of notifications.
 */
public class CrontoEngineChallengeToken extends AbstractToken implements CrontoChallengeToken {

    /**
     * Private so that every instance goes through the factory and gets a serial ID.
     */
    private CrontoEngineChallengeToken(TokenBean delegate) {
        super(delegate, KnownTokenTypes.CRONTOCHALLENGE);
    }

    /**
     * A serial is generated only when the existing one is null, empty or whitespace, so wrapping a
     * stored bean keeps its ID.
     */
    public static CrontoEngineChallengeToken createCrontoEngineChallengeToken(TokenBean delegate) {
        CrontoEngineChallengeToken token = new CrontoEngineChallengeToken(delegate);
        if (StringUtils.isBlank(delegate.getSerialId())) {
            delegate.setSerialId(CrontoUtils.generateRandomHexString(16));
        }
        return token;
    }

    @Override
    public String getId() {
        return getDelegate().getSerialId();
    }

    @Override
    public boolean isExpiredAt(Date reference) {
        // A token with no validity range, or a range without an end date, counts as expired.
        // Otherwise it is expired only when the end date is strictly before the reference, so a
        // token ending exactly at the reference is still valid.
        if (getValidityRange() == null) {
            return true;
        }
        Date validUntil = getValidityRange().getToDate();
        return validUntil == null || validUntil.before(reference);
    }

    public void setTitle(String title) {
        setGenericDataElement1(title);
    }

    public String getTitle() {
        return getGenericDataElement1();
    }

    @Override
    public boolean isRejected() {
        // Case-sensitive comparison against the marker that setRejected writes.
        return Strings.CS.equals(getGenericDataElement2(), "---REJECTED---");
    }

    @Override
    public Optional<CrontoOtp> getResponse() {
        // A null or whitespace-only slot 2 means no response yet. The rejection marker is filtered
        // out, so a rejected token reports no response. The OTP is built from the trimmed value.
        return Optional.ofNullable(StringUtils.trimToNull(getGenericDataElement2()))
                .filter(s -> !"---REJECTED---".equals(s))
                .map(CrontoOtp::new);
    }

    @Override
    public UserId getUserId() {
        // Only the first assignment is used, and a token with no assignment throws
        // IllegalStateException.
        return getDelegate()
                .getAssignments()
                .stream()
                .findFirst()
                .map(TokenAssignment::getUser)
                .map(UserId::userId)
                .orElseThrow(() -> new IllegalStateException("Cronto Challenge Token is not assigned to anyone. This should not happen."));
    }

    /**
     * Returns the serial ID, the same value that getId returns.
     */
    public String getDetails() {
        return getSerialId();
    }

    // @formatter:off
    public void setNonce(String nonce) {
        setGenericDataElement3(nonce);
    }

    /**
     * Retrieves the nonce
     */
    public String getNonce() {
        return getGenericDataElement3();
    }
    // @formatter:on

    @Override
    public void setRejected() {
        // Replaces any stored response with the rejection marker.
        setGenericDataElement2("---REJECTED---");
    }

    @Override
    public void setResponse(CrontoOtp response) {
        // Replaces a rejection marker or earlier response. The argument must not be null, because
        // getOtp is called on it.
        setGenericDataElement2(response.getOtp());
    }

    public void setUserKey(String userKey) {
        setGenericDataElement5(userKey);
    }

    public String getUserKey() {
        return getGenericDataElement5();
    }

    public void setMessage(CrontoTransactionInformation info) {
        // Stored as a serialized string, which getMessage turns back into an object from the same
        // slot.
        setGenericDataElement4(CrontoTransactionInformationSerializer.serialize(info));
    }

    public CrontoTransactionInformation getMessage() {
        return CrontoTransactionInformationSerializer.deserialize(getGenericDataElement4());
    }

    /**
     * The transaction ID is the nonce; it has no storage of its own.
     */
    public String getTransactionId() {
        return getNonce();
    }

}

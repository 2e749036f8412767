/*
 * Base for Cronto device and letter tokens stored as VASCOCRONTO tokens, with the subtype kept as
 * an enum name in generic data element 1. The factory method of reads that element and dispatches
 * to the device or letter factory, each of which calls initialize right after construction to
 * stamp the subtype and ensure a serial ID. Account ID, owning user and display string are shared
 * by both subtypes, and getSubtypeFilter builds the storage query for any subtype.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoAccountId;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Token representing a VASCO Cronto token; that is a Cronto device, a letter or
 * an account.
 */
public class VascoCrontoToken extends AbstractToken implements CrontoToken {
    /**
     * FastDateFormat instances are thread-safe, so one static formatter serves every toString
     * call.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    protected VascoCrontoToken(final TokenBean delegate) {
        super(delegate, KnownTokenTypes.VASCOCRONTO);
    }

    /**
     * Must run once after construction; a bean that already carries a different subtype makes
     * setSubtype throw.
     */
    protected void initialize(final CrontoSubtype subtype) {
        setSubtype(subtype);

        if (StringUtils.isBlank(getDelegate().getSerialId())) {
            getDelegate().setSerialId(CrontoUtils.generateRandomHexString(16));
        }
    }

    public static VascoCrontoToken of(final TokenBean delegate) {
        // Enum valueOf throws if element 1 is null or not a CrontoSubtype name.
        final CrontoSubtype subtype = CrontoSubtype.valueOf(delegate.getGenericDataElement1());

        return switch (subtype) {
        // Account tokens are modelled by VascoCrontoAccountToken, outside this hierarchy, so the
        // factory refuses them.
        case ACCOUNT -> throw new IllegalStateException("Cannot have VascoCronto ACCOUNT token");
        case DEVICE -> VascoCrontoDeviceToken.createVascoCrontoDeviceToken(delegate);
        case LETTER -> VascoCrontoLetterToken.createVascoCrontoLetterToken(delegate);
        };
    }

    @Override
    public final CrontoSubtype getSubtype() {
        final String asString = getGenericDataElement1();
        return asString == null ? null : CrontoSubtype.valueOf(asString);
    }

    private void setSubtype(final CrontoSubtype subtype) {
        // Writes the subtype only when none is stored; a matching stored value is accepted
        // unchanged.
        if (getSubtype() == null) {
            setGenericDataElement1(subtype.toString());
        } else if (getSubtype() != subtype) {
            throw new IllegalArgumentException("expected subtype " + subtype + ", but found " + getSubtype());
        }
    }

    @Override
    public CrontoAccountId getAccountId() {
        return new VascoCrontoAccountId(getGenericDataElement3());
    }

    public void setAccountId(final CrontoAccountId accountId) {
        setGenericDataElement3(accountId.getId());
    }

    @Override
    public UserId getUserId() {
        final TokenAssignment ta = getTokenAssignment();
        return ta == null ? null : UserId.userId(ta.getUser());
    }

    /**
     * Uses the first assignment in iteration order, or null when the token is unassigned.
     */
    protected TokenAssignment getTokenAssignment() {
        final Collection<TokenAssignment> tas = getAssignments();
        if (!tas.isEmpty()) {
            return IterableUtils.get(tas, 0);
        }
        return null;
    }

    @Override
    public String toString() {
        final String date = DATE_FORMAT.format(getGenerationDate());
        // Shows the user ID (null if unassigned) together with the formatted generation date.
        return "(" + getUserId() + "/" + date + ")";
    }

    public static TokenDataProvider.TokenFilter getSubtypeFilter(final CrontoSubtype subtype) {
        // Account tokens are not VASCOCRONTO tokens, so their filter comes from
        // VascoCrontoAccountToken instead.
        if (subtype == CrontoSubtype.ACCOUNT) {
            return VascoCrontoAccountToken.getAccountFilter();
        }

        final TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter();
        return filter.filterType(KnownTokenTypes.VASCOCRONTO.getId())
                .filterGenericDataElement1(subtype.toString());
    }
}

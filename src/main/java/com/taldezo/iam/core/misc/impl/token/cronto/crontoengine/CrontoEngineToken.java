/*
 * Base wrapper that turns a generic persisted token bean into a typed Cronto token; generic data
 * element 1 holds the subtype, 2 the user key and 3 the account id. The static of method reads the
 * stored subtype and dispatches to the matching subclass factory. Each factory calls initialize,
 * which stamps or checks the subtype and fills in a random serial when none is set. Static filter
 * builders produce token queries keyed on the Cronto type plus either the subtype or the account
 * id.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineAccountId;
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

public class CrontoEngineToken extends AbstractToken implements CrontoToken {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every toString call.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    protected CrontoEngineToken(TokenBean delegate) {
        super(delegate, KnownTokenTypes.CRONTO);
    }


    /**
     * Each subclass factory calls this once after construction; setSubtype throws on a conflicting
     * stored subtype, and an existing serial is kept.
     */
    protected void initialize(CrontoSubtype subtype) {
        setSubtype(subtype);
        if (StringUtils.isBlank(getDelegate().getSerialId())) {
            // make random serial
            String serial = CrontoUtils.generateRandomHexString(16);
            getDelegate().setSerialId(serial);
        }
    }


    public static CrontoEngineToken of(TokenBean delegate) {
        // valueOf throws NullPointerException when element 1 is null and IllegalArgumentException
        // for an unknown name, so only beans already stamped with a subtype can be dispatched.
        CrontoSubtype subtype = CrontoSubtype.valueOf(delegate.getGenericDataElement1());
        // A switch expression must be exhaustive, so these three cases cover every CrontoSubtype
        // constant and no default branch is needed.
        return switch (subtype) {
            case ACCOUNT -> CrontoEngineAccountToken.createCrontoEngineAccountToken(delegate);
            case DEVICE -> CrontoEngineDeviceToken.createCrontoEngineDeviceToken(delegate);
            case LETTER -> CrontoEngineLetterToken.createCrontoEngineLetterToken(delegate);
        };
    }


    @Override
    public final CrontoSubtype getSubtype() {
        String asString = getGenericDataElement1();
        return asString == null ? null : CrontoSubtype.valueOf(asString);
    }


    private void setSubtype(CrontoSubtype subtype) {
        // An unset subtype is written and a matching one is left alone; a mismatch, such as
        // wrapping a DEVICE bean as LETTER, throws IllegalArgumentException.
        if (getSubtype() == null) {
            setGenericDataElement1(subtype.toString());
        } else if (getSubtype() != subtype) {
            throw new IllegalArgumentException("expected subtype " + subtype + ", but found " + getSubtype());
        }
    }


    @Override
    public UserId getUserId() {
        TokenAssignment ta = getTokenAssignment();
        // The user comes only from the first assignment, and an unassigned token has no user.
        return ta == null ? null : UserId.userId(ta.getUser());
    }


    @Override
    public String toString() {
        String date = DATE_FORMAT.format(getGenerationDate());
        // Renders the user id and the generation date in parentheses; an unassigned token shows
        // "null" as the user.
        return "(" + getUserId() + "/" + date + ")";
    }


    public String getUserKey() {
        return getGenericDataElement2();
    }


    public void setUserKey(String userKey) {
        setGenericDataElement2(userKey);
    }


    @Override
    public CrontoEngineAccountId getAccountId() {
        String accountIdStr = getGenericDataElement3();
        // A null slot gives null rather than an id object wrapping null.
        return accountIdStr == null ? null : new CrontoEngineAccountId(accountIdStr);
    }


    public void setAccountId(CrontoAccountId accountId) {
        setGenericDataElement3(accountId.getId());
    }


    protected TokenAssignment getTokenAssignment() {
        // Only the first element in iteration order is used, so with several assignments the
        // result depends on the collection's order.
        Collection<TokenAssignment> tas = getAssignments();
        if (!tas.isEmpty()) {
            return IterableUtils.get(tas, 0);
        }
        return null;
    }


    public static TokenDataProvider.TokenFilter getSubtypeFilter(CrontoSubtype subtype) {
        TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter();
        // Matches the subtype name in element 1 in the same string form that setSubtype writes.
        return filter.filterType(KnownTokenTypes.CRONTO.getId()).filterGenericDataElement1(subtype.toString());
    }


    public static TokenDataProvider.TokenFilter getAccountIdFilter(CrontoAccountId accountId) {
        // Matches only the Cronto type and the account id in element 3, so tokens of every subtype
        // for that account are included.
        TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter().filterType(KnownTokenTypes.CRONTO.getId());
        return filter.filterGenericDataElement3(accountId.getId());
    }
}

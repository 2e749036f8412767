/*
 * Wraps a token bean as a Cronto account token whose account ID is the serial ID itself and whose
 * user comes from its first assignment. The static filters find account tokens in storage by
 * selecting VASCO-type tokens whose generic data element 2 names the master activation mode,
 * optionally narrowed to one serial ID.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoAccountId;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;

import java.util.Collection;

import org.apache.commons.collections4.IterableUtils;

/**
 * A VASCO Cronto token in the CVE Mobile authentication mode (master activation
 * mode).
 */
public class VascoCrontoAccountToken extends VascoToken implements CrontoAccountToken {

    /** Assignment state of an account. */
    public enum Assignment { ASSIGNED, UNUSED }

    public VascoCrontoAccountToken(final TokenBean delegate) {
         super(delegate);
    }

    @Override
    public CrontoToken.CrontoSubtype getSubtype() {
        return CrontoToken.CrontoSubtype.ACCOUNT;
    }

    @Override
    public CrontoAccountId getAccountId() {
        // The serial ID serves directly as the account ID, which is why getAccountIdFilter can
        // match on serial ID.
        return new VascoCrontoAccountId(getSerialId());
    }

    @Override
    public UserId getUserId() {
        final TokenAssignment ta = getTokenAssignment();
        return ta == null ? null : UserId.userId(ta.getUser());
    }

    /**
     * Picks the first assignment in the collection's iteration order, or null when there is none;
     * getUserId relies on this null to return a null user.
     */
    protected TokenAssignment getTokenAssignment() {
        final Collection<TokenAssignment> tas = getAssignments();
        if (!tas.isEmpty()) {
            return IterableUtils.get(tas, 0);
        }
        return null;
    }

    /**
     * @return Filter to select master activation mode tokens (account tokens,
     *         that is those in CVE mobile API nomenclature).
     */
    public static TokenDataProvider.TokenFilter getAccountFilter() {
        return new TokenDataProvider.TokenFilter()
                .filterType(KnownTokenTypes.VASCO.getId())
                .filterGenericDataElement2(
                        AuthenticationMode.MASTER_ACTIVATION.name());
    }

    /**
     * Narrows the account filter to the serial ID equal to the given account ID, mirroring
     * getAccountId.
     */
    public static TokenDataProvider.TokenFilter getAccountIdFilter(final CrontoAccountId accountId) {
        return getAccountFilter()
                .filterSerialId(accountId.getId());
    }
}

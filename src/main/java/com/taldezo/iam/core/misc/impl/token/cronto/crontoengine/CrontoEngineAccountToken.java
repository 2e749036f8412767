/*
 * Wraps a persisted token bean as a Cronto token of the ACCOUNT subtype, and builds a query filter
 * that finds account tokens by account id. Instances come only from the factory, which stamps the
 * subtype and makes sure a serial exists.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.crontoengine;

import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;

public class CrontoEngineAccountToken extends CrontoEngineToken implements CrontoAccountToken {

    private CrontoEngineAccountToken(TokenBean delegate) {
        super(delegate);
    }


    /**
     * The constructor is private, so every instance goes through initialize, which throws
     * IllegalArgumentException if the bean already carries a different subtype.
     */
    public static CrontoEngineAccountToken createCrontoEngineAccountToken(TokenBean delegate) {
        CrontoEngineAccountToken wrap = new CrontoEngineAccountToken(delegate);
        wrap.initialize(CrontoToken.CrontoSubtype.ACCOUNT);
        return wrap;
    }


    @Override
    public String toString() {
        return "Cronto account " + super.toString();
    }


    /**
     * Adds a subtype match on element 1 to the base filter (Cronto type plus account id in element
     * 3), so device and letter tokens of the same account are left out.
     */
    public static TokenDataProvider.TokenFilter getAccountTokenFilter(CrontoAccountId accountId) {
        return getAccountIdFilter(accountId).filterGenericDataElement1(CrontoToken.CrontoSubtype.ACCOUNT.name());
    }


}

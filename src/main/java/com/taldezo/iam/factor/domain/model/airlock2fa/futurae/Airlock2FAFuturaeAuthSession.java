/*
 * Holds the value describing a Futurae authentication session for an Airlock 2FA account: the
 * account id, the session id and the factor in use. The constructor enforces that only
 * session-based factors get such a session. Lombok @Value makes the fields private and final and
 * supplies equals, hashCode and toString. The getters are written out by hand, so Lombok does not
 * generate them.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.Set;

@lombok.Value
public class Airlock2FAFuturaeAuthSession {
    Airlock2FAAccountId accountId;
    Airlock2FASessionId sessionId;
    Airlock2FAFactor factor;


    public Airlock2FAFuturaeAuthSession(final Airlock2FAAccountId accountId, final Airlock2FASessionId sessionId, final Airlock2FAFactor factor) {
        // Guava's checkArgument throws IllegalArgumentException unless the factor's kind is
        // ONLINE_SESSION or OFFLINE_SESSION. A null factor fails here with NullPointerException at
        // getKind(), before requireNonNull is reached.
        Preconditions.checkArgument(Set.of(Airlock2FAFactor.Kind.ONLINE_SESSION, Airlock2FAFactor.Kind.OFFLINE_SESSION).contains(factor.getKind()), "There should be no auth session for sessionless factor: " + factor);
        this.accountId = Objects.requireNonNull(accountId);
        this.sessionId = Objects.requireNonNull(sessionId);
        this.factor = Objects.requireNonNull(factor);
    }

    @SuppressFBWarnings(justification = "generated code")
    public Airlock2FAAccountId getAccountId() {
        return accountId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Airlock2FASessionId getSessionId() {
        return sessionId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Airlock2FAFactor getFactor() {
        return factor;
    }

}

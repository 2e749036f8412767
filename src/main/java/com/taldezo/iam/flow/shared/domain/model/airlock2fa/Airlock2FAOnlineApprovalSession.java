/*
 * Immutable wrapper that marks an auth session as an online approval session. The constructor is
 * private, so instances come only from the static factory, and equality compares the wrapped
 * session.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Airlock2FAOnlineApprovalSession {
    @NonNull
    private final Airlock2FAFuturaeAuthSession session;

    public static Airlock2FAOnlineApprovalSession onlineApprovalSession(Airlock2FAFuturaeAuthSession session) {
        return new Airlock2FAOnlineApprovalSession(session);
    }
}

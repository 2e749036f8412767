package com.taldezo.iam.saml2.domain.model.idp;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

/**
 * Parameters for a SAML 2.0 IDP initiated SSO flow.
 * <p>
 * In an IDP-initiated authentication flow, no AuthnRequest is received by the IDP. The information normally included
 * in the AuthnRequest must therefore be obtained differently.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class Saml2IdpInitiatedSsoContinuationParameters {

    /** The SP's entity ID. */
    private final Saml2SpEntityId spEntityId;

    /** The IDP's meta alias. */
    private final Saml2IdpMetaAlias idpMetaAlias;

    /** The (optional) relay state that will be forwarded. */
    private final Optional<Saml2RelayState> relayState;

    @Override
    public String toString() {
        // Every value, including the "none" fallback for an absent relay state, goes through
        // LogUtil.logSafeQuote before it is formatted. An absent relay state and one whose value
        // is "none" therefore print the same.
        return String.format("SAML 2.0 SSO Parameters [SP: %s, IDP Meta Alias: %s, Relay State: %s]",
                LogUtil.logSafeQuote(spEntityId),
                LogUtil.logSafeQuote(idpMetaAlias),
                LogUtil.logSafeQuote(relayState.map(Saml2RelayState::value).orElse("none")));
    }
}

/*
 * Declares how propagation attributes are built for the two SAML2 flows, each starting from the
 * user identity and the username to propagate.
 */
package com.taldezo.iam.saml2.domain.model.session;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2SpInitiatedRequestAttribute;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import java.util.Optional;

public interface Saml2PropagationAttributesFactory {

	/**
	 * For the IdP-initiated flow the target SP is passed in directly, and an optional relay state
	 * comes with it.
	 */
	Saml2PropagationAttributes createIdpInitiatedAttributes(UserIdentity userIdentity, UsernameToPropagate usernameToPropagate,
															Saml2SpEntityId relyingPartyEntityId, Optional<Saml2RelayState> relayState);

	/**
	 * For the SP-initiated flow the SP's request attribute is the input, in place of an SP entity
	 * id and relay state.
	 */
	Saml2PropagationAttributes createSpInitiatedAttributes(UserIdentity userIdentity, UsernameToPropagate usernameToPropagate,
														   Saml2SpInitiatedRequestAttribute requestAttribute);
}

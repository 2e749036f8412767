/*
 * Holds, as an immutable Lombok value with a builder, what is needed to propagate a user's
 * identity from an IdP to an SP over SAML2. The seven required fields are null-checked at
 * construction, and the three nullable ones are read back as Optionals. mapify flattens the value
 * into a map under the short key constants below, and demapify rebuilds it through the positional
 * all-args constructor. A round trip therefore relies on both methods using the same keys and on
 * demapify passing its arguments in field declaration order.
 */
package com.taldezo.iam.saml2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;
import com.taldezo.iam.saml2.domain.model.idp.Saml2AuthenticationContextClassRef;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyInstant;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static java.util.Optional.ofNullable;

@Value
@Builder
public class Saml2PropagationAttributes implements Mapifiable {

	@NonNull
	Saml2IdpSsoContinuationId ssoContinuationId;
	@NonNull
	Saml2SpEntityId spEntityId;
	@NonNull
	Saml2IdpEntityId idpEntityId;
	@NonNull
	Instant expiryInstant;
	@NonNull
	UsernameToPropagate usernameToPropagate;
	@NonNull
	Instant authenticationInstant;
	@NonNull
	List<FlowSaml2Attribute> assertionAttributes;
	/**
	 * These three fields may be stored as null; the hand-written getters below return them wrapped
	 * in Optional.
	 */
	@Nullable
	Saml2AuthenticationContextClassRef authenticationContext;
	@Nullable
	Saml2RelayState relayState;
	@Nullable
	Saml2RequestId spInitiatedRequestId;

	/**
	 * Declaring this getter stops Lombok from generating its own, so callers get an Optional
	 * instead of a possibly null field.
	 */
	public Optional<Saml2AuthenticationContextClassRef> getAuthenticationContext() {
		return Optional.ofNullable(authenticationContext);
	}

	public Optional<Saml2RelayState> getRelayState() {
		return Optional.ofNullable(relayState);
	}

	public Optional<Saml2RequestId> getSpInitiatedRequestId() {
		return Optional.ofNullable(spInitiatedRequestId);
	}

	/**
	 * The check is strict: when now equals expiryInstant the result is false, and only a later
	 * instant, even by one nanosecond, counts as expired.
	 */
	public boolean isExpired(Instant now) {
		return now.isAfter(expiryInstant);
	}

	/**
	 * Overrides the Lombok toString so that only the SP, IdP and username appear, each passed
	 * through logSafeQuote; assertion attributes, relay state, request id and instants are left
	 * out of the string.
	 */
	@Override
	public String toString() {
		return String.format("SAML2 Propagation Attributes [SP: %s, IDP: %s, propagated username: %s]",
			logSafeQuote(spEntityId),
			logSafeQuote(idpEntityId),
			logSafeQuote(usernameToPropagate));
	}

	/**
	 * These strings are the map keys that mapify writes and demapify reads; renaming one means
	 * maps written under the old name no longer supply that field.
	 */
	private static final String CONTINUATION_ID_KEY = "continuationId";
	private static final String SP_ENTITY_ID_KEY = "spEntityId";
	private static final String IDP_ENTITY_ID_KEY = "idpEntityId";
	private static final String EXP_INSTANT_KEY = "expInstant";
	private static final String USERNAME_TO_PROP_KEY = "usernameToProp";
	private static final String AUTHN_INSTANT_KEY = "authnInstant";
	private static final String ASSERTION_ATTRS_KEY = "assertionAttrs";
	private static final String AUTHN_CONTEXT_KEY = "authnContext";
	private static final String RELAY_STATE_KEY = "relayState";
	private static final String SP_INIT_REQUEST_ID_KEY = "spInitRequestId";

	/**
	 * The six required fields are always written. The attribute list is written only when
	 * non-empty, and each optional field only when present, so a missing key stands for an empty
	 * list or a null field.
	 */
	@Override
	public MapifiedValues mapify() {
		return mapifiedValues()
			.put(CONTINUATION_ID_KEY, ssoContinuationId.value())
			.put(SP_ENTITY_ID_KEY, spEntityId.value())
			.put(IDP_ENTITY_ID_KEY, idpEntityId.value())
			.put(EXP_INSTANT_KEY, mapifyInstant(expiryInstant))
			.put(USERNAME_TO_PROP_KEY, usernameToPropagate.value())
			.put(AUTHN_INSTANT_KEY, mapifyInstant(authenticationInstant))
			.putIfNotEmpty(ASSERTION_ATTRS_KEY, assertionAttributes.stream().map(FlowSaml2Attribute::mapify).toList())
			.putIfPresent(AUTHN_CONTEXT_KEY, ofNullable(authenticationContext).map(Saml2AuthenticationContextClassRef::value))
			.putIfPresent(RELAY_STATE_KEY, ofNullable(relayState).map(Saml2RelayState::value))
			.putIfPresent(SP_INIT_REQUEST_ID_KEY, ofNullable(spInitiatedRequestId).map(Saml2RequestId::value))
			.build();
	}

	public static Saml2PropagationAttributes demapify(final MapifiedValues values) {
		return new Saml2PropagationAttributes(
			values.simpleValue(CONTINUATION_ID_KEY, Saml2IdpSsoContinuationId::parseSsoContinuationId),
			values.simpleValue(SP_ENTITY_ID_KEY, Saml2SpEntityId::spEntityId),
			values.simpleValue(IDP_ENTITY_ID_KEY, Saml2IdpEntityId::idpEntityId),
			values.demapifyValue(EXP_INSTANT_KEY, MapificationUtils::demapifyInstant),
			values.<String, UsernameToPropagate>simpleValue(USERNAME_TO_PROP_KEY, UsernameToPropagate::usernameToPropagateOf),
			values.demapifyValue(AUTHN_INSTANT_KEY, MapificationUtils::demapifyInstant),
			values.demapifyList(ASSERTION_ATTRS_KEY, FlowSaml2Attribute::demapify),
			values.transformOptional(AUTHN_CONTEXT_KEY, Saml2AuthenticationContextClassRef::authenticationContext).orElse(null),
			values.transformOptional(RELAY_STATE_KEY, Saml2RelayState::relayState).orElse(null),
			values.transformOptional(SP_INIT_REQUEST_ID_KEY, Saml2RequestId::requestId).orElse(null)
		);
	}
}

/*
 * Builds the short-lived propagation attributes for single sign-on from a service provider's
 * entity id and the username to pass on, for both IdP-initiated and SP-initiated flows. Both
 * public methods share one private helper that fills the common fields and returns an unbuilt
 * builder, to which each adds its own flow-specific field before building. Every injected provider
 * and the id supplier are read on each creation, not at construction, so each result reflects the
 * values available at the moment of that call.
 */
package com.taldezo.iam.saml2.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.assertion.attribute.Saml2AttributeProvider;
import com.taldezo.iam.saml2.domain.model.idp.Saml2AuthenticationContextClassRef;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2SpInitiatedRequestAttribute;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributes;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributes.Saml2PropagationAttributesBuilder;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributesFactory;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class Saml2PropagationAttributesFactoryImpl implements Saml2PropagationAttributesFactory {

	/**
	 * Added to the current instant to set the expiry, so attributes created at instant T expire at
	 * T plus 60 seconds.
	 */
	private static final Duration PROPAGATION_ATTRIBUTES_LIFETIME = Duration.ofMinutes(1);
	/**
	 * Called exactly once per created attributes object.
	 */
	private final Supplier<Saml2IdpSsoContinuationId> identityPropagationIdGenerator;
	private final Provider<Saml2IdpEntityId> idpEntityId;
	/**
	 * An empty Optional makes attribute creation fail with FailureException.
	 */
	private final Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp;
	/**
	 * An empty Optional leaves the authentication context unset on the builder.
	 */
	private final Provider<Optional<Saml2AuthenticationContextClassRef>> authenticationContext;
	/**
	 * Each provider may yield no attribute; those are dropped, not passed on as empty entries.
	 */
	private final Provider<List<Saml2AttributeProvider>> attributeProviders;
	private final TimeProvider timeProvider;


	@Inject
	Saml2PropagationAttributesFactoryImpl(@NonNull Supplier<Saml2IdpSsoContinuationId> identityPropagationIdGenerator,
	                                      @NonNull Provider<Saml2IdpEntityId> idpEntityId,
	                                      @NonNull Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp,
	                                      @NonNull Provider<Optional<Saml2AuthenticationContextClassRef>> authenticationContext,
	                                      @NonNull Provider<List<Saml2AttributeProvider>> attributeProviders,
	                                      @NonNull TimeProvider timeProvider) {
		this.identityPropagationIdGenerator = identityPropagationIdGenerator;
		this.idpEntityId = idpEntityId;
		this.authenticationTimestamp = authenticationTimestamp;
		this.authenticationContext = authenticationContext;
		this.attributeProviders = attributeProviders;
		this.timeProvider = timeProvider;
	}

	/**
	 * The relay state is the only optional field added beyond the common ones, and no request id
	 * is set on this path.
	 */
	@Override
	public Saml2PropagationAttributes createIdpInitiatedAttributes(UserIdentity userIdentity, // NOSONAR
	                                                               UsernameToPropagate usernameToPropagate,
	                                                               Saml2SpEntityId spEntityId,
	                                                               Optional<Saml2RelayState> relayState) {
		Saml2PropagationAttributesBuilder attributesBuilder = attributesBuilder(usernameToPropagate, spEntityId);
		relayState.ifPresent(attributesBuilder::relayState);
		return attributesBuilder.build();
	}

	@Override
	public Saml2PropagationAttributes createSpInitiatedAttributes(UserIdentity userIdentity, // NOSONAR
	                                                              UsernameToPropagate usernameToPropagate,
	                                                              Saml2SpInitiatedRequestAttribute authnRequestInfo) {
		Saml2PropagationAttributesBuilder attributesBuilder = attributesBuilder(usernameToPropagate, authnRequestInfo.getSpEntityId());
		// Records the SP's request id, a field the IdP-initiated path never sets.
		attributesBuilder.spInitiatedRequestId(authnRequestInfo.getRequestId());
		return attributesBuilder.build();
	}

	private Saml2PropagationAttributesBuilder attributesBuilder(UsernameToPropagate usernameToPropagate,
	                                                            Saml2SpEntityId spEntityId) {
		// Fields are evaluated in order, so the continuation id is drawn from the supplier before
		// the timestamp check and a failing call still consumes one id. Attributes keep provider
		// order: providers returning present, empty, present give a two-element list.
		Saml2PropagationAttributesBuilder attributesBuilder =
				Saml2PropagationAttributes.builder()
						.ssoContinuationId(identityPropagationIdGenerator.get())
						.spEntityId(spEntityId)
						.idpEntityId(idpEntityId.get())
						.expiryInstant(timeProvider.getCurrentInstant().plus(PROPAGATION_ATTRIBUTES_LIFETIME))
						.usernameToPropagate(usernameToPropagate)
						.authenticationInstant(authenticationTimestamp.get().orElseThrow(() -> new FailureException("No SuccessfulAuthenticationTimestamp available")).getAuthenticationTime())
						.assertionAttributes(attributeProviders.get().stream().map(Saml2AttributeProvider::getAttribute).flatMap(Optional::stream).toList());
		authenticationContext.get().ifPresent(attributesBuilder::authenticationContext);
		// Returned unbuilt so each caller can add its flow-specific field before calling build.
		return attributesBuilder;
	}
}

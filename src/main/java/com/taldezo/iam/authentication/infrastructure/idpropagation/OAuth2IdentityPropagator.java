/*
 * Finishes an OAuth 2.0 authorization code grant once the user is authenticated and passes the
 * client redirect on to the login flow. propagateIdentity reads three values from the session: the
 * grant flow attribute, the granted scopes of the consent attribute and the authentication
 * timestamp. It hands these to the authorization code service together with the user id, then
 * records the returned redirect URI as the target. Unless the flow forwarded prompt=none, it also
 * propagates the redirect and any form-post parameters. An optional additional state propagator
 * runs last. A missing session value makes propagateIdentity throw FailureException.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.OAuth2IdentityPropagatorConfig;
import com.taldezo.iam.authentication.domain.model.idpropagation.FlowIdentityPropagator;
import com.taldezo.iam.authentication.domain.model.idpropagation.TargetUriToPropagate;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantConsentSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeService;
import com.taldezo.iam.oauth2.infrastructure.idpropagation.FormPostPropagator;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;

@LogicForConfig(OAuth2IdentityPropagatorConfig.class)
public final class OAuth2IdentityPropagator implements FlowIdentityPropagator {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2IdentityPropagator.class);

	private final Provider<TargetUriToPropagate> uriToPropagate;

	private final Provider<URIPropagation> uriPropagation;

	private final Provider<FormPostPropagator> formPostPropagator;

	private final Provider<OAuth2AuthorizationCodeService> authorizationCodeService;

	/**
	 * An empty Optional means no extra state is written after the redirect is handled.
	 */
	private final Provider<Optional<OAuth2AdditionalStatePropagator>> additionalStatePropagator;

	/**
	 * Present only while an authorization code grant is in progress; isConditionFulfilled depends
	 * on it.
	 */
	private final Provider<Optional<OAuth2AuthorizationCodeGrantFlowSessionAttribute>> grantSessionAttribute;

	private final Provider<Optional<OAuth2AuthorizationCodeGrantConsentSessionAttribute>> consentSessionAttribute;

	private final Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp;

	@Inject
	@Builder(access = AccessLevel.PACKAGE)
	public OAuth2IdentityPropagator(Provider<TargetUriToPropagate> uriToPropagate,
									Provider<URIPropagation> uriPropagation,
									Provider<FormPostPropagator> formPostPropagator,
									Provider<OAuth2AuthorizationCodeService> authorizationCodeService,
									Provider<Optional<OAuth2AdditionalStatePropagator>> additionalStatePropagator,
									Provider<Optional<OAuth2AuthorizationCodeGrantFlowSessionAttribute>> grantSessionAttribute,
									Provider<Optional<OAuth2AuthorizationCodeGrantConsentSessionAttribute>> consentSessionAttribute,
									Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp) {
		this.uriToPropagate = uriToPropagate;
		this.uriPropagation = uriPropagation;
		this.formPostPropagator = formPostPropagator;
		this.authorizationCodeService = authorizationCodeService;
		this.additionalStatePropagator = additionalStatePropagator;
		this.grantSessionAttribute = grantSessionAttribute;
		this.consentSessionAttribute = consentSessionAttribute;
		this.authenticationTimestamp = authenticationTimestamp;
	}


	@Override
	public void propagateIdentity(UserIdentity userId, UsernameToPropagate usernameToPropagate) {
		// Java evaluates the arguments left to right, so a missing grant attribute fails before
		// the consent attribute or timestamp is checked.
		OAuth2Response oAuth2Response = authorizationCodeService.get().finishAuthorizationCodeGrant(
			authorizationCodeGrantFlowSessionAttribute(), userId.id(),
			consentFlowAttributes().getGrantedScopes(),
			getUserAuthenticationDate()
		);

		LOG.info("Propagating OAuth 2.0 / OpenID Connect client redirect URI");
		// The target URI is always set, including the forwarded prompt=none case in which nothing
		// else is propagated.
		uriToPropagate.get().setTargetUri(oAuth2Response.redirectUri());
		// A forwarded prompt=none grant only records the target; the redirect and form-post
		// parameters are left unpropagated.
		if (isNotForwardedPromptNone()) {
			uriPropagation.get().propagate(oAuth2Response.redirectUri());
			// Form-post parameters are propagated only when the response carries them.
			oAuth2Response.formPostParams().ifPresent(params -> formPostPropagator.get().propagate(params));
		}

		// Runs whether or not the redirect was propagated.
		additionalStatePropagator.get().ifPresent(OAuth2AdditionalStatePropagator::propagate);
	}

	private boolean isNotForwardedPromptNone() {
		// Reads the grant attribute again and throws FailureException if it has vanished.
		return !authorizationCodeGrantFlowSessionAttribute().forwardedPromptNone();
	}

	private Date getUserAuthenticationDate() {
		// Converts the session's authentication Instant to the Date the authorization code service
		// expects; a missing timestamp throws instead.
		return Date.from(authenticationTimestamp
							 .get()
							 .orElseThrow(() -> new FailureException("No successful authentication timestamp found in session"))
							 .getAuthenticationTime());
	}


	private OAuth2AuthorizationCodeGrantConsentSessionAttribute consentFlowAttributes() {
		// An absent consent attribute means the granted scopes are unknown, so the grant cannot be
		// finished.
		return consentSessionAttribute.get()
			.orElseThrow(() -> new FailureException("No flow attribute available. Consent Step missing?"));
	}

	private OAuth2AuthorizationCodeGrantFlowSessionAttribute authorizationCodeGrantFlowSessionAttribute() {
		return grantSessionAttribute.get()
			.orElseThrow(() -> new FailureException("No flow attribute available, programming error?"));
	}


	@Override
	public boolean isConditionFulfilled() {
		// Checks only the grant attribute; propagateIdentity can still fail afterwards if the
		// consent attribute or timestamp is missing.
		return grantSessionAttribute.get().isPresent();
	}
}

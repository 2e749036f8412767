/*
 * Builds an event marking that a user completed the authentication flow with a given set of
 * methods, and hands it to the event publisher. Both collaborators arrive as providers and are
 * resolved inside each publish call, not at construction, so each event gets the creation data and
 * publisher the provider yields at that moment.
 */
package com.taldezo.iam.authentication.infrastructure.event;

import com.taldezo.iam.authentication.domain.model.event.AuthenticationFlowEventFactory;
import com.taldezo.iam.authentication.domain.model.event.AuthenticationFlowSuccessfullyCompletedImpl;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;

import lombok.NonNull;

/** Implementation of {@link AuthenticationFlowEventFactory}. */
public final class AuthenticationFlowEventFactoryImpl implements AuthenticationFlowEventFactory
{
	private final Provider<EventCreationData> creationData;
	private final Provider<EventPublisher> eventPublisher;

	/**
	 * Creates an instance.
	 *
	 * @param creationData source for {@code creationData}
	 * @param eventPublisher the eventPublisher to be used
	 */
	@Inject
	public AuthenticationFlowEventFactoryImpl(@NonNull Provider<EventCreationData> creationData,
											  @NonNull Provider<EventPublisher> eventPublisher)
	{
		// Lombok's @NonNull on the parameters makes construction fail with a NullPointerException
		// if either provider is null.
		this.creationData = creationData;
		this.eventPublisher = eventPublisher;
	}


	@Override
	public void publishAuthenticationFlowSuccessfullyCompletedEvent(UserIdentity userIdentity,
																	Collection<AuthenticationMethod> authenticationMethods)
	{
		// The identity and method collection are passed into the event as given; only the creation
		// data is fetched fresh.
		var event = new AuthenticationFlowSuccessfullyCompletedImpl(creationData.get(),
			userIdentity,
			authenticationMethods);
		eventPublisher.get().publish(event);
	}
}

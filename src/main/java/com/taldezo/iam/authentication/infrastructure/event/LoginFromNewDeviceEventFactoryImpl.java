/*
 * Publishes a login-from-new-device event for a user. The event carries the parsed user agent and
 * the geolocation when they are available. The user agent is taken from the event creation data's
 * metadata, and the geolocation from the request attributes. Either may be absent without stopping
 * the event. All four collaborators are providers resolved during the publish call rather than at
 * construction.
 */
package com.taldezo.iam.authentication.infrastructure.event;

import com.taldezo.iam.authentication.domain.model.event.LoginFromNewDeviceEventFactory;
import com.taldezo.iam.authentication.domain.model.event.LoginFromNewDeviceEventImpl;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItem;
import com.taldezo.iam.base.api.domain.model.event.metadata.StandardEventMetadataItemType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.event.LoginFromNewDeviceEvent;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserAgent;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceUserAgentParser;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/** Implementation of {@link LoginFromNewDeviceEventFactory}. */
public final class LoginFromNewDeviceEventFactoryImpl implements LoginFromNewDeviceEventFactory
{
	private final Provider<EventCreationData> creationData;
	private final Provider<LoginFromNewDeviceUserAgentParser> userAgentParser;
	private final Provider<EventPublisher> eventPublisher;
	private final Provider<RequestAttributes> requestAttributes;

	/**
	 * Creates an instance.
	 *
	 * @param creationData source for {@code creationData}
	 * @param userAgentParser source for {@code userAgentParser}
	 * @param eventPublisher the eventPublisher to be used
	 * @param requestAttributes source for {@code requestAttributes}
	 */
	@Inject
	public LoginFromNewDeviceEventFactoryImpl(Provider<EventCreationData> creationData,
											  Provider<LoginFromNewDeviceUserAgentParser> userAgentParser,
											  Provider<EventPublisher> eventPublisher,
											  Provider<RequestAttributes> requestAttributes)
	{
		this.creationData = creationData;
		this.userAgentParser = userAgentParser;
		this.eventPublisher = eventPublisher;
		this.requestAttributes = requestAttributes;
	}


	@Override
	public void publishLoggedInFromNewDeviceEvent(UserId userId)
	{
		// userAgent is empty when the USER_AGENT_REQUEST_HEADER metadata item is missing or when
		// the parser returns empty for its value. flatMap keeps the parser's own Optional from
		// being nested inside another.
		Optional<LoginFromNewDeviceUserAgent> userAgent = creationData.get()
			.metadata()
			.item(StandardEventMetadataItemType.USER_AGENT_REQUEST_HEADER)
			.map(EventMetadataItem::value)
			.flatMap(userAgentParser.get()::parse);
		// Geolocation is looked up independently of the user agent, so one can be present while
		// the other is empty.
		Optional<Geolocation> geolocation = requestAttributes.get().getGeolocation();
		// Creation data is requested from the provider again for the event itself, separately from
		// the lookup above that read its metadata.
		LoginFromNewDeviceEvent event = new LoginFromNewDeviceEventImpl(creationData.get(),
			userId,
			userAgent,
			geolocation);
		// Publishing happens only after both optional values are settled; an empty user agent or
		// geolocation still yields a published event.
		eventPublisher.get().publish(event);
	}
}

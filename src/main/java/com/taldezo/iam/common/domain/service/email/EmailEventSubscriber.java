/*
 * Turns domain events into notification emails. For each event the subscribed-event filter
 * accepts, it finds a recipient address and translates the subject and body using the template's
 * message keys. It then hands the send to an asynchronous executor. An EmailServiceException
 * raised by the send is caught and logged inside the runnable, not thrown to the caller of
 * handleEvent.
 */
package com.taldezo.iam.common.domain.service.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.async.AsynchronousExecutor;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.common.domain.model.email.EmailMessageTemplate;
import com.taldezo.iam.common.domain.service.event.DomainEventMessageProvider;
import com.taldezo.iam.common.domain.service.event.DomainEventUtils;
import com.taldezo.iam.common.domain.service.event.EventEmailRecipientProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * A subscriber which forwards {@link DomainEvent}s to the given {@link EmailService}.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class EmailEventSubscriber implements DomainEventSubscriber<DomainEvent> {

	/**
	 * Each collaborator is resolved through its Provider at the moment of use, not at
	 * construction.
	 */
	@NonNull // $COVERAGE-IGNORE$
	private Provider<SubscribedEvent> subscribedEvent;
	@NonNull
	private Provider<EmailService> emailService;
	@NonNull
	private Provider<EventEmailRecipientProvider> recipientAddressProvider;
	@NonNull
	private Provider<DomainEventMessageProvider> messageProvider;
	@NonNull
	private Provider<EmailMessageTemplate> emailMessageTemplate;
	@NonNull
	private Provider<AsynchronousExecutor> executor;

	private static final ELogger LOG = ELoggerFactory.getLogger(EmailEventSubscriber.class);

	@Inject
	@Builder
	EmailEventSubscriber(
			@NonNull Provider<SubscribedEvent> subscribedEvent,
			@NonNull Provider<EmailService> emailService,
			@NonNull Provider<EventEmailRecipientProvider> recipientAddressProvider,
			@NonNull Provider<DomainEventMessageProvider> messageProvider,
			@NonNull Provider<EmailMessageTemplate> emailMessageTemplate,
			@NonNull Provider<AsynchronousExecutor> executor) {
		this.subscribedEvent = subscribedEvent;
		this.emailService = emailService;
		this.recipientAddressProvider = recipientAddressProvider;
		this.messageProvider = messageProvider;
		this.emailMessageTemplate = emailMessageTemplate;
		this.executor = executor;
	}

	@Override
	public void handleEvent(DomainEvent event) {
		// forType accepts every DomainEvent, so this check is the only filter, and rejected events
		// are dropped without a log line.
		if (subscribedEvent.get()
			.canHandle(event)) {
			// An empty Optional stops processing before the template or message provider is
			// touched.
			Optional<EmailAddress> recepientEmailAddress = recipientEmailAddress(event);
			if (recepientEmailAddress.isEmpty()) {
				LOG.info(String.format("Not sending email for event %s because no valid email address was provided",
						LogUtil.quote(event.displayName())));
				return;
			}
			EmailMessageTemplate template = emailMessageTemplate.get();
			// Both texts are translated on the calling thread before the hand-off; only the send
			// itself is deferred.
			String subject = messageProvider.get()
				.translate(event, template.getKeyForSubject());
			String body = messageProvider.get()
				.translate(event, template.getKeyForBody());
			// The runnable captures finished strings and an already resolved EmailService, so the
			// deferred work needs no Provider lookups.
			executor.get()
				.execute(new AsyncRunnable(event, subject, body, template.isSendAsHtml(), recepientEmailAddress.get(), emailService.get()));
		}
	}

	private Optional<EmailAddress> recipientEmailAddress(DomainEvent event) {
		return recipientAddressProvider.get()
			.provideRecipientAddress(event);
	}

	@Override
	public Class<DomainEvent> forType() {
		return DomainEvent.class;
	}

	@Override
	public String toString() {
		return "EmailEventSubscriber[" + subscribedEvent + "]";
	}

	/**
	 * Lombok generates a constructor taking the fields in declaration order, which the argument
	 * order in handleEvent must match.
	 */
	@RequiredArgsConstructor
	private static final class AsyncRunnable implements Runnable {

		private final DomainEvent event;
		private final String subject;
		private final String body;
		private final boolean sendAsHtml;
		private final EmailAddress recepientEmailAddress;
		private final EmailService emailService;

		@Override
		public void run() {
			sendEmail();
		}

		private void sendEmail() {
			try {
				emailService.sendEmail(recepientEmailAddress, subject, body, sendAsHtml);
				LOG.info("Successfully sent notification email for " + DomainEventUtils.describeEvent(event));
			}
			catch (EmailServiceException e) {
				// The failure is logged as a configuration error with the quoted event name, and
				// the email is not retried.
				LOG.warn(LogTypes.CONFIGURATION_ERROR, String.format("Failed to send notification email for event %s. Cause: %s",
					LogUtil.quote(event.displayName()), e.getMessage()));
			}
		}
	}
}

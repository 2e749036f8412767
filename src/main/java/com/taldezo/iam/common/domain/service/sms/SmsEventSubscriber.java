/*
 * Sends SMS notifications for domain events. handleEvent checks the event against the
 * subscribed-event filter and gathers phone numbers from every PhoneNumbersProvider. It then
 * translates one message using the template's key and passes the actual sending to an
 * AsynchronousExecutor. Each dependency is resolved from its Provider on every call, not at
 * construction. The background task sends to each number on its own, so one failed number does not
 * stop the rest.
 */
package com.taldezo.iam.common.domain.service.sms;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.async.AsynchronousExecutor;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.domain.model.sms.SmsMessageTemplate;
import com.taldezo.iam.common.domain.service.event.DomainEventMessageProvider;
import com.taldezo.iam.common.domain.service.event.DomainEventUtils;
import com.taldezo.iam.common.domain.service.event.PhoneNumbersProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

import lombok.RequiredArgsConstructor;

public final class SmsEventSubscriber implements DomainEventSubscriber<DomainEvent> {
  private static final ELogger LOG = ELoggerFactory.getLogger(SmsEventSubscriber.class);
  private final Provider<SubscribedEvent> subscribedEvent;
  private final Provider<List<PhoneNumbersProvider>> phoneNumbersProviders;
  private final Provider<DomainEventMessageProvider> messageProvider;
  private final Provider<SmsMessageTemplate> smsMessageTemplate;
  private final Provider<SmsSendingService> smsService;
  private final Provider<AsynchronousExecutor> executor;

  @Inject
  SmsEventSubscriber(Provider<SubscribedEvent> subscribedEvent,
          Provider<List<PhoneNumbersProvider>> phoneNumbersProviders, Provider<DomainEventMessageProvider> messageProvider,
          Provider<SmsMessageTemplate> smsMessageTemplate, Provider<SmsSendingService> smsService,
          Provider<AsynchronousExecutor> executor) {

    this.subscribedEvent = subscribedEvent;
    this.phoneNumbersProviders = phoneNumbersProviders;
    this.messageProvider = messageProvider;
    this.smsMessageTemplate = smsMessageTemplate;
    this.smsService = smsService;
    this.executor = executor;
  }

  @Override
  public void handleEvent(DomainEvent event) {
    // forType accepts every DomainEvent, so this check is the only filter, and events it rejects
    // are ignored without a log entry.
    if (subscribedEvent.get().canHandle(event)) {
      // flatMap joins the numbers of all providers in list order without removing duplicates, so a
      // number returned by two providers is sent to twice.
      List<PhoneNumber> phoneNumbers = phoneNumbersProviders.get().stream()
              .flatMap(phoneNumbersProvider -> phoneNumbersProvider.phoneNumbers(event).stream()).toList();

      // Returning here means the template is not loaded and no translation runs for events that
      // have no recipients.
      if (phoneNumbers.isEmpty()) {
        LOG.info(String.format("Not sending any SMS for event %s because no valid phone number was provided",
                LogUtil.quote(event.displayName())));
        return;
      }

      SmsMessageTemplate template = smsMessageTemplate.get();
      // The message is translated once on the calling thread and the same text goes to every
      // recipient.
      String message = messageProvider.get().translate(event, template.getKeyForMessage());

      // The sending service is taken from its Provider here, before the task runs; handleEvent
      // returns without waiting for any SMS to be sent.
      executor.get().execute(new AsyncRunnable(event, phoneNumbers, template, message, smsService.get()));
    }
  }

  @Override
  public Class<DomainEvent> forType() {
    return DomainEvent.class;
  }

  @Override
  public String toString() {
    return "SmsEventSubscriber[" + subscribedEvent + "]";
  }

  /**
   * Lombok builds the constructor from the five final fields in declaration order, which matches
   * the argument order used in handleEvent.
   */
  @RequiredArgsConstructor
  private static final class AsyncRunnable implements Runnable {
    private final DomainEvent event;
    private final List<PhoneNumber> phoneNumbers;
    private final SmsMessageTemplate template;
    private final String message;
    private final SmsSendingService smsService;

    @Override
    public void run() {
      sendSms();
    }

    private void sendSms() {
      // Only a RuntimeException is caught and logged for each number, so the loop goes on to the
      // next number; other throwables end the task.
      phoneNumbers.forEach(number -> {
        try {
          smsService.sendSms(template.getOriginator(), number, message);
          LOG.info("Successfully sent notification SMS for " + DomainEventUtils.describeEvent(event));
        } catch (RuntimeException e) {
          LOG.warn(LogTypes.SMS_GATEWAY, String.format("Failed to send notification SMS for event %s. Cause: %s",
                  LogUtil.quote(event.displayName()), e.getMessage()));
        }
      });
    }
  }
}

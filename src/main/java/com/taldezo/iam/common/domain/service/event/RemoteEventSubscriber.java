/*
 * Sends an HTTP request for each domain event that the injected SubscribedEvent accepts.
 * handleEvent resolves the URL template with URL-parameter encoding, drops URLs that java.net.URI
 * cannot parse, resolves the optional body template with the configured value encoding, and hands
 * the results to the asynchronous executor. AsyncRunnable then builds the request with the
 * configured Content-Type and method, executes it, and logs either success or the failing status.
 * Every collaborator is fetched from a Provider inside handleEvent, so the settings, resolver,
 * client and executor are looked up per event rather than at construction.
 */
package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.async.AsynchronousExecutor;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapStringEncoder;
import com.taldezo.iam.common.domain.model.event.RemoteEventSubscriberSettings;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestBody;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeaders;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.core.domain.model.http.HttpRequestUri;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/** A domain event subscriber that triggers remote logic via HTTP */
public final class RemoteEventSubscriber implements DomainEventSubscriber<DomainEvent> {
  private static final ELogger LOG = ELoggerFactory.getLogger(RemoteEventSubscriber.class);

  /**
   * Decides which events this subscriber reacts to; toString also prints it.
   */
  private final Provider<SubscribedEvent> subscribedEvent;
  private final Provider<UserEventStringTemplateResolver> templateProvider;
  private final Provider<RemoteEventSubscriberSettings> settingsProvider;
  private final Provider<HttpClient> client;
  private final Provider<AsynchronousExecutor> executor;

  /**
   * Builder and injection share this constructor; Lombok NonNull makes a null provider fail here
   * with an exception rather than later, at event time.
   */
  @Builder
  @Inject
  @SuppressWarnings("NullAway")
  RemoteEventSubscriber(
      @NonNull Provider<SubscribedEvent> subscribedEvent,
      @NonNull Provider<UserEventStringTemplateResolver> templateProvider,
      @NonNull Provider<RemoteEventSubscriberSettings> settings,
      @NonNull Provider<HttpClient> client,
      @NonNull Provider<AsynchronousExecutor> executor) {
    this.subscribedEvent = subscribedEvent;
    this.templateProvider = templateProvider;
    this.settingsProvider = settings;
    this.client = client;
    this.executor = executor;
  }

  @Override
  public void handleEvent(DomainEvent domainEvent) {
    // Events rejected by the subscribed-event filter are ignored without logging.
    if (subscribedEvent.get().canHandle(domainEvent)) {
      RemoteEventSubscriberSettings settings = settingsProvider.get();

      // Values substituted into the URL are URL-parameter encoded, while the body uses the
      // separately configured encoding.
      String url =
          templateProvider
              .get()
              .resolveTemplate(domainEvent, settings.urlTemplate(), urlValueEncoder());

      // Only syntax is checked: new URI accepts relative and schemeless strings, so a result such
      // as "abc" passes and reaches the HTTP client.
      if (!isValidUri(url)) {
        LOG.warn(
            EDefaultLogType.GENERIC_LOG_TYPE,
            LogUtil.logSafeString(url) + " is not a valid URI - not performing HTTP request.");
        return;
      }

      // Without a body template the body is the empty string, which is still sent as zero UTF-8
      // bytes.
      String body =
          settings
              .bodyTemplate()
              .map(
                  template ->
                      templateProvider
                          .get()
                          .resolveTemplate(
                              domainEvent, template, settings.valueEncoding().getEncoder()))
              .orElse("");

      // The HTTP call runs on the executor, so handleEvent returns before the request completes;
      // client.get() is resolved here on the calling thread.
      executor
          .get()
          .execute(new AsyncRunnable(domainEvent, settings, url, body, client.get()));
    }
  }

  /**
   * A new encoder is built on each call, wrapping UrlUtils.urlEncodeUrlParameter as the per-value
   * string encoding.
   */
  private static ValueMapEncoder urlValueEncoder() {
    return new ValueMapStringEncoder(UrlUtils::urlEncodeUrlParameter);
  }

  /**
   * Returns false only on URISyntaxException; any other exception from the URI constructor
   * propagates to handleEvent.
   */
  private static boolean isValidUri(String url) {
    try {
      new URI(url);
      return true;
    } catch (URISyntaxException e) {
      return false;
    }
  }

  @Override
  public Class<DomainEvent> forType() {
    // Registers for the base DomainEvent type, so all event filtering is left to subscribedEvent.
    return DomainEvent.class;
  }

  @Override
  public String toString() {
    // Prints the Provider itself rather than a resolved SubscribedEvent, so nothing is fetched
    // here.
    return getClass().getSimpleName() + "[" + subscribedEvent + "]";
  }

  /**
   * Holds values already resolved at event time, so the asynchronous run does not consult the
   * Providers again.
   */
  @AllArgsConstructor
  private static final class AsyncRunnable implements Runnable {
    private final DomainEvent domainEvent;
    private final RemoteEventSubscriberSettings settings;
    private final String url;
    private final String body;
    private final HttpClient client;

    @Override
    public void run() {
      LOG.debug(
          String.format(
              "Executing HTTP request to %s with body %s",
              LogUtil.logSafeString(url), LogUtil.logSafeString(body)));
      // Exceptions from execute are not caught here; their handling is left to the executor.
      HttpResponse response = client.execute(createRequest(url, body, settings));
      // A non-success status is only logged as a warning; the request is neither retried nor
      // turned into an exception.
      if (response.hasSuccessStatus()) {
        LOG.info("Successfully sent HTTP request for " + DomainEventUtils.describeEvent(domainEvent));
      } else {
        LOG.warn(
            EDefaultLogType.GENERIC_LOG_TYPE,
            String.format(
                "HTTP request for %s failed with status %s",
                DomainEventUtils.describeEvent(domainEvent), response.status()));
      }
    }

    /**
     * The Content-Type header and the body are set for every method, including GET and DELETE.
     */
    private static HttpRequest createRequest(
        String url, String body, RemoteEventSubscriberSettings settings) {
      HttpRequest.HttpRequestBuilder requestBuilder =
          HttpRequest.builder()
              .uri(HttpRequestUri.httpRequestUri(url))
              .headers(
                  HttpRequestHeaders.httpRequestHeaders(
                      Collections.singletonList(
                          HttpRequestHeader.httpRequestHeader(
                              "Content-Type", settings.contentType()))))
              .body(HttpRequestBody.httpRequestBody(body.getBytes(StandardCharsets.UTF_8)));

      // Each configured method maps to the HttpRequestMethod of the same name on the shared
      // builder.
      return switch (settings.httpMethod()) {
        case GET -> requestBuilder.method(HttpRequestMethod.GET).build();
        case POST -> requestBuilder.method(HttpRequestMethod.POST).build();
        case PUT -> requestBuilder.method(HttpRequestMethod.PUT).build();
        case DELETE -> requestBuilder.method(HttpRequestMethod.DELETE).build();
      };
    }
  }
}

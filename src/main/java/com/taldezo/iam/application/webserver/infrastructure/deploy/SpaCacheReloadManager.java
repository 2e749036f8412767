/*
 * Schedules a background write that sets four servlet context attributes to true after a delay, so
 * that the code reading those attributes reloads its cached SPA customizations. Callers pass the
 * servlet context to setCacheReloadAttributeWithDelay. The write then runs later on the single
 * thread of the instance's own scheduled executor, and the call itself returns at once.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import jakarta.servlet.ServletContext;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"java:S120", "java:S1192"})
public final class SpaCacheReloadManager {
  // Servlet context attributes signalling that cached SPA customizations have to be reloaded.
  static final String SPA_CACHE_BUSTER_RELOAD = "SPA_CACHE_BUSTER_RELOAD";
  static final String SPA_CUSTOM_STYLES_RELOAD = "SPA_CUSTOM_STYLES_RELOAD";
  static final String SPA_CUSTOM_TITLE_RELOAD = "SPA_CUSTOM_TITLE_RELOAD";
  static final String SPA_I18N_CACHE_RELOAD = "SPA_I18N_CACHE_RELOAD";

  // Ten seconds. The no-argument constructor uses it, and so does SpaResourceSets when no delay is
  // given.
  static final Duration DEFAULT_CACHE_RELOAD_DELAY = Duration.ofSeconds(10L);
  private final Duration cacheReloadDelay;
  private final ScheduledExecutorService executorService =
      Executors.newSingleThreadScheduledExecutor();

  public SpaCacheReloadManager() {
    this.cacheReloadDelay = DEFAULT_CACHE_RELOAD_DELAY;
  }

  public SpaCacheReloadManager(Duration cacheReloadDelay) {
    this.cacheReloadDelay = cacheReloadDelay;
  }

  // Each call queues its own task, so several changes within one delay produce several writes of
  // the same true values. The delay is converted to whole milliseconds, so any sub-millisecond
  // part is dropped.
  public void setCacheReloadAttributeWithDelay(ServletContext servletContext) {
    executorService.schedule(
        () -> setCacheReloadAttribute(servletContext), cacheReloadDelay.toMillis(), TimeUnit.MILLISECONDS);
  }

  private static void setCacheReloadAttribute(ServletContext servletContext) {
    servletContext.setAttribute(SPA_CACHE_BUSTER_RELOAD, true);
    servletContext.setAttribute(SPA_CUSTOM_STYLES_RELOAD, true);
    servletContext.setAttribute(SPA_CUSTOM_TITLE_RELOAD, true);
    servletContext.setAttribute(SPA_I18N_CACHE_RELOAD, true);
  }
}

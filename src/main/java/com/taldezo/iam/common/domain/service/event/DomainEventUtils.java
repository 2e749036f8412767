/*
 * Builds a short log description of a domain event, adding a log-safe quoted user id when the
 * event is a user event.
 */
package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;

public final class DomainEventUtils {
  public static String describeEvent(DomainEvent domainEvent) {
    // Only user events get a quoted display name; other events show the display name unquoted.
    if (domainEvent instanceof UserEvent userEvent) {
      return String.format(
          "event %s and user %s",
          LogUtil.quote(domainEvent.displayName()), LogUtil.logSafeQuote(userEvent.userId()));
    } else {
      return "event " + domainEvent.displayName();
    }
  }

  private DomainEventUtils() {}
}

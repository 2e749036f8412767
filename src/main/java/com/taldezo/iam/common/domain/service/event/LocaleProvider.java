package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Locale;

/**
 * A service that provides the locale for the user or a default locale when no specific user is
 * available
 */
public interface LocaleProvider {
  /**
   * Locale for this user. Use defaultLocale for events without a user.
   */
  Locale userLocale(UserId userId);

  Locale defaultLocale();
}

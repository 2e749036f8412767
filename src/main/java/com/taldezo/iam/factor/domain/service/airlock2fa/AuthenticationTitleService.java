/*
 * Builds the default one-touch Airlock 2FA message by translating a fixed resource key for the
 * current locale. The translated text goes into the message's type field. The lookup runs again on
 * every call, and nothing is cached.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;

import jakarta.inject.Inject;

public final class AuthenticationTitleService {

    private static final String TITLE_KEY = "airlock2fa.one-touch.authentication-title";
    private final CurrentLocale locale;
    private final StringResourceProvider stringResourceProvider;

    @Inject
    public AuthenticationTitleService(StringResourceProvider stringResourceProvider, CurrentLocale locale) {
        this.stringResourceProvider = stringResourceProvider;
        this.locale = locale;
    }

    public Airlock2FAMessage defaultOneTouchMessage() {
        // If the key has no translation for the locale, orElse turns the empty result into null.
        // The message is then built with a null type instead of failing.
        String title = stringResourceProvider.translateResourceKey(locale.get(), TITLE_KEY).orElse(null);
        return Airlock2FAMessage.builder().type(title).build();
    }
}

/*
 * Picks the locale for notifying a user by loading the user from the ManagedUserRepository,
 * reading the context data entry named by languageContextDataname and converting its text with
 * LanguageUtils.getLocale; whenever that chain comes up empty, the configured default locale is
 * used.
 */
package com.taldezo.iam.admin.domain.model.event;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.user.ManagedUserImpl;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.service.event.LocaleProvider;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Provider;

import java.util.Locale;

import lombok.Builder;

/** A locale provider which uses the configured language context data to determine the receiver's locale. */
public final class ManagedUserLocaleProvider implements LocaleProvider {
    private static final ELogger LOG = ELoggerFactory.getLogger(ManagedUserLocaleProvider.class);

    private final Provider<ManagedUserRepository> repository;
    private final String languageContextDataname;
    private final Locale defaultLocale;

    /**
     * Instances come only from the Lombok builder, since the constructor is private; any field not
     * set on the builder stays null.
     */
    @Builder
    private ManagedUserLocaleProvider(Provider<ManagedUserRepository> repository,
            String languageContextDataname,
            Locale defaultLocale) {

        this.repository = repository;
        this.languageContextDataname = languageContextDataname;
        this.defaultLocale = defaultLocale;
    }

    @Override
    public Locale userLocale(UserId userId) {
        // If findById finds nothing, the supplier from ManagedUserImpl.userNotFound gives the
        // alternative Optional. A missing language entry gives null from the map, which empties
        // the Optional, so a user with no language set gets defaultLocale.
        return repository.get().findById(userId)
                .or(ManagedUserImpl.userNotFound(userId, LOG))
                .map(User::getContextData)
                .map(contextData -> contextData.asKeyValueMap().get(languageContextDataname))
                .map(String::valueOf)
                .map(LanguageUtils::getLocale)
                .orElse(defaultLocale);
    }

    @Override
    public Locale defaultLocale() {
        return defaultLocale;
    }
}

/*
 * Builds the legacy Cronto login message for one user as a string of ampersand-separated segments,
 * plus a translated push title and subject. Each label is looked up in the string resources for
 * the current locale, with the user's context data, username and optional login ID as placeholder
 * values, and a fixed default is used when no translation is found.
 */
package com.taldezo.iam.core.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoMessageProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.application.configuration.cronto.CrontoLegacyLoginMessageProviderConfig;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Generates the legacy Cronto login message.
 */
@LogicForConfig(CrontoLegacyLoginMessageProviderConfig.class)
public final class CrontoLegacyLoginMessageProvider implements CrontoMessageProvider {

    private final PersistentUser user;
    private final FastDateFormat dateFormatter;
    private final StringResourceProvider stringResourceProvider;
    private final Optional<StringContextDataItemNameConfig> usernameAlias;
    private final CurrentLocale locale;

    @Inject
    public CrontoLegacyLoginMessageProvider(
            PersistentUser user, FastDateFormat dateFormatter,
            StringResourceProvider stringResourceProvider,
            Optional<StringContextDataItemNameConfig> usernameAlias,
            CurrentLocale locale) {

        this.user = user;
        this.dateFormatter = dateFormatter;
        this.stringResourceProvider = stringResourceProvider;
        this.usernameAlias = usernameAlias;
        this.locale = locale;
    }

    @Override
    public CrontoTransactionInformation generateCrontoMessage(Optional<String> pushLoginId) {
        Optional<String> lastLogin = getLatestLogin();
        StringBuilder buf = new StringBuilder(100);
        // The title is a bare segment with no value, while the later segments are label=value
        // pairs whose values alone are URL-encoded; with the defaults and a last login present the
        // result reads like "Title&Username=alice&Last login=..." and ends with "&Login ID=..."
        // only when a push login ID is given.
        buf.append(translate("cronto.login-title", "Title", pushLoginId)).append('&')
                .append(translate("cronto.login-username", "Username", pushLoginId)).append('=')
                .append(encode(determineUsernameForLoginMessage(user.getName())));
        if (lastLogin.isPresent()) {
            buf.append('&').append(translate("cronto.login-last", "Last login", pushLoginId)).append('=')
                    .append(encode(lastLogin.get()));
        }
        if (pushLoginId.isPresent()) {
            buf.append('&').append(translate("cronto.login-id", "Login ID", pushLoginId)).append('=')
                    .append(encode(pushLoginId.get()));
        }
        return CrontoTransactionInformation.simpleMessage(buf.toString());
    }

    @Override
    public CrontoPushInformation generateCrontoPushInformation(Optional<String> pushLoginId) {
        return new CrontoPushInformation(translate("cronto.push.login.title", "No title", pushLoginId),
                translate("cronto.push.login.subject", "No subject", pushLoginId));
    }

    private String translate(String key, String defaultValue, Optional<String> pushLoginId) {
        // The user's context data is copied into a new map, so the entries added below go into the
        // copy rather than the user's own map. Because "username" is put last, it replaces any
        // context-data entry with that key.
        Map<String, Object> translationValues = new HashMap<>(user.getContextData());
        pushLoginId.ifPresent(loginId -> translationValues.put("login-id", loginId));
        translationValues.put("username", user.getName());
        // A missing translation for the key yields the given default, so the message is still
        // complete when no resource exists for the locale.
        return stringResourceProvider.translateResourceKey(locale.get(), key, translationValues).orElse(defaultValue);
    }

    private static String encode(String unencoded) {
        return UrlUtils.urlEncodeUrlParameter(unencoded);
    }

    private Optional<String> getLatestLogin() {
        Date lastLoginDate = user.getLatestSuccessfulLogin();
        // A user with no recorded successful login gets no "Last login" segment at all, rather
        // than an empty value.
        if (lastLoginDate != null) {
            return Optional.of(dateFormatter.format(lastLoginDate));
        } else {
            return Optional.empty();
        }
    }

    private String determineUsernameForLoginMessage(String username) {
        // The alias resolves a context-data item name, reads that item for the user and casts it
        // to String. An unset alias, a missing item or a blank value all fall back to the account
        // name.
        return usernameAlias
                .map(StringContextDataItemNameConfig::getContextDataName)
                .map(user::getContextDataValue)
                .map(String.class::cast)
                .filter(StringUtils::isNotBlank)
                .orElse(username);
    }
}

/*
 * Turns the cronto message provider config into separate injectable values: the cronto handler,
 * the amount and currency keys, the message translation key, the push title and subject keys, and
 * a value encoder. Each value comes from an exposed provider method that reads the config, so the
 * config binding must be present. The providers are unscoped, so the builders run again on each
 * injection, and configure stays empty because Guice discovers the @Provides methods itself.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.transactionapproval.application.configuration.cronto.CrontoMessageProviderImplConfig;
import com.taldezo.iam.transactionapproval.domain.model.cronto.CrontoMessageProviderImpl;
import com.taldezo.iam.transactionapproval.domain.model.cronto.CrontoMessageProviderKeys;
import com.taldezo.iam.transactionapproval.domain.model.message.MessageTranslationKey;
import com.taldezo.iam.transactionapproval.domain.model.message.MessageValueEncoder;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoMessageProviderImplConfig.class)
public final class CrontoMessageProviderModule extends PrivateModule {

    @SuppressWarnings("unused")
    @Provides @Exposed
    CrontoHandler provideCrontoHandler(CrontoMessageProviderImplConfig config) {
        return config.getCrontoHandler();
    }

    @SuppressWarnings("unused")
    @Provides @Exposed
    CrontoMessageProviderKeys provideCrontoKeys(CrontoMessageProviderImplConfig config) {
        // Groups the amount label key and the amount and currency parameter names from the config
        // into one value, so a consumer receives all three together.
        return CrontoMessageProviderKeys.builder()
                .amountLabelKey(config.getAmountLabelKey())
                .amountParameterName(config.getAmountParameterName())
                .currencyParameterName(config.getCurrencyParameterName())
                .build();
    }

    @SuppressWarnings({"unused", "MethodMayBeStatic"})
    @Provides @Exposed
    MessageTranslationKey provideMessageTranslationKey(CrontoMessageProviderImplConfig config) {
        // Wraps the raw translation key from the config in its own type, so it is injected by that
        // type rather than as a plain string.
        return new MessageTranslationKey(config.getMessageTranslationKey());
    }

    @SuppressWarnings({"unused", "MethodMayBeStatic"})
    @Provides @Exposed
    CrontoMessageProviderImpl.PushTranslationKeys providePushMessageKeys(CrontoMessageProviderImplConfig config) {
        return CrontoMessageProviderImpl.PushTranslationKeys
                .builder()
                .pushTitleTranslationKey(config.getPushTitleResourceKey())
                .pushSubjectTranslationKey(config.getPushSubjectResourceKey())
                .build();
    }

    @SuppressWarnings("unused")
    @Provides @Exposed
    MessageValueEncoder provideMessageValueEncoder() {
        // The method reference compiles because MessageValueEncoder has a single abstract method
        // whose shape matches urlEncodeFormPost; every value passed to the encoder goes through
        // that UrlUtils method.
        return UrlUtils::urlEncodeFormPost;
    }

    @Override
    protected void configure() {
        // handled by method annotations
    }
}

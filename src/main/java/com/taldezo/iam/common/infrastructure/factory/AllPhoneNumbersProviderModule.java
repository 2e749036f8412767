/*
 * Reads the MtanHandler from the config and wraps it in a CommonMtanTokenRepository, which is the
 * only exposed binding; the handler binding stays private to this module.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.sms.AllPhoneNumbersProviderConfig;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Provides a {@link CommonMtanTokenRepository} backed by the configured {@link MtanHandler}.
 */
@ModuleForConfig(AllPhoneNumbersProviderConfig.class)
public final class AllPhoneNumbersProviderModule extends PrivateModule {

    @Provides
    MtanHandler provideMtanHandler(AllPhoneNumbersProviderConfig config) {
        // Unexposed, so other modules cannot inject this handler; inside the module it feeds the
        // repository provider below.
        return config.getMtanHandler();
    }

    @Provides
    @Exposed
    CommonMtanTokenRepository provideCommonMtanTokenRepository(MtanHandler mtanHandler) {
        // Unscoped, so each injection receives a new repository around the handler.
        return new CommonMtanTokenRepository(mtanHandler);
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}

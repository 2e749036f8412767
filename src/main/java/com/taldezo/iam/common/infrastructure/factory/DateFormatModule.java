package com.taldezo.iam.common.infrastructure.factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Singleton;

import java.text.DateFormat;

public final class DateFormatModule extends PrivateModule {

    /**
     * One shared instance of Jackson's default date format, created once for this injector.
     */
    @Provides @Singleton @Exposed DateFormat provide() {
        return new ObjectMapper().getDateFormat();
    }


    @Override protected void configure() {
        // Nothing to configure
    }
}

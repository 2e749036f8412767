package com.taldezo.iam.common.infrastructure.factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.text.DateFormat;

public final class DateFormatModule extends PrivateModule {

    /**
     * A copy of Jackson's default date format for each injection, because a DateFormat is not
     * thread-safe and Jackson hands out one shared instance.
     */
    @Provides @Exposed DateFormat provide() {
        return (DateFormat) new ObjectMapper().getDateFormat().clone();
    }


    @Override protected void configure() {
        // Nothing to configure
    }
}

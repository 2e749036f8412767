/*
 * Immutable value built through its builder and nested builders. Each file filter holds named
 * predefined filter strings, and each colour rule pairs a pattern with its colours. Lombok's
 * @Value makes all fields private and final, with getters only.
 */
package com.taldezo.iam.admin.application.service.settings;

import jakarta.annotation.Nullable;
import lombok.Builder;
import lombok.Value;

import java.util.List;

/**
 * Settings of the log viewer page: one filter per log file and the colour rules for log lines.
 */
@Value
@Builder
public class LogviewerSettings implements Settings {

    List<LogviewerFilter> filters;
    List<LogviewerColorRule> colors;
    String defaultConfigContextIdentifier;
    /**
     * The log file shown first; null when none is selected initially.
     */
    @Nullable
    String defaultApplication;

    /**
     * A log file, named by its translation key, with its predefined filters.
     */
    @Value
    @Builder
    public static class LogviewerFilter {
        String key;
        List<LogviewerPredefinedFilter> predefinedFilters;
    }

    @Value
    @Builder
    public static class LogviewerPredefinedFilter {
        /**
         * key identifies the predefined filter and filter holds its filter text.
         */
        String key;
        String filter;
    }

    /**
     * Lines matching the pattern get these colours.
     */
    @Value
    @Builder
    public static class LogviewerColorRule {
        String pattern;
        String foregroundColor;
        String backgroundColor;
        String metaForegroundColor;
    }
}

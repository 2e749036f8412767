/*
 * Reads one configured header from the current request and returns its value only when the whole
 * value matches the configured allow pattern. When the header is absent or the value does not
 * match, it returns null. The header name and pattern are taken from the config once, at
 * construction. The request is fetched again on every call.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.HttpRequestHeaderStringValueProviderConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.regex.Pattern;

@LogicForConfig(HttpRequestHeaderStringValueProviderConfig.class)
public final class HttpRequestHeaderStringValueProvider implements ValueProvider<String> {

    private static final ELogger LOG = ELoggerFactory.getLogger(HttpRequestHeaderStringValueProvider.class);

    /**
     * Resolved through the provider on each getValue call, so no request object is held between
     * calls.
     */
    private final Provider<Request> request;

    private final String headerName;

    private final Pattern allowedHeaderPattern;

    @Inject
    public HttpRequestHeaderStringValueProvider(
            HttpRequestHeaderStringValueProviderConfig config,
            Provider<Request> request
    ) {
        this.headerName = config.getHeaderName();
        this.allowedHeaderPattern = config.getAllowedHeaderValuePattern();
        this.request = request;
    }

    @Override
    public @Nullable String getValue() {

        return this.request.get()
                .extractHeaderValue(headerName)
                .filter(this::valueMatchesAllowPattern)
                .orElse(null);
    }

    private boolean valueMatchesAllowPattern(String headerValue) {

        // asMatchPredicate requires the entire value to match, not just a substring: with pattern
        // [a-z]+ the value "abc" passes but "abc1" is rejected.
        if (this.allowedHeaderPattern.asMatchPredicate().test(headerValue)) {
            return true;
        } else {
            // Only the pattern is logged, not the rejected header value.
            LOG.info(String.format(
                    "Value of request header was filtered out because it did not match the configured pattern of allowed values: %s",
                    this.allowedHeaderPattern.pattern()
            ));
            return false;
        }
    }
}

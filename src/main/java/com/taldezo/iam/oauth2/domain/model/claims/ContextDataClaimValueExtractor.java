/*
 * Reads one field from a persistent user's context data as a claim value and logs why a value is
 * dropped. The raw extract reports a missing value. The typed extract then keeps only instances of
 * the expected class. The not-blank variant additionally drops blank strings. Because
 * Optional.filter skips empty values, only the first stage that rejects a value writes a log line.
 */
package com.taldezo.iam.oauth2.domain.model.claims;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Extractor for a claim value.
 */
@RequiredArgsConstructor
public final class ContextDataClaimValueExtractor {
    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataClaimValueExtractor.class);

    @NonNull
    private final String contextDataField;
    @NonNull
    private final String claimName;

    public Optional<Object> extract(PersistentUser persistentUser) {
        // A field present with a null value is treated the same as a missing field.
        Optional<Object> contextDataValue = Optional.ofNullable(persistentUser.getContextData().get(contextDataField));
        if (contextDataValue.isEmpty()) {
            // Logs the field, the user name and the claim at info level, then still returns the
            // empty result.
            LOG.info(String.format("Missing %s context data value for user %s: Failed to add claim %s.",
                    quote(contextDataField),
                    quote(persistentUser.getName()),
                    quote(claimName)));
        }

        return contextDataValue;
    }

    public Optional<String> extractString(PersistentUser persistentUser) {
        return extract(persistentUser, String.class);
    }

    /**
     * Extracts a string from the persistent user according to {@link #contextDataField}. If the string is blank,
     * an empty optional is returned.
     *
     * @param persistentUser the persistent user from which the value shall be extracted
     * @return the string or an empty optional
     */
    public Optional<String> extractNotBlankString(PersistentUser persistentUser) {
        // For example, "  " yields empty with an info log. Non-string values were already dropped
        // with a warning by the typed extract.
        return extractString(persistentUser)
                .filter(loggingFilter(StringUtils::isNotBlank,
                        value -> LOG.info(String.format("Unable to extract claim %s." +
                                        " String value of context data field %s is blank",
                                quote(claimName), quote(contextDataField)))));
    }

    /**
     * For example, an Integer value with String expected logs a warning naming both simple type
     * names and returns empty.
     */
    public <T> Optional<T> extract(PersistentUser persistentUser, Class<T> expectedType) {
        return this.extract(persistentUser)
                .filter(loggingFilter(expectedType::isInstance,
                        value -> LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                                String.format("Unable to extract claim %s. Context data field" +
                                                " %s is not of type %s but of %s",
                                        quote(claimName),
                                        quote(contextDataField),
                                        quote(expectedType.getSimpleName()),
                                        quote(value.getClass().getSimpleName())))))
                .map(expectedType::cast);
    }

    /**
     * Wraps a predicate so that a rejected element triggers the given side effect while the filter
     * result stays unchanged.
     */
    private static <T> Predicate<T> loggingFilter(Predicate<T> predicate, Consumer<T> negativeAction) {
        return elem -> {
            boolean result = predicate.test(elem);
            if (!result) {
                negativeAction.accept(elem);
            }
            return result;
        };
    }

}

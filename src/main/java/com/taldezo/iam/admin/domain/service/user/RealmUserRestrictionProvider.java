package com.taldezo.iam.admin.domain.service.user;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a {@link Restriction} that limits users to those whose context data field matches the context data value
 * of the current administrator.
 * <p>
 * Cases:
 * <ul>
 * <li> admin context data is absent, or admin context data is blank: no restriction, admin sees all users</li>
 * <li> admin context data is not a string: exception</li>
 * <li> otherwise: restriction to users with the same context value as the admin</li>
 * </ul>
 */
@Builder
public final class RealmUserRestrictionProvider {

    /**
     * All four fields are Lombok NonNull, so building with any of them null throws
     * NullPointerException.
     */
    @NonNull
    private final UserSchema schema;
    @NonNull
    private final String userContextDataFieldName;
    @NonNull
    private final String adminContextDataFieldName;
    @NonNull
    private final CurrentAdministrator currentAdministrator;

    /**
     * Get a realm restriction that can be added to a user store query.
     * @return restriction or empty
     */
    public Optional<Restriction> getRestriction() {
        // Empty means no restriction. For example, admin value "sales" restricts users to those
        // whose custom string field equals "sales".
        return adminContextDataValue()
                .map(schema.customFields().string(userContextDataFieldName)::equal);
    }

    private Optional<String> adminContextDataValue() {
        // The type check runs before the blank filter. A non-string value always throws, while an
        // empty or whitespace-only string gives no restriction.
        return currentAdministrator
                .contextData(adminContextDataFieldName)
                .map(o -> stringContextDataValueOrThrow(o, () -> new FailureException(String.format(
                        "Context data field %s of admin %s is not of type string - check configuration",
                        LogUtil.quote(adminContextDataFieldName), LogUtil.quote(currentAdministrator.getName())))))
                .filter(StringUtils::isNotBlank);
    }

    /**
     * The exception is built by the supplier only when the value is not a String.
     */
    private static String stringContextDataValueOrThrow(final Object contextDataValue,
            final Supplier<? extends RuntimeException> exceptionSupplier) {
        if (contextDataValue instanceof String) {
            return (String) contextDataValue;
        } else {
            throw exceptionSupplier.get();
        }
    }

}

/*
 * Checks that a proposed new email can be taken by the current authenticated user, returning the
 * first failure. A blank value gives REQUIRED, an existing user whose identity matches gives
 * NOT_UNIQUE, and a value equal to the authentee's context data under currentEmailAttribute gives
 * INVALID_VALUE. Last, the store is queried for users whose current or new email custom field
 * equals the value ignoring case; any such user other than the authentee gives NOT_UNIQUE. All
 * four fields come from the builder or defaultEmailUniquenessValidator and must be set before
 * validate, since each is dereferenced or used in a query.
 */
package com.taldezo.iam.common.domain.service.email.validation;

import com.taldezo.iam.base.api.domain.model.store.query.Disjunction;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Builder
public class EmailUniquenessValidator implements Validator<String> {

    private UserStore userStore;
    private Authentee authentee;
    private String currentEmailAttribute;
    private String newEmailAttribute;

    @Override
    public ValidationResult validate(String newEmail) {
        if (StringUtils.isBlank(newEmail)) {
            return ValidationResult.invalid(ValidatorError.validatorError("email", GenericError.REQUIRED));
        }
        final Optional<PersistentUser> user = userStore.findByIdentity(newEmail);
        if (user.isPresent()) {
            return ValidationResult.invalid(ValidatorError.validatorError("email", GenericError.NOT_UNIQUE));
        }
        // String.equals is case-sensitive here, so a value differing from the stored address only
        // in case passes this check; the query below is case-insensitive but ignores the
        // authentee's own record.
        if (newEmail.equals(authentee.getContextDataContainer().get(currentEmailAttribute))) {
            return ValidationResult.invalid(ValidatorError.validatorError("email", GenericError.INVALID_VALUE));
        }

        // other users already holding this address in one of the email attributes
        final Disjunction<PersistentUser> query = userStore.find().whereAnyOf(getContextDataRestrictions(newEmail));
        // The query selects each matching user's identity and drops those equal to
        // authentee.getName(), so the user's own record does not count. For example, matches
        // [alice, bob] with authentee alice give a count of 1, which yields NOT_UNIQUE.
        final long count = query.select(userStore.schema().identity().selector()).list().stream()
                .filter(username -> !username.equals(authentee.getName()))
                .count();

        if (count != 0) {
            return ValidationResult.invalid(ValidatorError.validatorError("email", GenericError.NOT_UNIQUE));
        }
        return ValidationResult.valid();
    }

    /**
     * Builds one case-insensitive equality restriction per attribute, which whereAnyOf joins as
     * alternatives; if both attribute names are the same, the list holds two identical
     * restrictions.
     */
    private List<Restriction> getContextDataRestrictions(final String searchFilter) {
        final List<String> columnsToCheckForEmailAddress = Lists.newArrayList(currentEmailAttribute,
                                                                              newEmailAttribute);
        final List<Restriction> restrictions = new ArrayList<>();
        for (final String column : columnsToCheckForEmailAddress) {
            final StringField<PersistentUser> customField =
                    userStore.schema().customFields().string(column);
            final Restriction restriction = customField.equalIgnoreCase(searchFilter);
            restrictions.add(restriction);
        }
        return restrictions;
    }

    public static Validator<String> defaultEmailUniquenessValidator(final UserStore userStore,
            final String currentEmailAttribute,
            final String newEmailAttribute,
            final Authentee authentee) {
        return EmailUniquenessValidator.builder()
                .userStore(userStore)
                .currentEmailAttribute(currentEmailAttribute)
                .newEmailAttribute(newEmailAttribute)
                .authentee(authentee)
                .build();
    }
}

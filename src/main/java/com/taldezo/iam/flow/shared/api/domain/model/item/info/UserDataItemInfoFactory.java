/*
 * Builds UserDataItemInfo instances for each basic item type, fixing the type tag and filling the
 * fields that type does not use with empty values. Every typed method wraps the type and the
 * required flag with Optional.of. Because of this, only the default method and
 * restoreUserDataItemInfo can produce an info whose type or required flag is empty.
 */
package com.taldezo.iam.flow.shared.api.domain.model.item.info;

import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.BOOLEAN;
import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.DATE;
import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.DATE_AND_TIME;
import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.ENUM;
import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.LOGIN_NAME;
import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.PASSWORD;
import static com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemBasicType.STRING;

import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.api.domain.model.password.Password;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Factory of {@link UserDataItemInfo}.
 */
public final class UserDataItemInfoFactory {

    /**
     * Private so that the class is used only through its static methods.
     */
    private UserDataItemInfoFactory() {
    }

    /**
     * Fallback used by EditableItemDefinition.getItemInfo. Only the name is set, every Optional is
     * empty and both lists are empty, so the type and the required flag stay unknown rather than
     * defaulted.
     */
    public static <T> UserDataItemInfo<T> createDefaultUserDataInformation(final String fieldName) {
        return new UserDataItemInfo<>(fieldName, Optional.empty(), Optional.empty(), Optional.empty(),
                Collections.emptyList(), Collections.emptyList(), Optional.empty());
    }

    /**
     * The type is fixed to BOOLEAN, and boolean items carry neither allowed values nor an input
     * purpose.
     */
    public static UserDataItemInfo<Boolean> createBooleanUserDataItemInfo(
            final String fieldName,
            final Optional<Boolean> currentValue,
            final boolean required,
            final List<ValidationInfo> validationInfos) {
        return new UserDataItemInfo<>(fieldName, Optional.of(BOOLEAN),
                currentValue, Optional.of(required), validationInfos, Collections.emptyList(), Optional.empty());
    }

    /**
     * Accepts any UserDataItemType, so a string value can be tagged as LOGIN_NAME or another type.
     * Because the type goes through Optional.of, passing null throws NullPointerException.
     */
    public static UserDataItemInfo<String> createStringUserDataItemInfo(
            final String fieldName,
            final UserDataItemType type,
            final Optional<String> currentValue,
            final boolean required,
            final List<ValidationInfo> validationInfos,
            final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(fieldName, Optional.of(type), currentValue, Optional.of(required),
                validationInfos, Collections.emptyList(), inputPurpose);
    }

    /**
     * Same as the overload above, with the type fixed to STRING.
     */
    public static UserDataItemInfo<String> createStringUserDataItemInfo(
            final String fieldName,
            final Optional<String> currentValue,
            final boolean required,
            final List<ValidationInfo> validationInfos,
            final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(fieldName, Optional.of(STRING), currentValue, Optional.of(required),
                validationInfos, Collections.emptyList(), inputPurpose);
    }

    /**
     * Delegates to the typed string overload with LOGIN_NAME, so a login name info differs from a
     * plain string info only in its type tag.
     */
    public static UserDataItemInfo<String> createLoginUserDataItemInfo(
            final String fieldName,
            final Optional<String> currentValue,
            final boolean required,
            final List<ValidationInfo> validationInfos,
            final Optional<String> inputPurpose) {
        return createStringUserDataItemInfo(fieldName, LOGIN_NAME, currentValue, required, validationInfos, inputPurpose);
    }

    /**
     * The current value is a java.util.Date that carries a time of day. The date-only variant
     * below uses LocalDate instead.
     */
    public static UserDataItemInfo<Date> createDateAndTimeUserDataItemInfo(
            final String fieldName,
            final Optional<Date> currentValue,
            final boolean required,
            final List<ValidationInfo> validationInfos,
            final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(fieldName, Optional.of(DATE_AND_TIME), currentValue, Optional.of(required),
                validationInfos, Collections.emptyList(), inputPurpose);
    }

    public static UserDataItemInfo<LocalDate> createDateUserDataItemInfo(
            final String fieldName,
            final Optional<LocalDate> currentValue,
            final boolean required,
            final List<ValidationInfo> validationInfos,
            final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(fieldName, Optional.of(DATE), currentValue, Optional.of(required),
                validationInfos, Collections.emptyList(), inputPurpose);
    }

    /**
     * Takes no current value and always stores an empty one, so a password info never carries a
     * password value. PASSWORD is also the one basic type whose isSensitive returns true.
     */
    public static UserDataItemInfo<Password> createPasswordUserDataItemInfo(final String fieldName, final boolean required,
            final List<ValidationInfo> validationInfos, final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(fieldName, Optional.of(PASSWORD), Optional.empty(), Optional.of(required),
                validationInfos, Collections.emptyList(), inputPurpose);
    }

    /**
     * Enum items get no validation infos and rely on allowedValues instead, where an empty list
     * means any value is accepted. For example, with allowedValues ["a", "b"] a current value of
     * "a" is one of the permitted choices.
     */
    public static UserDataItemInfo<String> createEnumDataItemInfo(
            final String fieldName,
            final Optional<String> currentValue,
            final boolean required,
            final List<String> allowedValues,
            final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(fieldName, Optional.of(ENUM), currentValue, Optional.of(required),
                Collections.emptyList(), allowedValues, inputPurpose);
    }


    /**
     * Passes all seven fields through unchanged, with nothing wrapped or defaulted. The caller
     * therefore controls every Optional, including leaving the type or the required flag empty,
     * for example when rebuilding an info from stored parts.
     */
    @SuppressWarnings("java:S107")
    public static <T> UserDataItemInfo<T> restoreUserDataItemInfo(
            final String name,
            final Optional<UserDataItemType> type,
            final Optional<T> currentValue,
            final Optional<Boolean> required,
            final List<ValidationInfo> validationInfos,
            final List<String> allowedValues,
            final Optional<String> inputPurpose) {
        return new UserDataItemInfo<>(name, type, currentValue, required, validationInfos, allowedValues, inputPurpose);
    }
}

/*
 * Holds what is known about one user data item: its name, optional type, current value, required
 * flag, validation hints, allowed values and input purpose. The constructor is package-private, so
 * code elsewhere builds instances through UserDataItemInfoFactory. Lombok generates the getters,
 * equals, hashCode and toString over all seven fields.
 */
package com.taldezo.iam.flow.shared.api.domain.model.item.info;

import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.List;
import java.util.Optional;

/**
 * Implementations must be immutable
 *
 * @param <T>
 *         type of the value
 */
@EqualsAndHashCode
@ToString
public final class UserDataItemInfo<T> {

    /**
     * The only field not wrapped in an Optional or a list.
     */
    @Getter
    private final String name;

    @Getter
    private final Optional<UserDataItemType> type;

    @Getter
    private final Optional<T> currentValue;

    /**
     * Optional so that a default info can leave the flag unknown rather than false.
     */
    @Getter
    private final Optional<Boolean> required;

    @Getter
    private final List<ValidationInfo> validationInfos;

    /**
     * When this value is empty, there are no limits.
     * Otherwise, the value set must be one of these values.
     */
    @Getter
    private final List<String> allowedValues;

    @Getter
    private final Optional<String> inputPurpose;


    /**
     * Stores every argument as given and does not copy the lists, so the object stays unchanged
     * only if callers never modify the lists they pass in.
     */
    @SuppressFBWarnings(justification = "generated code")
    UserDataItemInfo(final String name, final Optional<UserDataItemType> type, final Optional<T> currentValue,
            final Optional<Boolean> required, final List<ValidationInfo> validationInfos, final List<String> allowedValues,
            final Optional<String> inputPurpose) {
        this.name = name;
        this.type = type;
        this.currentValue = currentValue;
        this.required = required;
        this.validationInfos = validationInfos;
        this.allowedValues = allowedValues;
        this.inputPurpose = inputPurpose;
    }
}

/*
 * Defines the editable item for an mTAN phone number and offers helpers to normalize and mask such
 * numbers. Input is first checked by a non-strict phone validator limited to the configured
 * maximum input length. It is then normalized with the configured default country code. When the
 * persisted-user handler allows token access, the result is compared with the normalized numbers
 * of the user's existing mTAN tokens to reject duplicates, and finally the post-normalization
 * validators run. Settings, user, repository and access handler are injected as providers and
 * fetched on each use.
 */
package com.taldezo.iam.flow.shared.domain.model.item.mtan;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.RegexValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.model.user.PersistedUserInformationAccessHandler;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.validation.ValidationResultFieldNameHelper;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.flow.shared.api.domain.model.item.EditableItemDefinition;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfoFactory;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

@LogicForConfig(MtanNumberItemDefinitionConfig.class)
public final class MtanNumberItemDefinition implements EditableItemDefinition<String> {

    /**
     * Requires a leading 0 or + followed by at least one digit, whitespace, parenthesis,
     * underscore, slash or hyphen, so "+41 (79) 555" matches and a lone "0" does not. Only
     * getItemInfo uses it; validate relies on the phone validator instead.
     */
    public static final Pattern MTAN_NUMBER_ITEM_PATTERN = Pattern.compile("[0+][0-9\\s()_/-]+");

    private final Provider<MtanNumberItemDefinitionSettings> settings;

    private final Provider<PrincipalInfo> user;

    private final Provider<CommonMtanTokenRepository> repository;

    private final Provider<PersistedUserInformationAccessHandler> persistedUserInformationAccessHandler;

    @Inject
    public MtanNumberItemDefinition(Provider<MtanNumberItemDefinitionSettings> settings,
                                    Provider<PrincipalInfo> user,
                                    Provider<CommonMtanTokenRepository> repository,
                                    Provider<PersistedUserInformationAccessHandler> persistedUserInformationAccessHandler) {
        this.settings = settings;
        this.user = user;
        this.repository = repository;
        this.persistedUserInformationAccessHandler = persistedUserInformationAccessHandler;
    }

    @Override
    public ValidationResult validate(Optional<String> input) {
        if (input.isEmpty()) {
            return settings.get().isRequired() ? invalid(GenericError.REQUIRED) : ValidationResult.valid();
        }
        // A fresh validator is built per call, so it reflects the maximum input length of the
        // settings current at that moment; its errors get the settings key as field name.
        ValidationResult result = validator().validate(input.get());
        if (!result.isValid()) {
            return ValidationResultFieldNameHelper.setFieldName(result, settings.get().getKey());
        }

        // Normalization happens only after validation passed, so the duplicate check and the later
        // validators compare canonical forms rather than the user's formatting.
        var normalized = normalizeValidatedInput(input.get());
        // When the handler disallows reading tokens from persistence the duplicate check is
        // skipped, and the short-circuit also keeps the user and repository from being touched.
        if (this.persistedUserInformationAccessHandler.get().mayAccessTokensFromPersistency() &&
                alreadyExists(normalized)) {
            return invalid(GenericError.NOT_UNIQUE);
        }
        return validateNormalizedValue(normalized);
    }

    /**
     * Non-strict mode with the configured maximum input length; all other options keep the builder
     * defaults.
     */
    private DefaultPhoneNumberValidator validator() {
        return DefaultPhoneNumberValidator.defaultValidatorBuilder()
                .strictMode(false)
                .maxLength(Optional.of(settings.get().getMaxInputLength()))
                .build();
    }

    private ValidationResult invalid(ValidationResultType errorCode) {
        return ValidationResult.invalid(
                ValidatorError.validatorError(settings.get().getKey(), errorCode));
    }

    /**
     * Runs the validators configured for normalized numbers; a failing result gets the settings
     * key as field name, a passing one is returned unchanged.
     */
    private ValidationResult validateNormalizedValue(String normalizedValue) {
        ValidationResult validationResult = ValidationResult.valid();
        settings.get().getValidatorsOnNormalized().forEach(validator -> {
            ValidationResult itemValidationResult = validator.validate(normalizedValue);
            validationResult.mergeWith(itemValidationResult);
        });
        return validationResult.isValid() ? validationResult
                : ValidationResultFieldNameHelper.setFieldName(
                validationResult, settings.get().getKey());
    }

    /**
     * Called only on input that already passed the phone validator, so a ParseException is
     * unexpected and becomes a FailureException rather than a validation error.
     */
    private String normalizeValidatedInput(String validatedInput) {
        try {
            return PhoneUtils.normalizePhoneNumber(validatedInput,
                    this.settings.get().getDefaultCountryCode().getCode());
        } catch (ParseException e) {
            // the normalization is expected to work since validation succeeded
            throw new FailureException(e);
        }
    }

    /**
     * Runs the full validate again, including the duplicate check when token access is allowed, so
     * callers must pass input expected to be valid; any failure throws FailureException, otherwise
     * the normalized number is wrapped as a PhoneNumber.
     */
    public PhoneNumber getNormalizedPhoneNumber(String validatedInput) {
        var validationResult = this.validate(Optional.of(validatedInput));
        if (!validationResult.isValid()) {
            throw new FailureException("Expected validated input");
        }
        return PhoneNumber.phoneNumber(normalizeValidatedInput(validatedInput));
    }

    /**
     * Tries to normalize the given number, returns the given number if {@code PhoneUtils::normalizePhoneNumber}
     * throws a {@code ParseException}
     */
    public String tryNormalizingNumber(String mobilePhoneNumber) {
        // Unlike normalizeValidatedInput this never throws for unparsable input, which lets
        // alreadyExists compare such stored numbers in their raw form.
        try {
            return PhoneUtils.normalizePhoneNumber(mobilePhoneNumber,
                    this.settings.get().getDefaultCountryCode().getCode());
        } catch (ParseException e) {
            return mobilePhoneNumber;
        }
    }

    /**
     * Delegates to PhoneUtils with the configured count of visible digits; the argument is
     * expected to be already normalized.
     */
    public String maskNumber(String normalizedPhoneNumber) {
        return PhoneUtils.maskPhoneNumber(normalizedPhoneNumber, settings.get().getVisibleDigits());
    }

    private boolean alreadyExists(String normalizedPhoneNumber) {
        // Without a known identity there is no token owner to look up, so the number counts as
        // new.
        Optional<UserIdentity> optionalUserIdentity = user.get().getKnownIdentity();
        if (optionalUserIdentity.isEmpty()) {
            return false;
        }
        // Each stored token number is normalized the same way as the input before comparing, so
        // differently formatted entries of one number still match; the first match ends the
        // search.
        return getMtanItems(optionalUserIdentity.orElseThrow().id())
                .stream()
                .map(t -> tryNormalizingNumber(t.getMobilePhoneNumber()))
                .anyMatch(number -> number.equals(normalizedPhoneNumber));
    }

    private List<MtanItem> getMtanItems(UserId userId) {
        // A user for whom the repository finds no token entity is treated as having none, so the
        // duplicate check yields false instead of failing.
        try {
            return repository.get().getMtanTokens(userId);
        } catch (EntityNotFoundException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public String getFieldName() {
        return settings.get().getKey();
    }

    @Override
    public UserDataItemInfo<String> getItemInfo(Optional<String> currentValue) {
        // Client info advertises only the regex pattern, not the phone validator's length limit or
        // the post-normalization validators.
        List<ValidationInfo> validationInfos = List.of(RegexValidationInfo.create(MTAN_NUMBER_ITEM_PATTERN));
        return UserDataItemInfoFactory.createStringUserDataItemInfo(
                settings.get().getKey(), currentValue,
                settings.get().isRequired(),
                validationInfos,
                settings.get().getInputPurpose());
    }
}

/*
 * Accepts a String only when the configured regex matches all of it, and exposes that pattern as
 * validation info.
 */
package com.taldezo.iam.common.domain.model.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.RegexValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.application.configuration.validation.RegexStringValidatorConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Validates a {@link String} based on a regex pattern. The pattern has to match the complete string.
 * <p>
 * Requires {@link RegexStringValidatorConfig}.
 */
@LogicForConfig(RegexStringValidatorConfig.class)
public final class RegexStringValidator implements Validator<String> {

  private final RegexStringValidatorConfig config;

  @Inject
  public RegexStringValidator(RegexStringValidatorConfig config) {
    this.config = config;
  }

  @Override
  public ValidationResult validate(String input) {
    // Null is rejected with a NullPointerException rather than as a REQUIRED result as in the date
    // validators.
    Objects.requireNonNull(input);
    Pattern pattern = config.getValidationPattern();
    // matches() needs the whole input: pattern [a-z]+ accepts abc but rejects abc1, which find()
    // would accept.
    if (pattern.matcher(input).matches()) {
      return ValidationResult.valid();
    } else {
      // Any mismatch, including an empty string the pattern cannot match, is reported as
      // WRONG_FORMAT.
      return ValidationResult.invalid(ValidatorError.validatorError(GenericError.WRONG_FORMAT));
    }
  }

  /**
   * Reports the pattern read from the config at call time.
   */
  public List<ValidationInfo> getInfo() {
    RegexValidationInfo info = RegexValidationInfo.create(config.getValidationPattern());
    return List.of(info);
  }

}

package com.taldezo.iam.login.application.service.mtan;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokens;
import com.taldezo.iam.login.application.configuration.mtan.PhoneNumberChangeSettings;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;

import org.apache.commons.lang3.Strings;

/**
 * Checks stop at the first failure, so at most one error is ever returned, always in a fixed
 * order: format, normalization, regex, existence, uniqueness.
 */
@Builder
public class MtanNumberChangeValidator implements Validator<MtanSelfManagementService.MtanNumberChange> {
   private static final ELogger LOG = ELoggerFactory.getLogger(MtanNumberChangeValidator.class);

   private Validator<String> phoneNumberValidator;
   private PhoneNumberService phoneNumberService;
   private MtanTokens mtanTokens;
   /**
    * When no settings are present, the regex check is skipped entirely.
    */
   private Optional<PhoneNumberChangeSettings> phoneNumberChangeSettings;

   /**
    * Creates a validator which checks if a new mTAN phone number is valid.
    * <p>
    * The validation performed are:
    * <ul>
    *     <li>
    *         The new phone number is a valid mobile phone number using the passed {@code phoneNumberValidator}.
    *     </li>
    *     <li>
    *         The normalized new phone number matches the configured phone number validation regular expression, if
    *         any.
    *     </li>
    *     <li>
    *         The mTAN ID exists.
    *     </li>
    *     <li>
    *         The new number has no conflict with any other phone number of a mTAN token of the user.
    *     </li>
    * </ul>
    */
   @Inject
   public MtanNumberChangeValidator(Validator<String> phoneNumberValidator, PhoneNumberService phoneNumberService,
                                    MtanTokens mtanTokens, Optional<PhoneNumberChangeSettings> phoneNumberChangeSettings) {
      this.phoneNumberValidator = phoneNumberValidator;
      this.phoneNumberService = phoneNumberService;
      this.mtanTokens = mtanTokens;
      this.phoneNumberChangeSettings = phoneNumberChangeSettings;
   }

   @Override
   public ValidationResult validate(MtanSelfManagementService.MtanNumberChange numberChange) {
      // The format check runs on the raw input, before normalization. Only its first error is
      // kept, re-keyed to the "newPhoneNumber" parameter.
      ValidationResult result = phoneNumberValidator.validate(numberChange.newPhoneNumber());
      if (!result.isValid()) {
         // Wrap the first phone-number-validation error in a new error that carries the correct parameter name.
         ValidatorError phoneNumberError = result.getErrors().getFirst();
         return ValidationResult.invalid(ValidatorError.validatorErrorBuilder("newPhoneNumber", phoneNumberError.getType())
               .parameters(phoneNumberError.getParameters()));
      }

      String newPhoneNumber;
      try {
         newPhoneNumber = normalizePhoneNumber(numberChange.newPhoneNumber());
      } catch (ViolationException e) {
         // The normalization can fail even if the phone number validator accepted the number.
         return wrongFormatError();
      }

      // The regex is applied to the normalized number, not the raw input. It uses matches(), so it
      // must match the whole string.
      if (phoneNumberChangeSettings.isPresent()) {
         Optional<Pattern> validationRegex = phoneNumberChangeSettings.get().getPhoneNumberValidationRegex();
         if (validationRegex.isPresent()) {
            if (!validationRegex.get().matcher(newPhoneNumber).matches()) {
               LOG.debug("The normalized phone number does not match the configured phone number validation regex.");
               return wrongFormatError();
            }
         }
      }

      // This runs before the conflict check, so an unknown mTAN ID yields NOT_FOUND, with no
      // parameter name, even if the number also conflicts.
      Optional<MtanItem> item = mtanTokens.findMtanToken(numberChange.userId(), numberChange.mtanId());
      if (item.isEmpty()) {
         LOG.debug(String.format("No mTAN item with ID '%s' found", numberChange.mtanId()));
         return ValidationResult.invalid(ValidatorError.validatorError(GenericError.NOT_FOUND));
      }

      // Every token of the user is compared. The token identified by mtanId is not excluded from
      // the comparison.
      boolean conflictsWithExistingNumber = mtanTokens.getMtanTokens(numberChange.userId()).stream()
            .anyMatch(token -> matchesNumberOf(newPhoneNumber, token));
      if (conflictsWithExistingNumber) {
         LOG.debug("A conflict with a phone number of an existing mTAN token was found");
         return ValidationResult.invalid(ValidatorError.validatorError("newPhoneNumber", GenericError.NOT_UNIQUE));
      }

      return ValidationResult.valid();
   }

   private ValidationResult wrongFormatError() {
      return ValidationResult.invalid(ValidatorError.validatorError("newPhoneNumber", GenericError.WRONG_FORMAT));
   }

   /**
    * Both numbers are normalized before an exact, case-sensitive comparison. A ViolationException
    * from normalizing a stored number is not caught here, so it propagates out of validate.
    */
   private boolean matchesNumberOf(String newNumber, MtanItem item) {
      String existingNumber = normalizePhoneNumber(item.getMobilePhoneNumber());
      return Strings.CS.equals(existingNumber, normalizePhoneNumber(newNumber));
   }

   private String normalizePhoneNumber(String phoneNumber) {
      return phoneNumberService.normalizePhoneNumber(phoneNumber);
   }
}

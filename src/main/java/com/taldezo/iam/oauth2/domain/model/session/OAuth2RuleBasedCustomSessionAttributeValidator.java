/*
 * Checks batches of custom session attribute additions and deletions against rules keyed by
 * attribute name, and collects every error into one result instead of stopping at the first. Each
 * method works on a copy of the existing attributes and updates that copy as items pass, so
 * earlier items in a batch affect the checks on later ones. Each item's checks run in a fixed
 * order, and the first failure skips the rest, so an item adds at most one error.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.log.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OAuth2RuleBasedCustomSessionAttributeValidator
    implements OAuth2CustomSessionAttributeValidator {

  /**
   * Rules keyed by attribute name; a name without a rule is not accepted.
   */
  private final Map<String, OAuth2CustomSessionAttributeValidatorRule> rules;

  private OAuth2RuleBasedCustomSessionAttributeValidator(
      Map<String, OAuth2CustomSessionAttributeValidatorRule> rules) {
    // Keeps the given map itself, so later changes to that map change what the validator accepts.
    this.rules = rules;
  }

  public static OAuth2CustomSessionAttributeValidator sessionAttributeValidatorWithRules(
      Map<String, OAuth2CustomSessionAttributeValidatorRule> rules) {
    return new OAuth2RuleBasedCustomSessionAttributeValidator(rules);
  }

  @Override
  public ValidationResult validateAddAttribute(
      Set<OAuth2CustomSessionAttribute> newAttributes,
      Set<OAuth2CustomSessionAttribute> existingAttributes) {
    List<ValidatorError> validatorErrors = new ArrayList<>();
    // The copy grows with each accepted attribute, so two new entries both named a conflict: with
    // no existing attributes, the first is accepted and the second gets CONFLICT.
    Set<OAuth2CustomSessionAttribute> currentAttributes = new HashSet<>(existingAttributes);

    for (var newAttribute : newAttributes) {
      var nameValidationResult = validateName(newAttribute.getName());

      if (nameValidationResult.isNotValid()) {
        validatorErrors.addAll(nameValidationResult.getErrors());
        continue;
      }
      // Runs only after validateName found a rule, so the FailureException inside validateValue is
      // not reached from here.
      var valueValidationResult = validateValue(newAttribute);
      if (valueValidationResult.isNotValid()) {
        validatorErrors.addAll(valueValidationResult.getErrors());
        continue;
      }
      // Compares names only, so a new attribute with an existing name conflicts even when its
      // value differs.
      var uniqueNamesValidationResult =
          validateUniqueNames(newAttribute.getName(), currentAttributes);
      if (uniqueNamesValidationResult.isNotValid()) {
        validatorErrors.addAll(uniqueNamesValidationResult.getErrors());
        continue;
      }
      currentAttributes.add(newAttribute);
    }
    if (!validatorErrors.isEmpty()) {
      return ValidationResult.invalid(validatorErrors);
    }
    return ValidationResult.valid();
  }

  @Override
  public ValidationResult validateDeleteAttribute(
      Set<String> attributeNames, Set<OAuth2CustomSessionAttribute> existingAttributes) {
    Set<OAuth2CustomSessionAttribute> currentAttributes = new HashSet<>(existingAttributes);
    List<ValidatorError> validatorErrors = new ArrayList<>();

    for (String attributeName : attributeNames) {
      // Existence is checked first, so an absent name gets NOT_FOUND even when it has no rule,
      // while a present attribute without a rule gets UNEXPECTED.
      var attributeExistsValidationResult =
          validateAttributeExists(attributeName, currentAttributes);
      if (attributeExistsValidationResult.isNotValid()) {
        validatorErrors.addAll(attributeExistsValidationResult.getErrors());
        continue;
      }

      var nameValidationResult = validateName(attributeName);
      if (nameValidationResult.isNotValid()) {
        validatorErrors.addAll(nameValidationResult.getErrors());
        continue;
      }

      // Runs after validateName succeeded, so the rule exists and the FailureException branch is
      // not hit from here.
      var updatableValidationResult = validateUpdatable(attributeName);
      if (updatableValidationResult.isNotValid()) {
        validatorErrors.addAll(updatableValidationResult.getErrors());
        continue;
      }
      // Drops the accepted name from the working copy so the following checks see the set as it
      // would be after this deletion.
      currentAttributes.removeIf(a -> a.getName().equals(attributeName));
    }
    if (!validatorErrors.isEmpty()) {
      return ValidationResult.invalid(validatorErrors);
    }
    return ValidationResult.valid();
  }

  private ValidationResult validateName(String attributeName) {
    var rule = rules.get(attributeName);
    if (rule == null) {
      // The error is keyed by the attribute name with UNEXPECTED, which marks a name the rules do
      // not know.
      return ValidationResult.singleError(attributeName, GenericError.UNEXPECTED);
    }
    return ValidationResult.valid();
  }

  private ValidationResult validateValue(OAuth2CustomSessionAttribute newAttribute) {
    var rule = rules.get(newAttribute.getName());
    if (rule == null) {
      throw new FailureException(
          String.format(
              "Unknown OAuth 2.0 session attribute with name %s",
              LogUtil.quote(newAttribute.getName())));
    }

    // A value is valid when it matches the given pattern
    var matcher = rule.getPattern().matcher(newAttribute.getValue());
    // matches() requires the whole value to fit the pattern, not just part of it; for example,
    // pattern [0-9]+ accepts 42 but rejects 42a.
    if (!matcher.matches()) {
      return ValidationResult.singleError(newAttribute.getName(), GenericError.WRONG_FORMAT);
    }

    return ValidationResult.valid();
  }

  private ValidationResult validateUniqueNames(
      String attributeName, Set<OAuth2CustomSessionAttribute> attributes) {
    var conflictingAttribute =
        attributes.stream().filter(item -> item.getName().equals(attributeName)).findAny();
    if (conflictingAttribute.isPresent()) {
      return ValidationResult.singleError(attributeName, GenericError.CONFLICT);
    }
    return ValidationResult.valid();
  }

  private ValidationResult validateAttributeExists(
      String attributeName, Set<OAuth2CustomSessionAttribute> attributes) {
    var existingAttribute =
        attributes.stream().filter(item -> item.getName().equals(attributeName)).findAny();
    if (existingAttribute.isEmpty()) {
      return ValidationResult.singleError(attributeName, GenericError.NOT_FOUND);
    }
    return ValidationResult.valid();
  }

  private ValidationResult validateUpdatable(String attributeName) {
    var rule = rules.get(attributeName);
    if (rule == null) {
      throw new FailureException(
          String.format(
              "Unknown OAuth 2.0 session attribute with name %s", LogUtil.quote(attributeName)));
    }
    // An attribute whose rule is not updatable cannot be deleted and gets READ_ONLY.
    if (!rule.isUpdatable()) {
      return ValidationResult.singleError(attributeName, GenericError.READ_ONLY);
    }
    return ValidationResult.valid();
  }
}

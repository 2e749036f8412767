/*
 * Lets a flow edit the email item: a change is validated against the optional email item
 * definition and stored as an EmailChangeDescription flow attribute, which later reads prefer over
 * the definition's initial value. handleItemChange records either a new address or a removal.
 * validateAllData checks the current address and seeds the attribute with the initial address when
 * nothing has been recorded yet. getItemInfos reports the current address. Without an email
 * definition the service handles no key, reports validateAllData as valid and returns no item
 * infos.
 */
package com.taldezo.iam.flow.shared.domain.service.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.domain.model.item.email.EmailItemDefinition;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailChangeDescription;
import com.taldezo.iam.flow.shared.domain.service.user.EditableStringItemChangeService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.Builder;

/** This class implements the EditableStringItemChangeService interface for the email item. */
@Builder
public final class EmailChangeServiceImpl implements EditableStringItemChangeService {

  /**
   * Empty when the flow has no email item; every method then falls back to a neutral result.
   */
  private final Optional<EmailItemDefinition> emailItemDefinition;
  /**
   * The email change is kept in this flow attribute store, so state recorded by handleItemChange
   * is what validateAllData and getItemInfos read later.
   */
  private final Provider<FlowAttributeRepository> attributes;

  @Inject
  public EmailChangeServiceImpl(
      Optional<EmailItemDefinition> emailItemDefinition,
      Provider<FlowAttributeRepository> attributes) {
    this.emailItemDefinition = emailItemDefinition;
    this.attributes = attributes;
  }

  @Override
  public boolean canHandle(String key) {
    // Only a key equal to the definition's field name is accepted; with no definition the answer
    // is false.
    return emailItemDefinition.map(item -> item.getFieldName().equals(key)).orElse(false);
  }

  @Override
  public ValidationResult handleItemChange(String key, Optional<Object> value) {
    if (!canHandle(key) || emailItemDefinition.isEmpty()) {
      throw new FailureException(
          "Should not be here because service cannot handle key " + LogUtil.quote(key));
    }

    // The definition's own rules run first on the string form, so an empty value is accepted or
    // rejected by them before any removal is recorded.
    ValidationResult validationResult = emailItemDefinition.get().validate(value.map(Object::toString));

    if (!validationResult.isValid()) {
      return validationResult;
    }

    // An empty value that passed validation is stored as a removal, not treated as "no change".
    if (value.isEmpty()) {
      attributes.get().putOrMergeAttribute(EmailChangeDescription.remove());
      return ValidationResult.valid();
    }

    // Parsing can still fail after the definition accepted the text; that case is reported as
    // WRONG_FORMAT through the definition.
    Optional<EmailAddress> validAddress = EmailAddress.emailAddress(value.get().toString());

    if (validAddress.isEmpty()) {
      return emailItemDefinition.get().failedValidation(GenericError.WRONG_FORMAT);
    }

    attributes.get().putOrMergeAttribute(EmailChangeDescription.of(validAddress.get()));

    return ValidationResult.valid();
  }

  @Override
  public ValidationResult validateAllData() {
    if (emailItemDefinition.isEmpty()) {
      return ValidationResult.valid();
    }

    Optional<String> currentEmailAddress = currentEmailAddress();
    ValidationResult validationResult = emailItemDefinition.get().validate(currentEmailAddress);

    // The initial address is copied into the attribute only when validation passes; a failed
    // validation leaves the attribute untouched.
    if (validationResult.isValid()) {
      saveInitialEmailAddressToChangeIfEmpty();
    }

    return validationResult;
  }

  private void saveInitialEmailAddressToChangeIfEmpty() {
    Optional<EmailAddress> initialEmailAddress =
        initialEmailAddress().flatMap(EmailAddress::emailAddress);
    // Never overwrites an already recorded change, including a removal; an initial value that does
    // not parse as an address is skipped.
    if (emailChange().isEmpty() && initialEmailAddress.isPresent()) {
      attributes.get().putOrMergeAttribute(EmailChangeDescription.of(initialEmailAddress.get()));
    }
  }

  @Override
  public List<UserDataItemInfo<String>> getItemInfos() {

    return emailItemDefinition
        .map(definition -> definition.getItemInfo(currentEmailAddress()))
        .map(List::of)
        .orElseGet(List::of);
  }

  /**
   * A recorded change takes precedence even when it carries no address, in which case the result
   * is empty instead of falling back to the initial value.
   */
  private Optional<String> currentEmailAddress() {
    if (emailChange().isPresent()) {
      return changedEmailAddress();
    }

    return initialEmailAddress();
  }

  private Optional<String> changedEmailAddress() {
    return emailChange().flatMap(EmailChangeDescription::getEmailAddress).map(EmailAddress::value);
  }

  private Optional<String> initialEmailAddress() {
    return emailItemDefinition.flatMap(EmailItemDefinition::initialValue);
  }

  private Optional<EmailChangeDescription> emailChange() {
    return attributes.get().tryGetAttribute(EmailChangeDescription.class);
  }
}

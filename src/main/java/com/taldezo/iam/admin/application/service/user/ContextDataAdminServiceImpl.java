/*
 * Handles context data for the admin application, where context data is a map from field names to
 * values. Maps are turned into ContextData by a factory that answers visibility and editability
 * through the admin access controller. Updates and creations are then checked by a validator built
 * from the names of the required profile items. Filter and sort name checks test each name against
 * the profile item configuration and column visibility, and every rejected name yields one
 * INVALID_VALUE error. Change publishing compares old and new values of the affected fields. It
 * emits a single context data changed event for all differences, plus an email added, changed or
 * deleted event for string items marked as email addresses.
 */
package com.taldezo.iam.admin.application.service.user;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.invalid;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

import com.taldezo.iam.admin.domain.model.contextdata.AdminContextDataFactory;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.admin.domain.service.contextdata.ContextDataCreateAdminService;
import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged.ContextDataChange;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig.ProfileItemType;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataAccessController;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataValidator;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactory;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;
import com.taldezo.iam.common.domain.model.user.profileitems.StringProfileItemLogic;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Builder
public final class ContextDataAdminServiceImpl implements ContextDataAdminService {

  private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataAdminServiceImpl.class);

  private final AdminappAccessController accessController;

  private final UserProfileItems userProfileItems;

  private final SigningLogger signingLogger;
  private final ContextDataCreateAdminService contextDataCreateAdminService;
  private final EmailAddressChangesEventFactory emailEventFactory;
  private final ContextDataChangeEventFactory contextDataEventFactory;

  @Inject
  public ContextDataAdminServiceImpl(
      AdminappAccessController accessController,
      UserProfileItems userProfileItems,
      SigningLogger signingLogger,
      ContextDataCreateAdminService contextDataCreateAdminService,
      EmailAddressChangesEventFactory emailEventFactory,
      ContextDataChangeEventFactory contextDataEventFactory) {
    this.accessController = accessController;
    this.userProfileItems = userProfileItems;
    this.signingLogger = signingLogger;
    this.contextDataCreateAdminService = contextDataCreateAdminService;
    this.emailEventFactory = emailEventFactory;
    this.contextDataEventFactory = contextDataEventFactory;
  }

  /**
   * Persisted data is parsed with fromPersistency, and only items whose isVisible is true remain
   * in the returned key/value map.
   */
  @Override
  public Map<String, Object> filterAndTransformContextData(Map<String, Object> persistentContextData) {
    ContextData contextData = contextDataFactory().fromPersistency(persistentContextData);
    return contextData.filter(ContextDataItem::isVisible)
        .asKeyValueMap();
  }

  @Override
  public ValidationResult validateContextDataFilterNames(List<String> contextDataNames) {
    List<ValidatorError> validatorErrors = new ArrayList<>();
    // Each name is checked on its own and all failures are collected. An empty list yields
    // valid().
    for (String contextDataName : contextDataNames) {
      // A name passes only if it maps to a profile item of type STRING or LIST and its column is
      // visible. Either failure gives the same INVALID_VALUE error.
      if (!isStringContextData(contextDataName) || !accessController.isContextDataColumnVisible(contextDataName)) {
        LOG.debug(
            "Context-data name " + logSafeQuote(contextDataName) + " is not of type String or access is not allowed.");
        validatorErrors.add(ValidatorError.validatorError(contextDataName, GenericError.INVALID_VALUE));
      }
    }
    if (validatorErrors.isEmpty()) {
      return valid();
    } else {
      return invalid(validatorErrors);
    }
  }

  @Override
  public ValidationResult validateSortableContextDataNames(List<String> contextDataNames) {
    List<ValidatorError> validatorErrors = new ArrayList<>();
    for (String contextDataName : contextDataNames) {
      // For sorting, the item must exist and be flagged sortable, and its type is not checked.
      // Visibility is still required, as with filter names.
      Optional<UserProfileItemDetails> sortableUserProfileItem =
          userProfileItems.forContextData(contextDataName)
              .filter(UserProfileItemDetails::isSortable);
      if (sortableUserProfileItem.isEmpty() || !accessController.isContextDataColumnVisible(contextDataName)) {
        LOG.debug("Context-data name " + logSafeQuote(contextDataName) + " is not sortable or access is not allowed.");
        validatorErrors.add(ValidatorError.validatorError(contextDataName, GenericError.INVALID_VALUE));
      }
    }
    if (validatorErrors.isEmpty()) {
      return valid();
    } else {
      return invalid(validatorErrors);
    }
  }

  /**
   * An unknown name has no profile item and therefore yields false.
   */
  private boolean isStringContextData(String contextDataName) {
    return userProfileItems
        .forContextData(contextDataName)
        .filter(item -> {
          ProfileItemType type = item.getType();
          return isStringOrList(type);
        })
        .isPresent();
  }

  /**
   * Only STRING and LIST count here, so other item types are rejected as filter names.
   */
  private static boolean isStringOrList(ProfileItemType type) {
    return ProfileItemType.STRING == type || ProfileItemType.LIST == type;
  }

  /**
   * {@inheritDoc}
   *
   * @throws ViolationException Thrown if an updated contextData is invalid.
   */
  @Override
  public Map<String, Object> updateContextData(Map<String, Object> persistentData, Map<String, Object> changedData) {
    // The stored data is read with fromPersistency and the caller's changes with fromInput, so the
    // factory treats the two sources differently.
    ContextData existingContextData = contextDataFactory().fromPersistency(persistentData);
    ContextData newContextData = contextDataFactory().fromInput(changedData);

    // Validation throws before anything is merged, and persistentData is never modified because
    // the result is a copy.
    validate(existingContextData, newContextData);

    // Stored keys absent from the new data survive, and new values override. For example, stored
    // {a:1, b:2} merged with new {b:3} gives {a:1, b:3}.
    Map<String, Object> result = new HashMap<>(persistentData);
    result.putAll(newContextData.asKeyValueMap());
    return result;
  }

  @Override
  public void publishContextDataChangeEvents(
      UserId userId, Map<String, Object> oldContextData,
      Map<String, Object> newContextData,
      Set<String> affectedFields) {
    // Collects all differences so that a single context data changed event covers every affected
    // field.
    Set<ContextDataChange> contextDataChanges = new HashSet<>();
    for (String field : affectedFields) {
      // A key missing from a map reads as null, so a field absent from both maps counts as
      // unchanged.
      Object oldValue = oldContextData.get(field);
      Object newValue = newContextData.get(field);
      if (!Objects.equals(oldValue, newValue)) {
        contextDataChanges.add(new ContextDataChange(field, oldValue, newValue));

        // Email handling applies only when the field's profile item logic is a
        // StringProfileItemLogic with isEmailAddress true. An unknown field or any other logic
        // gives false.
        if (userProfileItems.forContextData(field)
            .map(UserProfileItemDetails::getLogic)
            .filter(StringProfileItemLogic.class::isInstance)
            .map(StringProfileItemLogic.class::cast)
            .map(StringProfileItemLogic::isEmailAddress)
            .orElse(false)) {

          publishEmailChangeEvents(userId, oldValue, newValue);
        }
      }
    }
    // No event is published when none of the affected fields actually changed.
    if (!contextDataChanges.isEmpty()) {
      contextDataEventFactory.publishContextDataChanged(userId, contextDataChanges);
    }
  }

  private void publishEmailChangeEvents(UserId userId, @Nullable Object oldValue, @Nullable Object newValue) {
    Optional<EmailAddress> oldAddress = toEmailAddress(oldValue);
    Optional<EmailAddress> newAddress = toEmailAddress(newValue);
    if (isChange(oldValue, newValue) && oldAddress.isPresent() && newAddress.isPresent()) {
      emailEventFactory.publishEmailAddressChangedEvent(userId, oldAddress.get(), newAddress.get());
    } else if (isAddition(oldValue, newValue) && newAddress.isPresent()) {
      emailEventFactory.publishEmailAddressAddedEvent(userId, newAddress.get());
    } else if (isDeletion(oldValue, newValue) && oldAddress.isPresent()) {
      emailEventFactory.publishEmailAddressDeletedEvent(userId, oldAddress.get());
    }
  }

  private static boolean isChange(Object oldValue, Object newValue) {
    return !isNullOrEmpty(oldValue) && !isNullOrEmpty(newValue) && !Objects.equals(oldValue, newValue);
  }

  private static boolean isAddition(Object oldValue, Object newValue) {
    return isNullOrEmpty(oldValue) && !isNullOrEmpty(newValue);
  }

  private static boolean isDeletion(Object oldValue, Object newValue) {
    return !isNullOrEmpty(oldValue) && isNullOrEmpty(newValue);
  }

  /**
   * Only null or the empty String count as empty, and a non-String value is never empty.
   */
  private static boolean isNullOrEmpty(Object value) {
    return value == null || (value instanceof String stringValue && StringUtils.isEmpty(stringValue));
  }

  /**
   * Non-String values give empty. Strings are trimmed before parsing, so a blank string also gives
   * empty.
   */
  private static Optional<EmailAddress> toEmailAddress(@Nullable Object value) {
    return Optional.ofNullable(value)
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .map(StringUtils::trimToNull)
        .flatMap(EmailAddress::emailAddress);
  }

  @Override
  public ContextData createContextData(Map<String, Object> createContextData) {
    // A new user has no stored data, so validation compares against context data parsed from an
    // empty map.
    ContextData existingContextData = contextDataFactory().fromPersistency(new HashMap<>());
    // The input is copied and then overlaid with the generated values from the create service,
    // which win on duplicate keys.
    Map<String, Object> contextData = new HashMap<>(createContextData);
    contextData.putAll(contextDataCreateAdminService.createContextData());
    ContextData newContextData = contextDataFactory().fromInput(contextData);

    // Throws ViolationException on invalid data, so an invalid ContextData is never returned.
    validate(existingContextData, newContextData);

    return newContextData;
  }

  private void validate(ContextData existingContextData, ContextData newContextData) {
    // Validates against the names of the required profile items, which the validator is built
    // from.
    ValidationResult result = contextDataValidator().validate(existingContextData, newContextData, false);
    if (!result.isValid()) {
      // The failure is written to the signing logger before the exception carries the failure
      // details to the caller.
      signingLogger.log("Update of context data failed due to validation errors.");
      throw new ViolationException("The context data changes are not valid. " + result.getFailure());
    }
  }

  /**
   * Performs the same parsing and validation as updateContextData, but returns the result instead
   * of throwing, and merges nothing.
   */
  @Override
  public ValidationResult validateContextDataUpdate(Map<String, Object> persistentData, Map<String, Object> changedData) {
    ContextData existingContextData = contextDataFactory().fromPersistency(persistentData);
    ContextData newContextData = contextDataFactory().fromInput(changedData);

    return contextDataValidator().validate(existingContextData, newContextData, false);
  }

  /**
   * Rebuilt on every call from the current names of the required profile items.
   */
  private ContextDataValidator contextDataValidator() {
    Set<String> requiredProfileItems = userProfileItems.getRequiredProfileItems()
        .stream()
        .map(UserProfileItemDetails::getName)
        .collect(Collectors.toSet());
    return new ContextDataValidator(requiredProfileItems);
  }

  /**
   * A new factory is created per call, wrapping the admin access controller in the adapter below.
   */
  private ContextDataFactory contextDataFactory() {
    return new AdminContextDataFactory(userProfileItems, new ContextDataAdminappAccessController(accessController));
  }

  /**
   * Adapts the admin controller to ContextDataAccessController by mapping each key to the column
   * editability or visibility check of the same name.
   */
  @AllArgsConstructor
  private static final class ContextDataAdminappAccessController implements ContextDataAccessController {

    private AdminappAccessController accessController;

    @Override
    public boolean isEditable(String key) {
      return accessController.isContextDataColumnEditable(key);
    }

    @Override
    public boolean isVisible(String key) {
      return accessController.isContextDataColumnVisible(key);
    }

  }

}

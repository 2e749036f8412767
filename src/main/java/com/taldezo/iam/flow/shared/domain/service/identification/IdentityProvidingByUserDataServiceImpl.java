/*
 * Identifies a user from a map of context data values instead of a typed username.
 * tryIdentifyByUserData validates the map against the configured context data item definitions and
 * searches for users whose data matches. Only when exactly one user matches is that user's ID
 * handed to IdentityProvidingService as a provided username. An empty map, invalid data, no match
 * or several matches each end in a distinct failure. createFakeIdentity builds an identity for a
 * random, non-existing user name via UserIdentificationService.
 */
package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.item.ContextDataItemDefinitionBase;
import com.taldezo.iam.flow.shared.domain.model.userdata.IdentificationByUserDataFailure;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public final class IdentityProvidingByUserDataServiceImpl
    implements IdentityProvidingByUserDataService {

  /**
   * Generated names of non-existing users start with this prefix, followed by a random UUID.
   */
  public static final String UNIDENTIFIED_USER_PREFIX = "unidentified-user-";

  private static final ELogger LOG =
      ELoggerFactory.getLogger(IdentityProvidingByUserDataServiceImpl.class);

  private final Provider<UserDataService> userDataService;
  private final Provider<IdentityProvidingService> identityProvidingService;
  /**
   * Supplies the context data item definitions, used both for validation and for listing the
   * required items.
   */
  private final Provider<IdentityProvidingByUserDataServiceSettings> settings;
  private final Provider<UserIdentificationService> userIdentificationService;

  @Inject
  public IdentityProvidingByUserDataServiceImpl(
      Provider<UserDataService> userDataService,
      Provider<IdentityProvidingService> identityProvidingService,
      Provider<IdentityProvidingByUserDataServiceSettings> settings,
      Provider<UserIdentificationService> userIdentificationService) {
    this.userDataService = userDataService;
    this.identityProvidingService = identityProvidingService;
    this.settings = settings;
    this.userIdentificationService = userIdentificationService;
  }

  @Override
  public Result<IdentificationResult, IdentificationByUserDataFailure> tryIdentifyByUserData(
      Map<String, String> userData) {

    // Validation runs before any store lookup, so missing or malformed data never reaches the user
    // search.
    Optional<IdentificationByUserDataFailure> validationErrors = validate(userData);
    if (validationErrors.isPresent()) {
      return Result.failure(validationErrors.get());
    }

    // The search receives the map after validate has removed entries with null or empty values
    // from it.
    List<UserId> matchingUsers = userDataService.get().findUsersByUserData(userData);

    if (matchingUsers.isEmpty()) {
      LOG.info(
          String.format(
              "User not found for following user data: %s.",
              LogUtil.logSafeQuote(StringUtils.join(userData))));
      return Result.failure(IdentificationByUserDataFailure.userDataNotFound());
    }

    // Ambiguous data fails rather than choosing one of the matches, e.g. two users sharing the
    // same value for every given key yield userDataNotUnique.
    if (matchingUsers.size() > 1) {
      // The user data does not uniquely identify a user.
      LOG.info(
          String.format(
              "Multiple users found matching following user data: %s",
              LogUtil.logSafeQuote(StringUtils.join(userData))));
      return Result.failure(IdentificationByUserDataFailure.userDataNotUnique());
    }

    // The single matching user's ID value stands in as the username, so identification continues
    // along the same path as a typed username.
    ProvidedUsername providedUsername =
        ProvidedUsername.providedUsernameOf(matchingUsers.getFirst().getValue());
    IdentificationResult identificationResult =
        identityProvidingService.get().tryIdentify(providedUsername);

    return Result.result(identificationResult);
  }

  @Override
  public UserIdentity createFakeIdentity() {
    try {
      // A fresh UUID on each call makes every generated name distinct, e.g. the prefix followed by
      // the 36-character UUID text.
      String unidentifiedUserId = UNIDENTIFIED_USER_PREFIX + UUID.randomUUID();

      // The identity transformation passes the generated name to the lookup unchanged.
      return userIdentificationService
          .get()
          .identifyUser(
              ProvidedUsername.providedUsernameOf(unidentifiedUserId),
              UsernameTransformation.identity());
    } catch (ExclusiveOperationDeniedException e) {
      // Unlike tryIdentify in IdentityProvidingServiceImpl, a concurrent-access denial is not
      // turned into a result here but escalated as a failure.
      throw new FailureException("Concurrent access for fake identity is not possible.");
    }
  }

  private Optional<IdentificationByUserDataFailure> validate(Map<String, String> userData) {

    // For null or empty input the failure lists the names of all required context data items, so
    // the caller can report what must be supplied.
    if (userData == null || userData.isEmpty()) {
      LOG.debug("No user data provided.");
      return Optional.of(
          IdentificationByUserDataFailure.userDataMissing(
              settings.get().contextDataItems.stream()
                  .filter(ContextDataItemDefinitionBase::isRequired)
                  .map(ContextDataItemDefinitionBase::getName)
                  .toList()));
    }

    // Entries are removed from the caller's own map, so afterwards null or empty values count as
    // not provided, both here and in the later user search.
    userData.values().removeIf(Objects::isNull);
    userData.values().removeIf(String::isEmpty);

    ValidationResult validationResult = ValidationResult.valid();

    settings
        .get()
        .contextDataItems
        .forEach(
            contextDataItemDefinition ->
                validationResult.mergeWith(
                    validateContextDataItem(contextDataItemDefinition, userData)));

    if (validationResult.isNotValid()) {
      LOG.debug("Provided user data is invalid.");
      return Optional.of(IdentificationByUserDataFailure.userDataInvalid(validationResult));
    }

    return Optional.empty();
  }

  /**
   * A missing key is validated as an empty value. A value that does not convert to the item's type
   * becomes a WRONG_FORMAT error under the item's name. A converted value goes to the item's own
   * validation.
   */
  private <T> ValidationResult validateContextDataItem(
      ContextDataItemDefinitionBase<T> definition, Map<String, String> userData) {

    String value = userData.get(definition.getName());

    if (value == null) {
      return definition.validate(Optional.empty());
    }

    Optional<T> converted = definition.convert(value);

    if (converted.isEmpty()) {
      return ValidationResult.singleError(definition.getName(), GenericError.WRONG_FORMAT);
    }

    return definition.validate(converted);
  }

  /**
   * contextDataItems drives validation and the list of required items; ignoreCase selects
   * case-insensitive matching in UserDataServiceImpl.
   */
  public record IdentityProvidingByUserDataServiceSettings(
      List<ContextDataItemDefinitionBase<?>> contextDataItems, boolean ignoreCase) {}
}

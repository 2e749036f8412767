/*
 * Runs administrator account operations (listing, viewing, creating, deleting, locking, editing
 * context data, roles and passwords) on behalf of the current administrator. Each operation first
 * checks that the current administrator holds the matching action. It then checks that the current
 * administrator may operate on the specific target, validates the request, changes the domain
 * object, writes it to the repository and records the outcome in the signing log. The public
 * validate methods let callers run the same checks up front without persisting anything, and the
 * operations call them or their private overloads before changing anything. Deletion, locking and
 * role removal or replacement are refused when they would leave no unlocked superadmin.
 */
package com.taldezo.iam.admin.application.service.administrator;

import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.service.role.RolesFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataValidator;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
import com.taldezo.iam.common.domain.model.password.PasswordOperations;
import com.taldezo.iam.common.domain.model.permission.PermissionViolationException;
import com.taldezo.iam.common.domain.model.role.RoleCombination;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUserWithPassword;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.Accessors;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.taldezo.iam.base.api.domain.model.exception.ViolationException.checkTrue;
import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;
import static com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl.emptyContextData;

/**
 * Service providing operations on administrators.
 * <p>
 * Provides CRUD on administrators, permission checking before any sensitive operation, and
 * the general logic for managing administrators, like enforcing role constraints.
 * </p><p>
 * Operations are not performed within a common transaction.
 * </p>
 */
public class AdministratorManagementService {

  /**
   * Supplies the superadmin role, the accepted lock reasons and the single-role rule used by the
   * role and lock checks.
   */
  private final AdministratorManagementServiceSettings settings;
  /**
   * Selected by the named qualifier so locking acts on the lock service configured for
   * administrator users.
   */
  private final UserLockService lockService;
  private final ContextDataFactory contextDataFactory;
  private final ContextDataValidator contextDataValidator;
  private final RolesFactory rolesFactory;
  private final Validator<String> usernameValidator;
  private final AdministratorRepository administratorRepository;

  /**
   * The administrator on whose behalf every action and target permission check runs; its name also
   * appears in log and error messages.
   */
  private final ExtendedCurrentAdministrator currentAdministrator;
  private final SigningLogger signingLogger;

  /**
   * Immutable configuration built with a builder; accessors are fluent, so callers use
   * superadminRole() rather than getSuperadminRole().
   */
  @Builder
  @Value
  @Accessors(fluent = true)
  @AllArgsConstructor
  public static class AdministratorManagementServiceSettings {
    /**
     * Role whose loss is guarded: removing or replacing roles is refused when it would take this
     * role from the last unlocked superadmin.
     */
    Role superadminRole;
    /**
     * Decides which lock reasons are accepted by validate(LockReason) and therefore by lock.
     */
    LockReasons lockReasons;

    /** If set to true then an administrator can only have one role or role combination */
    boolean enforceRoleCombinations;
  }

  /**
   * Input for create; equality compares the fields directly, so a null context map and an empty
   * one are not equal even though getContextData returns the same value for both.
   */
  @Builder
  @Value
  @EqualsAndHashCode(doNotUseGetters = true)
  @AllArgsConstructor
  public static class CreateAdministrator {
    String username;
    Map<String, Object> contextData;
    String[] roles;
    byte[] passwordHash;

    /**
     * Carries only username, roles and password hash; context data is applied separately in create
     * after the domain object is built.
     */
    public PersistentUser user() {
      return new SimplePersistentUserWithPassword(username, roles, passwordHash);
    }

    /**
     * Replaces a null map with an empty one so the context data factory never receives null.
     */
    public Map<String, Object> getContextData() {
      return (contextData != null) ? contextData : Collections.emptyMap();
    }
  }

  @Builder
  @Value
  @EqualsAndHashCode(doNotUseGetters = true)
  @AllArgsConstructor
  public static class AdminContextDataUpdate {
    String username;
    Map<String, Object> contextData;

    /**
     * Same null handling as in CreateAdministrator, so validate and updateContextData always pass
     * a map to the factory.
     */
    public Map<String, Object> getContextData() {
      return (contextData != null) ? contextData : Collections.emptyMap();
    }
  }

  /**
   * Qualifier name that ties the constructor's lock service parameter to the binding for
   * administrator users.
   */
  public static final String USER_LOCK_SERVICE_FOR_ADMIN_USERS = "UserLockServiceForAdminUsers";

  @Inject
  @Builder
  public AdministratorManagementService(final AdministratorManagementServiceSettings settings,
      @Named(USER_LOCK_SERVICE_FOR_ADMIN_USERS) final UserLockService lockService,
      final ExtendedCurrentAdministrator currentAdministrator,
      final ContextDataFactory contextDataFactory,
      final ContextDataValidator contextDataValidator,
      final RolesFactory rolesFactory,
      final Validator<String> usernameValidator,
      final AdministratorRepository administratorRepository,
      final SigningLogger signingLogger) {
    this.lockService = lockService;
    this.currentAdministrator = currentAdministrator;
    this.contextDataFactory = contextDataFactory;
    this.contextDataValidator = contextDataValidator;
    this.rolesFactory = rolesFactory;
    this.administratorRepository = administratorRepository;
    this.usernameValidator = usernameValidator;
    this.settings = settings;
    this.signingLogger = signingLogger;
  }

  /** Return all administrators the current administrator has permission for */
  public List<Administrator> getAll() {
    // The action check throws on failure, but targets the current administrator may not operate on
    // are silently dropped from the list rather than causing an error.
    checkPermission(Actions.listAdministrators);
    return administratorRepository.getAll().stream()
          .filter(currentAdministrator::hasPermissionFor)
          .toList();
  }

  /** Return the administrator with the given ID */
  public Administrator getAdministrator(final String id) {
    return getAdministratorWithPermissionCheck(id);
  }

  /**
   * Requires the view action, then throws PermissionViolationException if the loaded administrator
   * is outside the current administrator's reach.
   */
  private Administrator getAdministratorWithPermissionCheck(final String id) {
    checkPermission(Actions.viewAdministrator);
    return checkPermissionFor(getAdministratorById(id));
  }

  /**
   * Performs no permission checks; the validate methods and the operations call it and add their
   * own checks where needed.
   */
  @VisibleForTesting Administrator getAdministratorById(final String id) {
    return administratorRepository.getById(id);
  }

  private boolean isLastUnlockedSuperadmin(final Identity<Administrator> id) {
    return isLastUnlockedSuperadmin(id.asString());
  }

  /**
   * Loads every administrator on each call and collects the IDs of unlocked superadmins. The
   * result is true only if exactly one exists and its string form equals id. For example, with A
   * unlocked and B locked the set is {A}, so A yields true and B false. With two unlocked
   * superadmins, or none, the result is false.
   */
  @VisibleForTesting boolean isLastUnlockedSuperadmin(final String id) {
    final Set<Identity<Administrator>> superadminIds =
            administratorRepository.getAll().stream()
                    .filter(admin -> admin.isSuperadmin())
                    .filter(admin -> !admin.asLockable().isLocked())
                    .map(admin -> admin.getId())
                    .collect(Collectors.toSet());
    return superadminIds.size() == 1
            && superadminIds.iterator().next().asString().equals(id);
  }

  /**
   * Checking the superadmin flag first skips the full repository scan for ordinary administrators;
   * the scan alone would give the same answer.
   */
  private boolean isLastUnlockedSuperadmin(final Administrator administrator) {
    return administrator.isSuperadmin() && isLastUnlockedSuperadmin(administrator.getId());
  }

  /**
   * Both results are merged so the caller sees username and context data failures together.
   * Context data is checked against empty existing data because a new administrator has none.
   * Roles and password hash are not validated here.
   */
  public ValidationResult validate(final CreateAdministrator creation) {
    final ValidationResult validation = valid();
    validation.mergeWith(usernameValidator.validate(creation.getUsername()));
    final ContextData contextData = toContextData(creation.getContextData());
    validation.mergeWith(contextDataValidator.validate(emptyContextData(), contextData));
    return validation;
  }

  public Administrator create(final CreateAdministrator creation) {
    checkPermission(Actions.createAdministrator);
    final ValidationResult validation = validate(creation);
    // checkTrue throws with the collected failure text, so nothing is built or inserted for
    // invalid input.
    checkTrue(validation.isValid(), "Cannot create administrator: " + validation.getFailure());
    final ContextData contextData = toContextData(creation.getContextData());
    // The repository turns the plain user into a domain Administrator; the context data is then
    // applied to that object before it is stored.
    Administrator administrator = administratorRepository.toAdministrator(creation.user());
    administrator.update(contextData);
    // The target permission check runs on the fully built object, with its roles and context data,
    // so a creator cannot create an administrator it could not operate on. The returned instance,
    // and its ID, come from the repository.
    administrator = insertIfhasPermissionFor(administrator);
    signingLogger.log("Created administrator with ID \"%s\"", administrator.getId());
    return administrator;
  }

  public void deleteAdministrator(final String id) {
    checkPermission(Actions.deleteAdministrator);
    // The last unlocked superadmin cannot be deleted; this fails with a
    // PermissionViolationException before the target permission check and the delete.
    failOnLastUnlockedAdministrator(id, "Cannot delete the administrator" +
        " since at least one with superadmin role must remain");
    deleteIfhasPermissionFor(id);
    signingLogger.log("Deleted administrator with ID \"%s\"", id);
  }

  public ValidationResult validate(final AdminContextDataUpdate update) {
    // The username is used as the repository ID. New data is validated against the administrator's
    // currently visible context data, not against an empty set.
    final Administrator administrator = getAdministratorById(update.getUsername());
    final ContextData newContextData = toContextData(update.getContextData());
    return contextDataValidator.validate(administrator.getVisibleContextData(), newContextData);
  }

  public Administrator updateContextData(final AdminContextDataUpdate update) {
    checkPermission(Actions.editAdministrator);
    final ValidationResult validation = validate(update);
    checkTrue(validation.isValid(), "Cannot update administrator: " + validation.getFailure());
    final ContextData newContextData = toContextData(update.getContextData());
    // Loaded again, separately from the instance read inside validate, and the new data is applied
    // to this fresh copy.
    final Administrator administrator = getAdministratorById(update.getUsername());
    administrator.update(newContextData);
    // Writes the changed object and returns the repository's result, whose ID is logged.
    final Administrator updatedAdministrator  = updateIfhasPermissionFor(administrator);
    signingLogger.log("Updated context data of administrator with ID \"%s\"", updatedAdministrator.getId());
    return updatedAdministrator;
  }

  public ValidationResult validate(final LockReason reason) {
    return settings.lockReasons().validate(reason);
  }

  /**
   * Checks run in this order: action, target, lock reason, then the last-superadmin guard. Only
   * after all pass does the lock service change state and return the new lock state.
   */
  public UserLockState lock(final Identity<Administrator> id, final LockReason reason) {
    checkPermission(Actions.lockAdministrator);
    checkPermissionFor(id.asString());
    checkTrue(validate(reason).isValid(), "The lock reason does not match the configured reasons");
    failOnLastUnlockedAdministrator(id.asString(), "Cannot lock the administrator" +
        " since at least one with superadmin role must remain unlocked");
    return lockService.lockUser(userId(id.asString()), reason);
  }

  /**
   * No last-superadmin guard is needed here because unlocking can only increase the number of
   * unlocked superadmins.
   */
  public UserLockState unlock(final String id) {
    checkPermission(Actions.unlockAdministrator);
    checkPermissionFor(id);
    return lockService.unlockUser(userId(id));
  }

  public ValidationResult validateAddRoleCombination(final String adminId,
                                                     final RoleCombination combination) {
    final Administrator admin = getAdministratorById(adminId);
    return validateAddRoleCombination(admin, combination);
  }

  private ValidationResult validateAddRoleCombination(final Administrator administrator,
                                                      final RoleCombination combination) {
    // Adding roles the administrator already has all of is treated as a no-op and is always valid,
    // even under the single-role rule.
    if (administrator.roles().hasAllOf(combination)) {
      return ValidationResult.valid();
    }

    // With the single-role rule on, an administrator who already has any role cannot get more. For
    // example, an admin holding X who is asked to take Y gets NOT_ADDABLE, while an admin with no
    // roles goes on to the roles validator.
    if (!addRoleCombinationPermitted(administrator)) {
      signingLogger.log("Adding additional roles to administrator '%s' is not allowed since" +
              " the configuration defines role combinations and this administrator already has a role.",
          administrator.getId());
      return ValidationResult.singleError("role", GenericError.NOT_ADDABLE);
    }
    return rolesFactory.rolesValidator().validateAddRoleCombination(combination);
  }

  /** Returns true if the combination was actually added */
  public boolean addRoleCombination(final String id, final RoleCombination combination) {
    checkPermission(Actions.editAdministrator);
    final Administrator administrator = getAdministratorById(id);
    checkPermissionFor(administrator);
    // Returns false before validation, so a redundant add never fails and never writes or logs.
    if (administrator.roles().hasAllOf(combination)) {
      return false;
    }
    final ValidationResult validation = validateAddRoleCombination(administrator, combination);
    checkTrue(validation.isValid(), "Cannot add the roles: " + validation.getFailure());
    administrator.roles().add(combination);
    // The target permission is checked again on the changed object, so the current administrator
    // must also be allowed to operate on the administrator with the added roles.
    updateIfhasPermissionFor(administrator);
    signingLogger.log("Added roles for administrator with ID \"%s\"", administrator.getId());
    return true;
  }

  public ValidationResult validateRemoveRoleCombination(final String id,
                                                        final RoleCombination combination) {
    final Administrator administrator = getAdministratorById(id);
    return validateRemoveRoleCombination(administrator, combination);
  }

  private ValidationResult validateRemoveRoleCombination(final Administrator admin,
                                                         final RoleCombination combination) {
    // Only combinations containing the superadmin role are guarded; removing them from the last
    // unlocked superadmin gives NOT_REMOVABLE.
    if (combination.contains(settings.superadminRole()) && isLastUnlockedSuperadmin(admin)) {
      signingLogger.log("Cannot remove roles \"%s\" from administrator \"%s\" " +
          "since at least one superadmin is required", combination.asCommaSeparatedString(),
          admin.getId());
      return ValidationResult.singleError("role", GenericError.NOT_REMOVABLE);
    }
    return rolesFactory.rolesValidator().validateRemoveRoleCombination(combination);
  }

  /** Returns true if the combination was actually removed */
  public boolean removeRoleCombination(final String id, final RoleCombination combination) {
    checkPermission(Actions.editAdministrator);
    final Administrator administrator = getAdministratorById(id);
    checkPermissionFor(administrator);
    // Nothing is removed, and false is returned, when the administrator holds none of the
    // combination's roles; holding just one of them is enough to proceed.
    if (!administrator.roles().hasAtLeastOneOf(combination)) {
      return false;
    }
    final ValidationResult validation = validateRemoveRoleCombination(administrator, combination);
    checkTrue(validation.isValid(), "Cannot remove the roles: " + validation.getFailure());
    administrator.roles().remove(combination);
    updateIfhasPermissionFor(administrator);
    signingLogger.log("Removed roles for administrator with ID \"%s\"", administrator.getId());
    return true;
  }

  public ValidationResult validateSetRoleCombinations(final String id,
                                                      final Set<RoleCombination> combinations) {
    final Administrator administrator = getAdministratorById(id);
    return validateSetRoleCombinations(administrator, combinations);
  }

  private ValidationResult validateSetRoleCombinations(Administrator administrator,
      final Set<RoleCombination> combinations) {
    // The superadmin check runs before the empty-set shortcut, so setting no roles at all on the
    // last unlocked superadmin is still refused.
    final boolean containsSuperadminRole = combinations.stream()
        .anyMatch(combination -> combination.contains(settings.superadminRole()));
    if (!containsSuperadminRole && isLastUnlockedSuperadmin(administrator)) {
      signingLogger.log("Cannot set roles for administrator \"%s\" since at least " +
          "one superadmin is required", administrator.getId());
      return ValidationResult.singleError("role", GenericError.NOT_REMOVABLE);
    }

    // An empty set that passed the superadmin check is accepted without consulting the roles
    // validator.
    if (combinations.isEmpty()) {
      return ValidationResult.valid();
    }

    // With the single-role rule on, exactly one combination must be given. For example, {A} passes
    // and {A, B} gets NOT_ADDABLE.
    if (!setRoleCombinationsPermitted(combinations)) {
      signingLogger.log("Setting more than one role or role combination for administrator '%s'" +
          " is not allowed since this the configuration defines role combinations and therefore," +
          " only one role or role combination can be set.", administrator.getId());
      return ValidationResult.singleError("role", GenericError.NOT_ADDABLE);
    }

    return rolesFactory.rolesValidator().validateSetRoleCombinations(combinations);
  }

  /**
   * Unlike add and remove there is no no-op shortcut: the full set replaces the current roles and
   * is always written and logged.
   */
  public void setRoleCombinations(final String id, final Set<RoleCombination> combinations) {
    checkPermission(Actions.editAdministrator);
    final Administrator administrator = getAdministratorById(id);
    checkPermissionFor(administrator);
    final ValidationResult validation = validateSetRoleCombinations(administrator,  combinations);
    checkTrue(validation.isValid(), "Cannot set roles: " + validation.getFailure());
    administrator.roles().setRoleCombinations(combinations);
    updateIfhasPermissionFor(administrator);
    signingLogger.log("Set roles for administrator with ID \"%s\"", administrator.getId());
  }

  public Password generatePassword(final String id) {
    checkPermission(Actions.generateAdministratorPassword);
    final Administrator administrator = getAdministratorById(id);
    final PasswordOperations operations = administrator.passwordOperations();
    // The administrator is flagged to change the password at next login, then a new password is
    // generated; the returned value is the only place the caller gets it.
    final Password newPassword = operations.enforceChangeAtNextLogin().generatePassword();
    // Persisting here stores both the new password and the change-at-next-login flag; the target
    // permission check happens at this point.
    updateIfhasPermissionFor(administrator);
    signingLogger.log("Generated a new password for administrator \"%s\". " +
        "That administrator is required to change the password on next login.", id);
    return newPassword;
  }

  public void deletePassword(final String id) {
    checkPermission(Actions.deleteAdministratorPassword);
    final Administrator administrator = getAdministratorById(id);
    final PasswordOperations operations = administrator.passwordOperations();
    // After deleting, a new password order is placed in the current administrator's name, which is
    // also the name recorded in the log.
    operations.deletePassword().orderPassword(currentAdministrator.getName());
    updateIfhasPermissionFor(administrator);
    signingLogger.log("Password for administrator \"%s\" was deleted and " +
        "a new password order was issued by \"%s\".", id, currentAdministrator.getName());
  }

  /**
   * Without the single-role rule any number of roles may be added; with it, only an administrator
   * with no roles may receive one.
   */
  private boolean addRoleCombinationPermitted(final Administrator administrator) {
    if (!settings.enforceRoleCombinations()) {
      return true;
    }
    return !administrator.roles().hasRoles();
  }

  private boolean setRoleCombinationsPermitted(final Set<RoleCombination> combinations) {
    if (!settings.enforceRoleCombinations()) {
      return true;
    }
    return combinations.size() == 1;
  }

  /**
   * Throws a PermissionViolationException rather than returning a validation error, so delete and
   * lock abort outright.
   */
  private void failOnLastUnlockedAdministrator(final String id, final String reason) {
    PermissionViolationException.checkTrue(!isLastUnlockedSuperadmin(id), reason);
  }

  private ContextData toContextData(final Map<String, Object> values) {
    return contextDataFactory.fromInput(values);
  }

  /**
   * Delegates to the current administrator's permissions; callers rely on it to stop the operation
   * when the action is not granted.
   */
  private void checkPermission(final Actions permission) {
    currentAdministrator.permissions().failIfNotGranted(permission);
  }

  /**
   * Each write helper checks the target first, so no insert, update or delete reaches the
   * repository for an administrator outside the current administrator's reach.
   */
  private Administrator insertIfhasPermissionFor(final Administrator otherAdministrator) {
    checkPermissionFor(otherAdministrator);
    return administratorRepository.insert(otherAdministrator);
  }

  private Administrator updateIfhasPermissionFor(final Administrator otherAdministrator) {
    checkPermissionFor(otherAdministrator);
    return administratorRepository.update(otherAdministrator);
  }

  private void deleteIfhasPermissionFor(final String id) {
    checkPermissionFor(id);
    administratorRepository.delete(id);
  }

  /**
   * Loads the stored administrator by ID so the check uses its persisted roles rather than caller
   * input.
   */
  private void checkPermissionFor(final String id) {
    checkPermissionFor(administratorRepository.getById(id));
  }

  /**
   * Returns its argument so callers can check and use the administrator in one expression. The
   * message names both the current administrator and the target ID.
   */
  private Administrator checkPermissionFor(final Administrator otherAdministrator) {
    PermissionViolationException.checkTrue(hasPermissionFor(otherAdministrator), String.format(
        "missing PEPAR role: \"%s\" is not allowed to operate on \"%s\"",
        currentAdministrator.getName(), otherAdministrator.getId().asString()));
    return otherAdministrator;
  }

  private boolean hasPermissionFor(final Administrator otherAdministrator) {
    return currentAdministrator.hasPermissionFor(otherAdministrator);
  }

}

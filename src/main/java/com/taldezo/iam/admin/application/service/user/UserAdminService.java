/*
 * Creates, loads, deletes and renames users and updates their context data, on behalf of the
 * current administrator. Every dependency is held as a Provider and resolved with get() at the
 * point of use. Creation runs in a fixed order: resolve the ID, validate, convert the context
 * data, insert, set the password, attach authentication methods, publish events, then write a
 * signed log entry. The password service, the identity-changing store and the deleting store are
 * optional capabilities. Each one is checked only when an operation needs it, and a missing one
 * raises ServiceConfigurationException.
 */
package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.settings.AdminappSettingsService;
import com.taldezo.iam.admin.application.service.token.password.PasswordAdminService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.service.password.PasswordPolicyViolationException;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.core.misc.impl.persistency.SimplePersistentUserWithPassword;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class UserAdminService {

    private final Provider<UserStore> userStore;
    /**
     * This Optional is empty when no password service is configured, and in that case setPassword
     * refuses any supplied password.
     */
    private final Provider<Optional<PasswordAdminService>> passwordService;
    private final Provider<UserIdentityGenerator> userIdentityGenerator;
    private final Provider<ContextDataAdminService> contextDataService;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<Validator<Password>> passwordValidator;
    private final Provider<Validator<String>> usernameValidator;
    private final Provider<AuthenticationMethodService> authMethodService;
    /**
     * This Optional is empty when the user store cannot change identities, and changeUsername then
     * fails before it does any validation.
     */
    private final Provider<Optional<IdentityChangingUserStore>> identityChangingUserStore;
    private final Provider<CurrentAdministrator> currentAdministrator;
    private final Provider<UserEventFactory> userEventFactory;
    private final Provider<AdminappSettingsService> adminappSettingsService;

    @Inject
    @Builder
    public UserAdminService(Provider<UserStore> userStore,
                            Provider<Optional<PasswordAdminService>> passwordService,
                            Provider<UserIdentityGenerator> userIdentityGenerator,
                            Provider<ContextDataAdminService> contextDataService,
                            Provider<SigningLogger> signingLogger,
                            Provider<Validator<Password>> passwordValidator,
                            Provider<Validator<String>> usernameValidator,
                            Provider<AuthenticationMethodService> authMethodService,
                            Provider<Optional<IdentityChangingUserStore>> identityChangingUserStore,
                            Provider<CurrentAdministrator> currentAdministrator,
                            Provider<UserEventFactory> userEventFactory,
                            Provider<AdminappSettingsService> adminappSettingsService) {
        this.userStore = userStore;
        this.passwordService = passwordService;
        this.userIdentityGenerator = userIdentityGenerator;
        this.contextDataService = contextDataService;
        this.signingLogger = signingLogger;
        this.passwordValidator = passwordValidator;
        this.usernameValidator = usernameValidator;
        this.authMethodService = authMethodService;
        this.identityChangingUserStore = identityChangingUserStore;
        this.currentAdministrator = currentAdministrator;
        this.userEventFactory = userEventFactory;
        this.adminappSettingsService = adminappSettingsService;
    }

    /**
     * @return the ID of the newly created user
     * @throws UserEntityNotUniqueException if the user already exists
     */
    public CreationResult create(CreateUser userCreate) throws UserEntityNotUniqueException, PasswordPolicyViolationException {
        // The caller's ID wins when present; otherwise the generator is asked for one from the
        // user store with no hints. Because orElse takes an already computed value, the generator
        // runs even when an ID was supplied.
        UserId userId = userCreate.getUserId().orElse(UserId.userId(userIdentityGenerator.get().generateIdentity(userStore.get(), Collections.emptyMap())));
        // Only a caller-supplied ID goes through the username check; a generated ID is used
        // without validation.
        ValidationResult validation = validate(userCreate);
        if (!validation.isValid()) {
            throw new ViolationException("The data provided to create a new user are invalid: " + validation.getFailure());
        }
        // The context data is converted once, so the stored user and the created event receive the
        // same ContextData.
        ContextData contextData = contextDataService.get().createContextData(userCreate.getContextData());
        // The user is inserted before the password and authentication methods are added, so those
        // steps act on a stored user.
        insertUser(userId, contextData);
        setPassword(userId, userCreate.getPassword());
        authMethodService.get().addToCreatedUser(userId);
        userEventFactory.get().publishUserCreatedEvent(userId, contextData);
        // The old data is an empty map and every supplied key is passed, so every initial entry is
        // reported as a change. The raw input map is used here, not the converted contextData.
        contextDataService.get().publishContextDataChangeEvents(userId, Collections.emptyMap(), userCreate.getContextData(), userCreate.getContextData().keySet());

        signingLogger.get().log("Created a user with ID \"%s\"", userId);
        // The username field of the result carries the user ID value.
        return new CreationResult(userId.getValue());
    }

    private void insertUser(UserId userId, ContextData contextData) {
        // The user is built from the ID alone; its context data is added on the next line.
        PersistentUser user = new SimplePersistentUserWithPassword(userId.getValue(), null, null);
        user.putAllContextData(contextData.asKeyValueMap());
        // The store must be adaptable to InsertingUserStore for the insert to happen.
        Adapter.adapt(userStore.get())
                .to(InsertingUserStore.class)
                .insert(user);
    }

    private void setPassword(UserId userId, Optional<Password> password) {
        // Asking for a password without a password service is a configuration error. Supplying no
        // password is always accepted. Because this runs after insertUser, the user is already
        // stored when this throws.
        if (password.isPresent() && passwordService.get().isEmpty()) {
            throw new ServiceConfigurationException("a password service is required to set a password");
        }
        if (password.isPresent()) {
            passwordService.get().get().setPassword(PasswordAdminService.AdminSetPassword.builder().userId(userId.getValue()).newPassword(password.get().getValue()).build());
        }
    }

    /**
     * @return the user information
     */
    public AdminappUser loadUser(String userId) throws UserEntityNotFoundException {
        // getByIdentity throws UserEntityNotFoundException for an unknown ID.
        PersistentUser user = userStore.get().getByIdentity(userId);
        // The unfiltered persistent user is returned alongside the filtered and transformed view
        // of its context data.
        return new AdminappUser(user, contextDataService.get().filterAndTransformContextData(user.getContextData()));
    }

    public void deleteUser(UserId userId) {
        // Settings decide whether this user may be deleted; the message refers to the case where
        // the user shares the administrator's name.
        if (!adminappSettingsService.get().isDeletionAllowed(userId)) {
            throw new ViolationException("The user has the same name as the administrator. IAM has been configured to prevent this deletion.");
        }
        // checkPresent returns the adapted store, or throws when the user store cannot act as a
        // DeletingUserStore.
        DeletingUserStore deletingUserStore = ServiceConfigurationException.checkPresent(
                Adapter.adapt(userStore.get()).ifPossibleTo(DeletingUserStore.class),
                "Deleting a user requires a User Store of type " + DeletingUserStore.class.getName());
        // The deleted event is published before the store delete runs, so it has already gone out
        // if the delete then throws.
        userEventFactory.get().publishUserDeletedEvent(userId);
        deletingUserStore.delete(userId.getValue());
        signingLogger.get().log("The user " + LogUtil.quote(userId) + " was successfully deleted by administrator " + LogUtil.quote(currentAdministrator.get().getName()));
    }

    /**
     * Updates the user's context-data
     *
     * @param userId            the user to be updated
     * @param contextDataChange the context data to be updated
     * @return the keys of the changed context data, or the validation errors
     */
    public Result<List<String>, List<ValidatorError>> updateContextData(UserId userId, Map<String, Object> contextDataChange) {
        PersistentUser user = userStore.get().getByIdentity(userId);
        // This copy is taken before putAllContextData changes the user, so the old values stay
        // available for comparison and for the events.
        Map<String, Object> oldContextData = new HashMap<>(user.getContextData());
        //check if the change is valid
        ValidationResult result = contextDataService.get().validateContextDataUpdate(user.getContextData(), contextDataChange);
        if (result.isValid()) {
            // The service merges the change into the current data, and the result is written back
            // onto the user before it is stored.
            Map<String, Object> newContextData = contextDataService.get().updateContextData(user.getContextData(), contextDataChange);
            user.putAllContextData(newContextData);
            userStore.get().update(user);
            // Only keys whose new value differs from the old one are kept. For example, old {a=1,
            // b=2} and change {a=1, b=3} gives [b]. The comparison uses the raw change values, not
            // the merged map.
            List<String> changedDataKeys =
                    contextDataChange.keySet().stream()
                            .filter(key -> !Objects.equals(oldContextData.get(key), contextDataChange.get(key)))
                            .toList();
            // The events receive every key in the change, including keys whose value did not
            // change.
            contextDataService.get().publishContextDataChangeEvents(userId, oldContextData, contextDataChange, contextDataChange.keySet());
            signingLogger.get().log("Administrator %s updated context-data %s for user %s",
                    LogUtil.quote(currentAdministrator.get().getName()), changedDataKeys, LogUtil.quote(userId));
            return Result.result(changedDataKeys);
        }
        // On invalid input nothing is stored, no events are published and nothing is logged.
        return Result.failure(result.getErrors());
    }

    public record AdminappUser(PersistentUser persistentUser, Map<String, Object> filteredContextData) {
    }

    /**
     * Validates the given create data.
     *
     * @param createCommand the new set of data
     *
     * @return the validation result
     */
    public ValidationResult validate(CreateUser createCommand) {
        // Errors from every check are merged into one result, so all problems are reported
        // together rather than stopping at the first.
        ValidationResult result = ValidationResult.valid();
        if (createCommand.password.isPresent()) {
            Password password = createCommand.password.get();
            result.mergeWith(passwordValidator.get().validate(password));
        }
        if (createCommand.userId.isPresent()) {
            // A supplied user ID is checked under the username rules, and its errors are reported
            // under the field "username".
            result.mergeWith(validate(createCommand.userId.get().getValue()));
        }
        // The context data is validated as an update applied to an empty set of existing data.
        result.mergeWith(contextDataService.get().validateContextDataUpdate(Collections.emptyMap(), createCommand.getContextData()));
        return result;
    }

    /**
     * Validates just the username
     * 
     * @param username username to validate
     * 
     * @return the validation result
     */
    public ValidationResult validate(String username) {
        ValidationResult result = usernameValidator.get().validate(username);
        if (result.isNotValid()) {
            // Each error keeps its type and parameters but is reassigned to the field "username".
            List<ValidatorError> usernameErrors = result.getErrors().stream()
                    .map(e -> ValidatorError.validatorErrorBuilder("username", e.getType()).parameters(e.getParameters()).build())
                    .collect(Collectors.toList());
            return ValidationResult.invalid(usernameErrors);
        }
        return result;
    }

    /**
     * Changes a user's username.
     *
     * @param currentUsername the current username of the user
     * @param newUsername     the new username of the user
     */
    public void changeUsername(String currentUsername, String newUsername) {
        // A missing identity-changing store is reported before any validation, which also
        // guarantees that orElseThrow below finds a value.
        ServiceConfigurationException.checkPresent(identityChangingUserStore.get(), "Changing a username requires a User Store of type " + IdentityChangingUserStore.class.getName());
        // This checks the username format only; nothing here checks whether the new name is
        // already taken.
        ValidationResult validationResult = validate(newUsername);
        if (!validationResult.isValid()) {
            throw new ViolationException("The data provided to change a username are invalid: " + validationResult.getFailure());
        }

        identityChangingUserStore.get().orElseThrow().changeIdentity(currentUsername, newUsername);
        signingLogger.get().log("username of user %s has been changed to %s", currentUsername, newUsername);
    }

    /**
     * A set of data that can be provided to create a new user.
     */
    @Getter
    @Builder
    public static final class CreateUser {

        /**
         * Builders must set both Optionals explicitly, even to Optional.empty(), because an unset
         * field stays null and create would fail on it. An empty userId means an ID is generated.
         */
        private final Optional<UserId> userId;
        private final Optional<Password> password;
        /**
         * The builder adds entries one at a time through contextData(key, value) and builds an
         * unmodifiable map, which is empty when no entries are added.
         */
        @Singular("contextData") private final Map<String, Object> contextData;

    }

    public record CreationResult(String username) {
    }
}

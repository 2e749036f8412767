/*
 * Connects Airlock 2FA accounts to the admin authentication-method framework. The per-user checks
 * (active, new, visible) all ask the account service whether the user already has an account,
 * while isAllowedAsNextAuthMethod accepts every caller. addToUser creates the account with a
 * display name taken from the stored user if one can be found. When autoOrder is on, it then
 * orders an activation letter on behalf of the current administrator. The constructor rejects
 * autoOrder without a letter order service, so that later step can rely on the service being
 * present.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserAccountService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * Lombok's builder calls the explicit constructor below, so builder-made instances also pass its
 * auto-order check.
 */
@Builder
public final class Airlock2FAAuthenticationMethod implements AuthenticationMethod {

    /**
     * Also the source of TOKEN_TYPE, so both identify the same method.
     */
    public static final String AUTH_METHOD_ID = "AIRLOCK_2FA";

    public static final TokenType TOKEN_TYPE = TokenType.tokenType(AUTH_METHOD_ID);

    @Getter
    @NonNull
    private final AuthenticationMethodId configuredId;

    @NonNull
    private final Airlock2FAAdminApiUserAccountService userCreateService;

    @NonNull
    private final Optional<Airlock2FAActivationLetterOrderService> letterOrderService;

    @NonNull
    private final CurrentAdministrator administrator;

    @NonNull
    private final Airlock2FAAccountDisplayNameProvider displayNameProvider;

    /**
     * Unlike the collaborators above, not null-checked; addToUser looks up the user through it to
     * derive the display name.
     */
    private final ManagedUserRepository userRepository;

    /**
     * When true, addToUser orders an activation letter right after it creates the account.
     */
    private final boolean autoOrder;

    public Airlock2FAAuthenticationMethod(
            @NonNull AuthenticationMethodId configuredId,
            @NonNull Airlock2FAAdminApiUserAccountService userCreateService,
            @NonNull Optional<Airlock2FAActivationLetterOrderService> letterOrderService,
            @NonNull CurrentAdministrator administrator,
            @NonNull Airlock2FAAccountDisplayNameProvider displayNameProvider,
            ManagedUserRepository userRepository,
            boolean autoOrder) {
        this.userRepository = userRepository;
        // Fails fast with IllegalArgumentException: autoOrder=true with Optional.empty() is
        // rejected here, before any addToUser call.
        Validate.isTrue(!autoOrder || letterOrderService.isPresent(), "auto order requires the activation letter order service");
        this.configuredId = configuredId;
        this.userCreateService = userCreateService;
        this.letterOrderService = letterOrderService;
        this.autoOrder = autoOrder;
        this.administrator = administrator;
        this.displayNameProvider = displayNameProvider;
    }

    @Override
    public TokenType getTokenType() {
        return TOKEN_TYPE;
    }

    @Override
    public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
        return hasAirlock2FAAccount(userId);
    }

    @Override
    public boolean isAllowedAsNextAuthMethod() {
        // Independent of the user, unlike the account-based checks.
        return true;
    }

    @Override
    public boolean isAllowedAsNewAuthMethod(UserId userId) {
        // Inverse of the active check: a user who already has an account cannot be given a second
        // one.
        return !hasAirlock2FAAccount(userId);
    }

    @Override
    public boolean isVisible(UserId userId) {
        return hasAirlock2FAAccount(userId);
    }

    private boolean hasAirlock2FAAccount(UserId userId) {
        return userCreateService.hasAccount(userId);
    }

    @Override
    public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
        // An unknown user, or no name from the provider, yields an empty display name, and the
        // account is still created.
        Optional<Airlock2FAAccountDisplayName> displayName =
                userRepository.findById(userId).flatMap(displayNameProvider::accountDisplayName);
        Airlock2FAAccountId accountId = userCreateService.createAccount(userId, displayName);
        if (autoOrder) {
            // The administrator's name is wrapped as a UserId to record who placed the order.
            Airlock2FAActivationLetterOrderCreator orderCreator = Airlock2FAActivationLetterOrderCreator
                    .orderCreator(UserId.userId(administrator.getName()));
            letterOrderService
                    .orElseThrow() // The constructor ensures the service is present when auto order is enabled.
                    .createOrder(accountId, orderCreator);
        }
        // This method has no path that reports an error code.
        return Optional.empty();
    }

    @Override
    public void handleUserCreated(UserId userId) {
        // Nothing to do here
    }

}

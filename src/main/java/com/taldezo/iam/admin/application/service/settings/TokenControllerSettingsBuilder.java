/*
 * Builds, for one user, a map from token controller id to that controller's settings map. build
 * asks one method per controller kind in turn. Each method hands an id and a lambda to
 * tokenControllerSettings, which looks the controller up and turns it into an id-to-settings
 * entry. A controller that is not configured gives an empty Optional and leaves no key. The
 * dependencies are Providers, resolved with get() each time they are used, and only the OAUTH2
 * section reads the user or the admin's permissions.
 */
package com.taldezo.iam.admin.application.service.settings;

import com.taldezo.iam.admin.application.configuration.airlock2fa.Airlock2FATokenControllerConfig;
import com.taldezo.iam.admin.application.configuration.cronto.CrontoTokenController;
import com.taldezo.iam.admin.application.configuration.mtan.MtanTokenController;
import com.taldezo.iam.admin.application.configuration.oathotp.OathOtpTokenController;
import com.taldezo.iam.admin.application.configuration.oauth2.OAuth2TokenController;
import com.taldezo.iam.admin.application.configuration.password.PasswordTokenController;
import com.taldezo.iam.admin.application.configuration.vasco.VascoOtpTokenControllerConfig;
import com.taldezo.iam.admin.application.service.user.OAuth2AdminService;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.TokenController.TokenControllers;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.PlatformType;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @Inject)
public final class TokenControllerSettingsBuilder {
    private final Provider<TokenControllers> tokenControllers;
    private final Provider<AdminappAccessController> accessController;
    private final Provider<OAuth2AdminService> oAuth2AdminService;

    /**
     * The ImmutableMap keeps insertion order, so the keys come out in the order of these calls.
     * Its build() throws on duplicate keys, which cannot happen because each section uses its own
     * id. Example: with only PASSWORD and OAUTH2 configured, the result has exactly the keys
     * "PASSWORD" and "OAUTH2".
     */
    Map<String, Object> build(final UserId userId) {
        final ImmutableMap.Builder<String, Object> settings = ImmutableMap.builder();
        passwordTokenControllerSettings().ifPresent(settings::put);
        mtanTokenControllerSettings().ifPresent(settings::put);
        crontoTokenControllerSettings().ifPresent(settings::put);
        airlock2FATokenControllerSettings().ifPresent(settings::put);
        oathOtpTokenControllerSettings().ifPresent(settings::put);
        vascoOtpTokenControllerSettings().ifPresent(settings::put);
        oauth2TokenControllerSettings(userId).ifPresent(settings::put);
        return settings.build();
    }

    private Optional<Map.Entry<String, Map<String, Object>>> passwordTokenControllerSettings() {
        return tokenControllerSettings(
                "PASSWORD",
                (PasswordTokenController tokenController) -> Map.ofEntries(
                        Map.entry("showLetterAttributes", tokenController.showLetterAttributes()),
                        Map.entry("hasPasswordRenderer", tokenController.hasPasswordRenderer())
        ));
    }

    private Optional<Map.Entry<String, Map<String, Object>>> mtanTokenControllerSettings() {
        // ImmutableMap rejects null values, so the message template key is left out, not set to
        // null, when the controller has no template.
        return tokenControllerSettings("MTAN", (MtanTokenController tokenController) -> {
            final ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
            if (tokenController.getOtpMessageTemplate() != null) {
                map.put("otpMessageTemplate", tokenController.getOtpMessageTemplate());
            }
            map.put("showLetterAttributes", tokenController.showLetterAttributes())
                    .put("maxNumberOfTokens", tokenController.maxNumberOfTokens())
                    .put("supportsLabel", tokenController.supportsLabel())
                    .put("supportsFlash", tokenController.getMtanSettings().getMtanHandler().supportsFlash())
                    .put("isCredentialBased", tokenController.getMtanSettings().isCredentialBased());
            return map.build();
        });
    }

    private Optional<Map.Entry<String, Map<String, Object>>> crontoTokenControllerSettings() {
        return tokenControllerSettings("CRONTO", (CrontoTokenController tokenController) -> {
            final CrontoHandler handler = tokenController.getCrontoHandler();
            // Map.ofEntries also rejects nulls. "platforms" lists the identifier of every
            // PlatformType constant, and "platformsBlacklist" lists only those the handler
            // blacklists, both as identifier strings.
            return Map.ofEntries(
                    Map.entry("platforms", getCrontoPlatformIdentifiers(List.of(PlatformType.values()))),
                    Map.entry("platformsBlacklist", getCrontoPlatformIdentifiers(handler.getBlackListedPlatformTypes())),
                    Map.entry("availablePrintingOptions", handler.getAvailablePrintingOptions()),
                    Map.entry("printingOptionsResourceKeyPrefix", handler.getOptionsResourceKeyPrefix()),
                    Map.entry("pushNotificationsEnabled", handler.isPushNotificationEnabled())
            );
        });
    }

    private Optional<Map.Entry<String, Map<String, Object>>> airlock2FATokenControllerSettings() {
        // The three letter flags say only whether each optional letter configuration is present,
        // not what it holds.
        return tokenControllerSettings("AIRLOCK_2FA", (Airlock2FATokenControllerConfig tokenController) -> Map.ofEntries(
                Map.entry("createActivationLetterEnabled", tokenController.getCreateActivationLetters().isPresent()),
                Map.entry("orderActivationLetterEnabled", tokenController.getOrderActivationLetters().isPresent()),
                Map.entry("createShipmentLetterEnabled", tokenController.getCreateShipmentLetters().isPresent()),
                Map.entry("shareHardwareTokensAmongUsers", tokenController.isShareHardwareTokensAmongUsers())
        ));
    }

    private Optional<Map.Entry<String, Map<String, Object>>> oathOtpTokenControllerSettings() {
        return tokenControllerSettings("OATH_OTP", (OathOtpTokenController tokenController) -> {
            // A time-based configuration gives "TOTP"; any other gives "HOTP".
            return Map.of("tokenType", tokenController.getOathOtpSettings().isTimeBased()
                    ? "TOTP"
                    : "HOTP"
            );
        });
    }

    private Optional<Map.Entry<String, Map<String, Object>>> vascoOtpTokenControllerSettings() {
        return tokenControllerSettings("VASCO_OTP", (VascoOtpTokenControllerConfig tokenController) -> {
            // The explicit type witness makes the builder accept Object values, so the list and
            // the boolean can share one map.
            final ImmutableMap.Builder<String, Object> map = ImmutableMap.<String, Object>builder()
                    .put("additionalInformation", tokenController.getAvailableAdditionalInformation())
                    .put("allowEmptyAdditionalInformation", tokenController.isAllowEmptyAdditionalInformation());
            // The prefix is added only when set, because an ImmutableMap value cannot be null.
            if (tokenController.getAdditionalInfoResourceKeyPrefix() != null) {
                map.put("additionalInformationResourceKeyPrefix", tokenController.getAdditionalInfoResourceKeyPrefix());
            }
            // allowDirectPrint is true exactly when a letter generator is configured. Several keys
            // are named differently from their getters, so clients depend on the key names used
            // here.
            map.put("allowDirectPrint", tokenController.getVascoLetterGenerator() != null)
                    .put("confirmAssignment", tokenController.isShowWarningWithinTokenAssignmentDialog())
                    .put("enableComment", tokenController.isEnableComment())
                    .put("allowEmptyComment", tokenController.isAllowEmptyComment())
                    .put("onlyActiveDevicesAssignable", tokenController.isOnlyActiveTokensAssignable())
                    .put("assignDevicesToMultipleUsers", tokenController.isAssignTokenToMultipleUsers());
            return map.build();
        });
    }

    private Optional<Map.Entry<String, Map<String, Object>>> oauth2TokenControllerSettings(final UserId userId) {
        // Consent management is shown only when a consent repository exists and the current admin
        // may manage OAuth consents. && skips the access check when there is no repository. Map.of
        // rejects null values, so both entries must be non-null booleans.
        return tokenControllerSettings("OAUTH2", (OAuth2TokenController controller) -> Map.of(
                "showConsentManagement", controller.consentRepository().isPresent() && accessController.get().isActionAllowed(AdminappAction.MANAGE_OAUTH_CONSENTS),
                "showSessionTokenManagement", hasOAuth2SessionTokens(userId)));
    }

    /**
     * Runs a token count query for the user on every build, and only when an OAUTH2 controller
     * exists, since the lambda runs inside Optional.map. A count of 0 gives false and 3 gives
     * true.
     */
    private boolean hasOAuth2SessionTokens(final UserId userId) {
        return oAuth2AdminService.get().getNumberOfOAuth2Tokens(userId) > 0;
    }

    /**
     * T is inferred from the lambda's parameter type, so each caller states the controller class
     * it expects for its id. If the lambda returns null, Optional.map yields empty and that id
     * gets no key.
     */
    private <T extends TokenController> Optional<Map.Entry<String, Map<String, Object>>> tokenControllerSettings(
            final String tokenControllerId, final Function<T, Map<String, Object>> tokenControllerSettings) {
        final Optional<T> tokenController = tokenControllers.get().ofId(tokenControllerId);
        return tokenController.map(tokenControllerSettings)
                .map(settings -> Map.entry(tokenControllerId, settings));
    }

    private List<String> getCrontoPlatformIdentifiers(final Collection<PlatformType> platforms) {
        // Keeps the order of the given collection, so "platforms" follows the enum's declaration
        // order.
        return platforms.stream().map(PlatformType::getIdentifier).toList();
    }

}

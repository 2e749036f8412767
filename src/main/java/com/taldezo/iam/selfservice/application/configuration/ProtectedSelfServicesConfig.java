/*
 * Groups the optional parts of the protected self-services; each part is a nested plugin
 * configuration and is null when it is not configured. The builder and the all-arguments
 * constructor set the fields, and no setters exist. Each getter wraps its field in an Optional, so
 * callers test presence instead of checking for null.
 */
package com.taldezo.iam.selfservice.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.selfservice.application.configuration.oauth2.OAuth2ConsentListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.oauth2.OAuth2SessionListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.rememberme.RememberMeDeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.AccountLinkingListsSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.CrontoDeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.DeviceTokenListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.FidoCredentialListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.MtanNumberListSelfServiceRestConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Protected self-services: the self-service flows and the lists of the user's tokens, devices,
 * sessions and consents. Each part is optional and its REST endpoints are only served when it is
 * configured. The validators read the parts by their field names.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Protected Self-Services",
        description = "Settings for protected self-services, i.e. flows and token management that are accessible to authenticated users.")
public final class ProtectedSelfServicesConfig {

    /**
     * The flow settings demand at least one flow, so leaving this field null is the way to have
     * none.
     */
    @PluginProperty(displayName = "Self-Service Flows", description = "Flow-based protected self-services.", optional = true)
    private ProtectedSelfServiceFlowsConfig selfServiceFlows;

    /**
     * Field order sets the parameter order of the Lombok all-arguments constructor, so moving or
     * adding a field changes that signature. This type is license-restricted to the Airlock2FA
     * module affiliation.
     */
    @PluginProperty(displayName = "Airlock 2FA Device List", description = "Lists the Airlock 2FA devices of the user.", optional = true)
    private Airlock2FADeviceListSelfServiceRestConfig airlock2FADeviceList;

    /**
     * The mTAN list type carries no license restriction.
     */
    @PluginProperty(displayName = "mTAN Number List", description = "Lists the mTAN numbers of the user.", optional = true)
    private MtanNumberListSelfServiceRestConfig mtanNumberList;

    /**
     * Shares the DeviceToken license affiliation with the device token registration handler.
     */
    @PluginProperty(displayName = "Device Token List", description = "Lists the device tokens of the user.", optional = true)
    private DeviceTokenListSelfServiceRestConfig deviceTokenList;

    /**
     * Its type is license-restricted to the Cronto module affiliation.
     */
    @PluginProperty(displayName = "Cronto Device List", description = "Lists the Cronto devices of the user.", optional = true)
    private CrontoDeviceListSelfServiceRestConfig crontoDeviceList;

    /**
     * Its type is license-restricted to the FIDO module affiliation.
     */
    @PluginProperty(displayName = "FIDO Credential List", description = "Lists the FIDO credentials of the user.", optional = true)
    private FidoCredentialListSelfServiceRestConfig fidoCredentialList;

    /**
     * This type's license affiliation is OAuthAccountLinking, not the OAuthServer affiliation used
     * by the two OAuth 2.0 lists.
     */
    @PluginProperty(displayName = "Account Linking Lists", description = "Lists the accounts linked to the user.", optional = true)
    private AccountLinkingListsSelfServiceRestConfig accountLinkingLists;

    /**
     * The builder method takes the field's name, oAuth2SessionList, while the hand-written getter
     * capitalises it as getOAuth2SessionList.
     */
    @PluginProperty(displayName = "OAuth 2.0 Session List", description = "Lists the OAuth 2.0 sessions of the user.", optional = true)
    private OAuth2SessionListSelfServiceRestConfig oAuth2SessionList;

    /**
     * Like the mTAN list, the Remember-Me list type carries no license restriction.
     */
    @PluginProperty(displayName = "Remember-Me Device List", description = "Lists the Remember-Me devices of the user.", optional = true)
    private RememberMeDeviceListSelfServiceRestConfig rememberMeDeviceList;

    /**
     * Both OAuth 2.0 list types are license-restricted to the OAuthServer affiliation.
     */
    @PluginProperty(displayName = "OAuth 2.0 Consent List", description = "Lists the OAuth 2.0 consents of the user.", optional = true)
    private OAuth2ConsentListSelfServiceRestConfig oAuth2ConsentList;

    /**
     * Optional.ofNullable turns an unconfigured part into Optional.empty(); every getter below
     * follows the same pattern.
     */
    public Optional<ProtectedSelfServiceFlowsConfig> getSelfServiceFlows() {
        return Optional.ofNullable(selfServiceFlows);
    }

    public Optional<Airlock2FADeviceListSelfServiceRestConfig> getAirlock2FADeviceList() {
        return Optional.ofNullable(airlock2FADeviceList);
    }

    public Optional<MtanNumberListSelfServiceRestConfig> getMtanNumberList() {
        return Optional.ofNullable(mtanNumberList);
    }

    public Optional<DeviceTokenListSelfServiceRestConfig> getDeviceTokenList() {
        return Optional.ofNullable(deviceTokenList);
    }

    public Optional<CrontoDeviceListSelfServiceRestConfig> getCrontoDeviceList() {
        return Optional.ofNullable(crontoDeviceList);
    }

    public Optional<FidoCredentialListSelfServiceRestConfig> getFidoCredentialList() {
        return Optional.ofNullable(fidoCredentialList);
    }

    public Optional<AccountLinkingListsSelfServiceRestConfig> getAccountLinkingLists() {
        return Optional.ofNullable(accountLinkingLists);
    }

    /**
     * Presence is all a caller can learn here, since the referenced list type holds no properties.
     */
    public Optional<OAuth2SessionListSelfServiceRestConfig> getOAuth2SessionList() {
        return Optional.ofNullable(oAuth2SessionList);
    }

    public Optional<RememberMeDeviceListSelfServiceRestConfig> getRememberMeDeviceList() {
        return Optional.ofNullable(rememberMeDeviceList);
    }

    public Optional<OAuth2ConsentListSelfServiceRestConfig> getOAuth2ConsentList() {
        return Optional.ofNullable(oAuth2ConsentList);
    }
}

/*
 * Chooses the application (authentication flow) for an OAuth2 request, either from requested ACR
 * values or as a default target. Per-client override providers are consulted first on every call,
 * and the statically configured mappings and target flow are the fallback. ACR matching walks the
 * requested values in order and, for each, takes the first mapping with an equal ACR, so the
 * earliest requested ACR that has any mapping wins. Instances come from the Lombok builder, which
 * rejects null for any field.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.acr.AcrToApplicationId;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class OAuth2ApplicationFlowSelectionSettings {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ApplicationFlowSelectionSettings.class);

    @NonNull private final List<AcrToApplicationId> acrToAppIdMappings;

    @NonNull private final Optional<ApplicationId> targetFlowId;

    @NonNull private final AcrToApplicationIdMappingsProvider acrToAppIdMappingsOverrideProvider;

    @NonNull private final ApplicationIdProvider targetFlowIdOverrideProvider;

    public Optional<AcrToApplicationId> mapRequestedAcrToAppId(
            List<OpenIdConnectAcrValue> requested,
            OAuth2ClientId clientId) {

        // Overrides are fetched fresh for this client on each call; the provider's contract says
        // the list is never null.
        List<AcrToApplicationId> acrToApplicationIdMappingsOverride =
                acrToAppIdMappingsOverrideProvider.provideAcrToApplicationIdMappings(clientId);

        // An empty override list, or one with no mapping for any requested ACR, falls through to
        // the static mappings rather than returning empty.
        if (!acrToApplicationIdMappingsOverride.isEmpty()) {
            Optional<AcrToApplicationId> acrToAppId = mapRequestedAcrToAppId(requested, acrToApplicationIdMappingsOverride);
            if (acrToAppId.isPresent()) {
                LOG.info(String.format(
                        "Selected application ID %s from static client override based on requested ACR %s",
                        LogUtil.quote(acrToAppId.get().getAuthenticationFlowId()),
                        LogUtil.quote(acrToAppId.get().getAcr().name())));
                return acrToAppId;
            }
        }

        Optional<AcrToApplicationId> acrToAppId = mapRequestedAcrToAppId(requested, acrToAppIdMappings);
        if (acrToAppId.isPresent()) {
            LOG.info(String.format(
                    "Selected application ID %s from auth code flow based on requested ACR %s",
                    LogUtil.quote(acrToAppId.get().getAuthenticationFlowId()),
                    LogUtil.quote(acrToAppId.get().getAcr().name())));
        }
        return acrToAppId;
    }

    /**
     * The override provider's value wins when present; otherwise the configured targetFlowId,
     * which may itself be empty.
     */
    public Optional<ApplicationId> getTargetFlowId(OAuth2ClientId clientId) {
        return targetFlowIdOverrideProvider.provideDefaultApplicationId(clientId)
                .or(() -> targetFlowId);
    }

    /**
     * With requested [A, B] and mappings [B→x, A→y, A→z], A is checked first and yields A→y; B→x
     * is never reached although it comes first in the mapping list.
     */
    private static Optional<AcrToApplicationId> mapRequestedAcrToAppId(
            List<OpenIdConnectAcrValue> requested,
            List<AcrToApplicationId> acrToAppIdMappings) {

        // Pick first match in client order of preference.
        return requested.stream()
                .map(acr -> findFirstMatchingAcrMapping(acrToAppIdMappings, acr))
                .filter(Optional::isPresent) // ignore requested ACRs without matching flow
                .map(Optional::get)
                .findFirst();
    }

    private static Optional<AcrToApplicationId> findFirstMatchingAcrMapping(List<AcrToApplicationId> acrToAppIdMappings, OpenIdConnectAcrValue acr) {
        return acrToAppIdMappings.stream()
                .filter(mapping -> mapping.getAcr().equals(acr))
                .findFirst();
    }

}

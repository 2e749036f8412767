/*
 * Collects phone numbers and labels of mTAN tokens from three flow attributes into one immutable
 * map. The three attributes are the selected token, a pending change (old and new values) and a
 * token to be deleted. Each helper reads its own attribute through the shared FlowAttributeService
 * and writes only keys whose values are present. Because the helpers use distinct keys, the order
 * they run in does not change the result.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.MtanTokenFlowValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenChangeDescription;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenDeletionDescription;
import com.taldezo.iam.flow.shared.domain.model.mtan.SelectedMtanToken;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(MtanTokenFlowValueMapProviderConfig.class)
public final class MtanTokenFlowValueMapProvider implements ValueMapProvider {

    private final Provider<FlowAttributeService> attributes;

    @Inject
    MtanTokenFlowValueMapProvider(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        final Map<String, Object> map = new HashMap<>();

        // The three adders write disjoint keys, so none overwrites another's values.
        addSelectedMtanTokenValues(map);
        addChangedMtanTokenValues(map);
        addDeletedMtanTokenValues(map);

        // Map.copyOf yields an immutable map and rejects null values; every value put here comes
        // from a present Optional, so none is null.
        return Map.copyOf(map);
    }

    private void addChangedMtanTokenValues(Map<String, Object> map) {
        final Optional<MtanTokenChangeDescription> change =
                attributes.get().findAttribute(MtanTokenChangeDescription.class);
        // Old values come from the existing token held in the change description; with no change
        // or no existing token they stay empty.
        final Optional<String> existingPhoneNumber = change
                .flatMap(MtanTokenChangeDescription::getExistingToken)
                .map(SelectedMtanToken::getPhoneNumber)
                .map(PhoneNumber::getValue);
        final Optional<String> existingLabel = change
                .flatMap(MtanTokenChangeDescription::getExistingToken)
                .flatMap(SelectedMtanToken::getLabel);
        // When no new number was given the existing one is used. A change that only relabels a
        // token with number +41... therefore reports the same value under old-mtan-phone-number
        // and new-mtan-phone-number.
        final Optional<String> newPhoneNumber = change
                .flatMap(MtanTokenChangeDescription::getNewPhoneNumber)
                .map(PhoneNumber::getValue)
                .or(() -> existingPhoneNumber);
        // without a new label, the existing one is kept
        final Optional<String> newLabel = change
                .map(MtanTokenChangeDescription::getNewLabel)
                .flatMap(l -> l.hasValue() ? Optional.ofNullable(l.value()) : existingLabel);

        // Each key is written only when its Optional holds a value, so absent data leaves the key
        // out of the map.
        existingPhoneNumber
                .ifPresent(phoneNumber -> map.put("old-mtan-phone-number", phoneNumber));

        existingLabel
                .ifPresent(label -> map.put("old-mtan-label", label));

        newPhoneNumber
                .ifPresent(phoneNumber -> map.put("new-mtan-phone-number", phoneNumber));

        newLabel
                .ifPresent(label -> map.put("new-mtan-label", label));
    }

    /**
     * Adds the number and optional label of the token currently selected in the flow, if any.
     */
    private void addSelectedMtanTokenValues(Map<String, Object> map) {
        final Optional<SelectedMtanToken> selectedMtanToken =
                attributes.get().findAttribute(SelectedMtanToken.class);

        selectedMtanToken
                .map(SelectedMtanToken::getPhoneNumber)
                .map(PhoneNumber::getValue)
                .ifPresent(phoneNumber -> map.put("selected-mtan-phone-number", phoneNumber));

        selectedMtanToken
                .flatMap(SelectedMtanToken::getLabel)
                .ifPresent(label -> map.put("selected-mtan-label", label));
    }

    /**
     * Adds the number and optional label of the token named in a deletion description; without
     * that attribute no deleted-mtan keys are written.
     */
    private void addDeletedMtanTokenValues(Map<String, Object> map) {
        final Optional<SelectedMtanToken> tokenToBeDeleted =
                attributes.get().findAttribute(MtanTokenDeletionDescription.class)
                        .map(MtanTokenDeletionDescription::getTokenToBeDeleted);

        tokenToBeDeleted
                .map(SelectedMtanToken::getPhoneNumber)
                .map(PhoneNumber::getValue)
                .ifPresent(phoneNumber -> map.put("deleted-mtan-phone-number", phoneNumber));

        tokenToBeDeleted
                .flatMap(SelectedMtanToken::getLabel)
                .ifPresent(label -> map.put("deleted-mtan-label", label));
    }

}

package com.taldezo.iam.admin.domain.model.contextdata;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataAccessController;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemValidator;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Factory for ContextData transiting the admin application. An ContextData are transformed between their internal and managed
 * form, using UserProfileItems and visibility/editability is calculated based on the rules defined in the access controller.
 */
@RequiredArgsConstructor
public class AdminContextDataFactory implements ContextDataFactory {
    private final UserProfileItems   profileItems;
    private final ContextDataAccessController accessController;

    /** Create a ContextData instance from the internal AdminContextData fetched from persistence. */
    @Override
    public ContextData fromPersistency(Map<String, Object> persistentContextData) {
        return asContextData(persistentContextData,true);
    }

    /** Create a ContextData instance from the managed form provided by the admin application. */
    @Override
    public ContextData fromInput(Map<String, Object> inputContextData) {
        return asContextData(inputContextData,false);
    }


    /** Transform the provided AdminContextData internal data structure into a visibilty/editability decorated ContextData. */
    private ContextData asContextData(Map<String, Object> dataMap, boolean fromPersistency) {
        // One item is built per map entry. Entries with no matching profile item are kept with
        // their raw value instead of being dropped.
        Set<ContextDataItem<?>> items = new HashSet<>();
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            Optional<UserProfileItemDetails> profileItem = profileItems.forContextData(entry.getKey());
            items.add(createContextDataItem(fromPersistency, entry, profileItem, dataMap));
        }

        return new ContextDataImpl(items);
    }

    /** Create a visibilty/editability decorated ContextDataItem. */
    private ContextDataItemImpl<?> createContextDataItem(boolean fromPersistency, Map.Entry<String, Object> entry, Optional<UserProfileItemDetails> profileItem, Map<String, Object> contextData) {
        if (profileItem.isPresent()) {
            // Values from persistence are used exactly as the profile item transforms them. For
            // input values, a null transform result falls back to the raw input, so input the
            // profile item does not convert is kept unchanged.
            Object value = fromPersistency
                    ? profileItem.get().transformFromPersistency(entry.getValue())
                    : Optional.ofNullable(profileItem.get().transformToPersistency(entry.getValue())).orElse(entry.getValue());

            // The validator checks against the same profile item, passing null when there is no
            // original value. Its third argument is always null.
            return new ContextDataItemImpl<>(entry.getKey(), value, accessController.isVisible(entry.getKey()),
                    isEditable(entry, profileItem, contextData),
                    Optional.of((ContextDataItemValidator) (newValue, originalValue) -> profileItem.get().validate(newValue, originalValue.orElse(null)
                            ,null)));
        } else {
            // Without a profile item the raw value is kept and no validator is attached.
            return new ContextDataItemImpl<>(entry.getKey(), entry.getValue(), accessController.isVisible(entry.getKey()),
                    isEditable(entry, profileItem, contextData), Optional.empty());
        }
    }

    private boolean isEditable(Map.Entry<String, Object> entry, Optional<UserProfileItemDetails> profileItem, Map<String, Object> contextData) {
        // The access controller is checked first. A profile item can only take editability away,
        // never grant it.
        if (!accessController.isEditable(entry.getKey())) {
            return false;
        }

        // The whole context data map is passed, so whether one item is modifiable may depend on
        // other entries. An item without a profile item is editable whenever the access controller
        // allows it.
        return profileItem.map(item -> item.isModifiable(contextData))
                .orElse(true);
    }
}

package com.taldezo.iam.flow.shared.domain.service.user;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;

import java.util.List;
import java.util.Optional;

/**
 * Handler for changes to editable items.
 *
 * @param <T> the type of the value of an editable item handled by this service
 */
public interface EditableItemChangeService<T> {
    /**
     * The list implementation also passes item ids here before dispatching a change.
     */
    boolean canHandle(String componentId);

    /**
     * An absent value arrives as Optional.empty, never as null.
     */
    ValidationResult handleItemChange(String itemId, Optional<Object> value);

    ValidationResult validateAllData();

    List<UserDataItemInfo<T>> getItemInfos();
}

/*
 * Composite that routes editable-item changes to the first registered service able to handle an
 * item id, and combines validation and item infos across all services. Routing is by list order,
 * so when several services claim the same key, the earlier one wins. The list is filled through
 * the Lombok builder, one service per call.
 */
package com.taldezo.iam.flow.shared.domain.service.user;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

/** Standard implementation of {@link EditableItemChangeServiceList}. */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class EditableItemChangeServiceListImpl implements EditableItemChangeServiceList {

    /**
     * Must not be null; the order of this list decides which service handles a key claimed by
     * several.
     */
    @NonNull @Singular
    private final List<EditableItemChangeService<?>> services;

    @Override
    public boolean canHandle(String componentId) {
        return serviceForKey(componentId).isPresent();
    }

    @Override
    public ValidationResult handleItemChange(String itemId, Optional<Object> value) {
        // Callers should check canHandle first, because a key that no service claims makes
        // orElseThrow throw NoSuchElementException.
        return serviceForKey(itemId).orElseThrow().handleItemChange(itemId, value);
    }

    @Override
    public ValidationResult validateAllData() {
        var result = ValidationResult.valid();
        // mergeWith is called on the one result begun as valid, once per service in list order;
        // its return value is not used.
        services.forEach(service -> result.mergeWith(service.validateAllData()));
        return result;
    }

    @Override
    public List<UserDataItemInfo<Object>> getItemInfos() {
        return services.stream().flatMap(this::streamItemInfos).toList();
    }

    private Stream<UserDataItemInfo<Object>> streamItemInfos(EditableItemChangeService<?> service) {
        // The raw cast widens each service's typed infos to UserDataItemInfo<Object> so services
        // with different value types can share one list.
        return service.getItemInfos().stream().map(UserDataItemInfo.class::cast);
    }

    private Optional<EditableItemChangeService<?>> serviceForKey(String key) {
        return services.stream().filter(service -> service.canHandle(key)).findFirst();
    }
}

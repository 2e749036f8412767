/*
 * Marker attribute scoped to the multi-flow, with no fields, so its presence is the only
 * information it carries. Lombok equality with no fields makes all instances equal, mapify
 * produces an empty MapifiedValues, and demapify ignores its input.
 */
package com.taldezo.iam.flow.domain.service.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class UserIdentifiedUponFlowStart implements MultiFlowScopedFlowAttribute<UserIdentifiedUponFlowStart> {

    @Override
    public UserIdentifiedUponFlowStart mergeWith(UserIdentifiedUponFlowStart newAttribute) {
        // Merging keeps the newer instance; since instances carry no state, the result is
        // equivalent either way.
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return new MapifiedValues();
    }

    public static UserIdentifiedUponFlowStart demapify(MapifiedValues values) {
        return new UserIdentifiedUponFlowStart();
    }
}

/*
 * Holds a list of query restrictions. noRestrictions supplies an empty immutable list for queries
 * that have no filter.
 */
package com.taldezo.iam.admin.domain.model.user;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;

@Getter
@RequiredArgsConstructor
public final class Restrictions {

    private final List<Restriction> restrictions;

    public static Restrictions noRestrictions() {
        return new Restrictions(List.of());
    }
}

/*
 * Holds a list of restriction providers; the Lombok builder accepts them one at a time or as a
 * whole collection.
 */
package com.taldezo.iam.common.application.query.restriction;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import java.util.List;

@Builder
@Getter
@AllArgsConstructor
public class RestrictionProviders {

    @Singular
    private List<QueryFilterRestrictionProvider> providers;
}

/*
 * Immutable bundle of query configuration (restriction providers, fixed restrictions and two
 * case-sensitivity flags), created only through the Lombok builder on the private constructor and
 * read through fluent getters such as restrictions().
 */
package com.taldezo.iam.common.application.query;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.application.query.restriction.RestrictionProviders;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import java.util.List;

@Getter
@Accessors(fluent = true)
public final class QuerySettings {

	private final RestrictionProviders restrictionProviders;
	private final List<Restriction> restrictions;
	private final boolean caseSensitivityDefault;
	private final boolean allowsCaseInsensitiveContextDataSearch;

	@Builder
	private QuerySettings(RestrictionProviders restrictionProviders, List<Restriction> restrictions,
			boolean caseSensitivityDefault, boolean allowsCaseInsensitiveContextDataSearch) {
		// falls back to empty providers when none are given
		this.restrictionProviders = restrictionProviders != null ? restrictionProviders
				: RestrictionProviders.builder().build();
		// Unlike the providers, the list is kept exactly as passed, so leaving it unset on the
		// builder stores null.
		this.restrictions = restrictions;
		this.caseSensitivityDefault = caseSensitivityDefault;
		this.allowsCaseInsensitiveContextDataSearch = allowsCaseInsensitiveContextDataSearch;
	}

}

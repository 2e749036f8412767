/*
 * Holds a list of terms-of-service entries as step result data and converts it to and from
 * mapified values under the key "entries". Each element is converted by the entry's own mapify and
 * demapify.
 */
package com.taldezo.iam.flow.shared.domain.model.termsofservice;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import java.util.Collection;
import java.util.List;

import lombok.Value;

@Value
public class TermsOfServiceEntries implements StepResultDataCollection<TermsOfServiceEntry>, Mapifiable {
	private static final String ENTRIES_KEY = "entries";

	List<TermsOfServiceEntry> entries;

	@Override
	public Collection<TermsOfServiceEntry> getElements() {
		return this.entries;
	}

	@Override
	public MapifiedValues mapify() {
		// putIfNotEmpty leaves the key out when the list is empty, so after a round trip an empty
		// list comes back as a missing key for demapify to read.
		return mapifiedValues()
				.putIfNotEmpty(ENTRIES_KEY, mapifyCollection(this.entries, TermsOfServiceEntry::mapify))
				.build();
	}

	public static TermsOfServiceEntries demapify(final MapifiedValues mapifiedValues) {
		return new TermsOfServiceEntries(mapifiedValues.demapifyList(ENTRIES_KEY, TermsOfServiceEntry::demapify));
	}

}

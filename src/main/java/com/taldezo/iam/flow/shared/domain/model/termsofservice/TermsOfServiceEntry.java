/*
 * Pairs a terms-of-service tag with its disclaimer text and converts the pair to and from mapified
 * values. The tag is stored by name under "tag" and the text under "disclaimer".
 */
package com.taldezo.iam.flow.shared.domain.model.termsofservice;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.domain.model.termsofservice.TermsOfServiceTag;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.Value;

@Value
public class TermsOfServiceEntry implements StepResultData {
	private static final String DISCLAIMER_KEY = "disclaimer";
	private static final String TAG_KEY = "tag";

	TermsOfServiceTag tag;
	String disclaimerText;

	public MapifiedValues mapify() {
		// Only the tag's name is stored, and demapify rebuilds the tag from it; a null tag throws
		// NullPointerException here.
		return mapifiedValues()
				.put(TAG_KEY, this.tag.getName())
				.put(DISCLAIMER_KEY, this.disclaimerText)
				.build();
	}

	public static TermsOfServiceEntry demapify(final MapifiedValues mapifiedValues) {
		return new TermsOfServiceEntry(new TermsOfServiceTag(mapifiedValues.get(TAG_KEY)),
				mapifiedValues.get(DISCLAIMER_KEY));
	}

}

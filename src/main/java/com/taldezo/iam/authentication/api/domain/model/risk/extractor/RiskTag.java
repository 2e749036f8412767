/*
 * A named risk tag that may or may not carry a flow Tag.
 */
package com.taldezo.iam.authentication.api.domain.model.risk.extractor;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.util.Optional;

public interface RiskTag {
	String getName();
	Optional<Tag> getTag();
}

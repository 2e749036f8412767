/*
 * Immutable risk tag pairing a name with an optional flow Tag, printed as the Tag when present and
 * otherwise as the name.
 */
package com.taldezo.iam.authentication.domain.model.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.util.Optional;

/**
 * Implementation of {@link RiskTag}. Immutable.
 */
public record RiskTagImpl(String name, Optional<Tag> tag)
        implements RiskTag {

    /**
     * Record equality compares both fields, so this name-only tag is not equal to a same-named tag
     * that carries a Tag.
     */
    public static RiskTag of(String riskTag) {
        return new RiskTagImpl(riskTag, Optional.empty());
    }

    @Override
    public String toString() {
        return tag.map(Tag::toString)
                .orElse(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Optional<Tag> getTag() {
        return tag;
    }
}

package com.taldezo.iam.authentication.domain.model.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holder object for the tags extracted by a plugin.
 */
@EqualsAndHashCode
public class RiskTags {

    /** the set of extracted tags. */
    private final Set<RiskTag> riskTags;

    /**
     * creates an empty RiskTags object.
     */
    public RiskTags() {
        // Shared immutable empty set, so containsRiskTag is always false.
        riskTags = Collections.emptySet();
    }

    /**
     * creates an immutable RiskTags object.
     * @param riskTags the set of risk tags; a null set is not allowed.
     */
    public RiskTags(final Set<RiskTag> riskTags) {
        // Wraps rather than copies: later changes to the passed set show through this view, and a
        // null set throws NullPointerException.
        this.riskTags = Collections.unmodifiableSet(riskTags);
    }

    /**
     * checks containment of tag {@code tag} in the RiskTags set.
     * @param tag must not be {@code null}.
     * @return true if {@code this} object contains tag {@code tag}
     */
    public boolean containsRiskTag(RiskTag tag) {
        return (riskTags.contains(tag));
    }

    /**
     * retrieves the unmodifiable set of risk tags.
     * @return the unmodifiable set of risk tags.
     */
    public Set<RiskTag> getRiskTags() {
        return riskTags;
    }

    @Override
    public String toString() {
        // Example: tags named a and b give RiskTags["a", "b"], in the set's iteration order.
        return getClass().getSimpleName() + getRiskTagsAsString();
    }

    /**
     * Formats the set of tags to a string representation.
     * @return 1. Empty tag set results in string "[]".
     *         2. An exactly one element set results in string ["tagname"].
     *         3. Empty tags are shown as empty quotes in string representation: [""].
     *         4. Multiple tags are concatenated: ["tagname1", "tagname2"]
     */
    public String getRiskTagsAsString() {
        // A null element fails fast here with NullPointerException from checkNotNull.
        String tags = riskTags.stream()
               .map((input) -> "\"" + Preconditions.checkNotNull(input, "no null tags expected").getName() + "\"")
               .collect(Collectors.joining(", "));

        return "[" + tags + "]";
    }

}

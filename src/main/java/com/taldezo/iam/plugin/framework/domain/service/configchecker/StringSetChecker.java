/*
 * Compares two string sets and reports one element found in only one of them. Elements of the
 * first set missing from the second are checked first. Equal sets, including two empty ones, give
 * an equal result.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import com.google.common.collect.Sets;

import java.util.Set;

public final class StringSetChecker extends AbstractNullAwareChecker<Set<String>> {

    @Override // NOPMD iterate throughput all conditions
    protected EqualityDescription internalAreEqual(Set<String> t1, Set<String> t2) {
        // Sets.difference returns a view, and iterator().next() reports whichever missing element
        // that view yields first, not all of them.
        Set<String> diffs = Sets.difference(t1, t2);
        if (!diffs.isEmpty()) {
            return EqualityDescription.nonEqualResult(String.format(
                    "Plugin property map 1 has property not in map 2: \"%s\"", diffs.iterator().next()));
        }
        diffs = Sets.difference(t2, t1);
        if (!diffs.isEmpty()) {
            return EqualityDescription.nonEqualResult(String.format(
                    "Plugin property map 2 has property not in map 1: \"%s\"", diffs.iterator().next()));
        }
        return EqualityDescription.equalResult();
    }
}

package com.taldezo.iam.core.misc.persistency;

/**
 * termToSearch must not be null; valueToSearchIn may be. Both SearchStrategy constants ignore
 * case, so EXACT matches "alice" against "Alice".
 */
public interface SearchStrategyMatcher {

    /**
     * Determines whether the given {@code termToSearch} should cause the semantics-specific match with
     * {@code valueToSearchIn}.
     * <p>
     * For example, {@link SearchStrategy#CONTAINS} checks if {@code valueToSearchIn} contains {@code termToSearch}, while
     * {@link SearchStrategy#EXACT} evaluates if the values are exactly the same.
     *
     * @param termToSearch a not<code>null</code> search term.
     * @param valueToSearchIn not necessarily not<code>null</code>.
     *
     * @return whether the {@code termToSearch} matches {@code valueToSearchIn} according to the search strategy
     *         semantics.
     */
    boolean matches(String termToSearch, Object valueToSearchIn);
}

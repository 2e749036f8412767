package com.taldezo.iam.common.domain.service.state;

import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * Key in a {@link StateRepository}. To allow for different types of {@link StateRepositoryKey}s the type is encoded in
 * the string value.
 *
 * @see StateEntryType
 * @see StateRepository
 */
@Value
public class StateRepositoryKey {

    String id;

    StateEntryType stateEntryType;

    public StateRepositoryKey(String id, StateEntryType stateEntryType) {
        this.id = id;
        // Only the identifier is kept, inside a private record. A key built from an enum constant
        // and one built from a custom type with the same identifier are therefore equal. A null
        // type throws here.
        this.stateEntryType = new ImmutableStateEntryType(stateEntryType.identifier());
    }

    public String value() {
        // Example: id "abc" with USER gives "user:abc".
        return stateEntryType.identifier() + ":" + id;
    }

    /**
     * @return id
     */
    public String id() {
        return id;
    }

    /**
     * @return stateEntryType
     */
    public StateEntryType stateEntryType() {
        return stateEntryType;
    }

    /**
     * Compares identifiers rather than type objects, so any StateEntryType with the same
     * identifier matches.
     */
    public boolean hasStateEntryType(StateEntryType entryType) {
        return stateEntryType.identifier().equals(entryType.identifier());
    }

    @Override
    public String toString() {
        return value();
    }

    /**
     * A type which represents a set of {@link StateRepository} entries.
     */
    public interface StateEntryType {

        /**
         * Unique identifier of this type. The identifier will be stored as part of {@link StateRepositoryKey} value.
         */
        String identifier();
    }

    /**
     * The set of standard {@link StateRepository} identifiers.
     */
    @RequiredArgsConstructor
    public enum StandardStateEntryType implements StateEntryType {

        /**
         * Entries of the session plugin.
         */
        SESSION("session"),

        /**
         * Entries of the user plugin.
         */
        USER("user");

        private final String identifier;

        @Override
        public String identifier() {
            return identifier;
        }
    }

    /**
     * Immutable state entry type identifier holder.
     */
    private record ImmutableStateEntryType(String identifier) implements StateEntryType {
    }
}

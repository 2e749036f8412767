/*
 * Outcome of resolving a name to a numeric value. It tells "nothing was attempted" apart from
 * "work was done", and in the second case the value may still be empty.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Optional;

@AllArgsConstructor
@EqualsAndHashCode @ToString
@Accessors(fluent = true)
public final class NameValueResolved {
    /**
     * Constant for the no-work case; because of value equality it equals any instance built with
     * false and an empty Optional.
     */
    public static final NameValueResolved NO_RESOLVING = new NameValueResolved(false, Optional.empty());

    @Getter private final boolean didSomeWork;
    @Getter private final Optional<Long> resolvedValue;


    public static NameValueResolved resolved(final Optional<Long> value) {
        return new NameValueResolved(true, value);
    }
}

package com.taldezo.iam.login.api.domain.model.location.interpret;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.util.Map;

/**
 * Interpretation result of a URI. It contains a map of key values.
 *
 * @see LocationInterpreters#interpret(java.net.URI)
 */
@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class LocationInterpretation {
    /**
     * Held as passed, with no copy or null check; equality compares map entries, not identity.
     */
    private final Map<String, String> interpretations;
}

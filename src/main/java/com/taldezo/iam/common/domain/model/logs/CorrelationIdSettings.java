/*
 * Immutable settings holder built through Lombok's builder and read with fluent accessors such as
 * headerName().
 */
package com.taldezo.iam.common.domain.model.logs;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Where a request carries its correlation id (the header name) and the pattern a value must match
 * to be taken.
 */
@Value
@Builder
@Accessors(fluent = true)
public class CorrelationIdSettings {

    String headerName;
    /**
     * Kept as a compiled Pattern, so each request only matches and nothing is recompiled.
     */
    Pattern validationPattern;
}

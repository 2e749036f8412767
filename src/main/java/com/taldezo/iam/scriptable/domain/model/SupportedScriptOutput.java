/*
 * Immutable pairing of an output's declared type with whether it must be present.
 */
package com.taldezo.iam.scriptable.domain.model;

import lombok.Builder;
import lombok.Value;

/**
 * A declared script output: the type of its value and whether the script must return it.
 */
@Value
@Builder
public class SupportedScriptOutput {
    SupportedScriptOutputType outputType;
    boolean required;
}

/*
 * Immutable value holding the source text of one script.
 */
package com.taldezo.iam.scriptable.domain.model;

import lombok.Value;

/**
 * The source code of a configured script.
 */
@Value
public class IamScript {
    String script;
}

/*
 * Immutable pair of an identifier and the secret value a script reads by it.
 */
package com.taldezo.iam.scriptable.domain.model;

import lombok.ToString;
import lombok.Value;

/**
 * A secret that a script reads by its identifier. The secret never appears in toString.
 */
@Value
public class ScriptSecret {
    String identifier;
    @ToString.Exclude
    String secret;
}

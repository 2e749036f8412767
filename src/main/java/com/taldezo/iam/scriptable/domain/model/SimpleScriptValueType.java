/*
 * Names the simple types an output declaration can require of a returned value.
 */
package com.taldezo.iam.scriptable.domain.model;

/**
 * The simple value types a script may return. Numbers reach Java as Long when they have no
 * fractional part and as Double otherwise.
 */
public enum SimpleScriptValueType {
    STRING,
    NUMBER,
    INTEGER,
    BOOLEAN
}

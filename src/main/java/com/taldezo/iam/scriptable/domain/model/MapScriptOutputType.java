package com.taldezo.iam.scriptable.domain.model;

/**
 * A map output with string keys, declared key by key or with one type for all values.
 */
public sealed interface MapScriptOutputType extends SupportedScriptOutputType
        permits ExplicitMapScriptOutputType, UniformMapScriptOutputType {
}

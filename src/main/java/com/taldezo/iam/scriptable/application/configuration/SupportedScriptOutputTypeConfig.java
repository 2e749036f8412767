package com.taldezo.iam.scriptable.application.configuration;

/**
 * The type of a value that a script returns: a simple value, a list or a map.
 */
public interface SupportedScriptOutputTypeConfig {
}

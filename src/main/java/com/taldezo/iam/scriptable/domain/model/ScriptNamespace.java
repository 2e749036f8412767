/*
 * Adds, tests and strips one fixed "name:" prefix on result keys, computed once in the constructor
 * from the optional config.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.scriptable.application.configuration.ScriptNamespaceConfig;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The namespace of script results. Results are stored under "name:key"; results of the default
 * namespace (no config) under ":key". Since names never contain ':', each stored key belongs to
 * exactly one namespace.
 */
@ToString
@EqualsAndHashCode
public final class ScriptNamespace {

    private static final String SEPARATOR = ":";

    private final String prefix;

    public ScriptNamespace(@Nullable ScriptNamespaceConfig config) {
        // A missing config and a config without a name both give the default prefix ":".
        String name = config == null || config.getName() == null ? "" : config.getName();
        this.prefix = name + SEPARATOR;
    }

    public String addNamespace(String key) {
        return prefix + key;
    }

    public boolean isInNamespace(String key) {
        // With prefix "ns:", key "ns:x" matches and ":x" does not.
        return key.startsWith(prefix);
    }

    /**
     * Only meaningful for keys that are {@link #isInNamespace(String) in this namespace}.
     */
    public String removeNamespace(String key) {
        // Cuts off as many characters as the prefix has without checking them, e.g. "ns:x" gives
        // "x".
        return key.substring(prefix.length());
    }
}

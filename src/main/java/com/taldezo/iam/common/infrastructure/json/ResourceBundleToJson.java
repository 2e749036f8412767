/*
 * Builds nested maps from dotted keys by walking or creating one map per key segment and storing
 * the text at the last one.
 */
package com.taldezo.iam.common.infrastructure.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Turns flat i18n properties into the nested JSON object the UI reads: each '.' in a key opens a
 * nested object, so "login.title=Log in" becomes {"login": {"title": "Log in"}}. Keys are taken in
 * sorted order; where a key is both a text and the parent of other keys, the nested object wins.
 */
public class ResourceBundleToJson {

    public Map<String, Object> toJsonObject(ResourceBundle bundle) {
        // getKeys also lists keys inherited from parent bundles, so those are included.
        Map<String, String> properties = new TreeMap<>();
        Collections.list(bundle.getKeys()).forEach(key -> properties.put(key, bundle.getString(key)));
        return toJsonObject(properties);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toJsonObject(Map<String, String> properties) {
        Map<String, Object> json = new LinkedHashMap<>();
        // Sorting puts "a" before "a.b", so a text is stored first and later replaced by the
        // object its child keys need. putIfAbsent keeps the first text when two keys reach the
        // same leaf.
        new TreeMap<>(properties).forEach((key, value) -> {
            String[] path = key.split("\\.");
            Map<String, Object> node = json;
            for (int i = 0; i < path.length - 1; i++) {
                Object child = node.get(path[i]);
                // A missing child, or a text in the way, is replaced by a new map. For example,
                // "a=x" and "a.b=y" give {"a": {"b": "y"}}.
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(path[i], child);
                }
                node = (Map<String, Object>) child;
            }
            node.putIfAbsent(path[path.length - 1], value);
        });
        return json;
    }
}

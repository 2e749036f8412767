/*
 * Fixed prefix-to-URI lookup for XPath. The constructor copies the map, forward lookups fall back
 * to the null namespace, and reverse lookups scan the entries for a matching URI.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A fixed mapping of namespace prefixes to namespace URIs, for XPath expressions.
 */
final class SimpleNamespaceContext implements NamespaceContext {

    private final Map<String, String> uriByPrefix;

    SimpleNamespaceContext(Map<String, String> uriByPrefix) {
        // Map.copyOf throws NullPointerException on a null map, key or value, and later changes to
        // the caller's map are not seen.
        this.uriByPrefix = Map.copyOf(uriByPrefix);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        // Unknown prefixes get the no-namespace URI instead of null.
        return uriByPrefix.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // When several prefixes share a URI, which one is returned is not defined, because
        // Map.copyOf gives no iteration order. No match gives null.
        return uriByPrefix.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        // Returns every matching prefix, or an empty iterator when none match.
        return uriByPrefix.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI))
                .map(Map.Entry::getKey).iterator();
    }
}

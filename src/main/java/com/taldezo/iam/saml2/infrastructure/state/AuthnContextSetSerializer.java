/*
 * Stores a set of AuthnContext values as JSON by turning each one into XML with
 * AuthnContextSerializer, then rebuilds the set from those strings.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.sun.identity.saml2.assertion.AuthnContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class AuthnContextSetSerializer implements Serializer<Set<AuthnContext>> {

    private static final String KEY = "contexts";
    private static final AuthnContextSerializer CONTEXT_SERIALIZER = new AuthnContextSerializer();

    @Override
    public String mapToStore(Set<AuthnContext> contexts) {
        // Yields a one-key object such as {"contexts": [xml1, xml2]}; an empty set gives an empty
        // list.
        return JsonCoding.toJson(Map.of(KEY, contexts.stream().map(CONTEXT_SERIALIZER::mapToStore).toList()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<AuthnContext> mapFromStore(String serialized) {
        final List<String> serializedContexts = (List<String>) JsonCoding.fromJson(serialized).get(KEY);
        // Collected into a mutable HashSet, one element per stored string, in no particular order.
        return serializedContexts.stream()
                .map(CONTEXT_SERIALIZER::mapFromStore)
                .collect(Collectors.toCollection(HashSet::new));
    }
}

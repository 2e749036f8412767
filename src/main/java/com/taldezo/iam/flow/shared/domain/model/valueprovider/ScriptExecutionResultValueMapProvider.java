/*
 * Exposes the attributes of the flow's ScriptExecutionResultFlowAttribute that fall in the
 * injected script namespace, with the namespace removed from their keys. Entries outside the
 * namespace are dropped. Without the attribute the result is an empty map.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.ScriptExecutionResultValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.ScriptExecutionResultFlowAttribute;
import com.taldezo.iam.scriptable.domain.model.ScriptNamespace;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

@LogicForConfig(ScriptExecutionResultValueMapProviderConfig.class)
public final class ScriptExecutionResultValueMapProvider implements ValueMapProvider {

    private final Provider<FlowAttributeService> attributes;
    private final Provider<ScriptNamespace> namespace;

    @Inject
    public ScriptExecutionResultValueMapProvider(Provider<FlowAttributeService> attributes,
            Provider<ScriptNamespace> namespace) {
        this.attributes = attributes;
        this.namespace = namespace;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // An absent attribute yields an empty map rather than null.
        return attributes.get().findAttribute(ScriptExecutionResultFlowAttribute.class)
                .map(ScriptExecutionResultFlowAttribute::getAttributes)
                .map(this::filterNamespace)
                .orElse(Collections.emptyMap());
    }

    /**
     * Each key is tested against the namespace and then stripped of it. Collectors.toMap throws
     * IllegalStateException if two keys become equal after stripping, and NullPointerException on
     * a null value.
     */
    private Map<String, Object> filterNamespace(Map<String, Object> map) {
        return map.entrySet().stream()
                .filter(e -> namespace.get().isInNamespace(e.getKey()))
                .map(e -> Map.entry(namespace.get().removeNamespace(e.getKey()), e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}

/*
 * Turns a property into a YAML mapping node. A subclass hook adds its own entries first; then the
 * optional env, context and var modifiers are appended in that order when present, so the subclass
 * keys lead the mapping. A var string is parsed into a configuration variable and written as a
 * nested mapping rather than as plain text. The static check reports whether any of the three
 * modifiers is set.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

/**
 * YAML representer for {@link Property} objects.
 */
abstract class RepresentProperty extends AbstractIamNodeRepresenter {

    RepresentProperty(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public Node representData(Object o) {
        // Passing any object that is not a Property fails here with a ClassCastException.
        Property property = (Property) o;

        NodeTupleCollector collector = new NodeTupleCollector(representer());
        representSpecificAttributes(property, collector);
        property.getEnvId().ifPresent(env -> collector.addTuple("env", env));
        property.getContext().ifPresent(ctx -> collector.addTuple("context", ctx));
        // var becomes a nested mapping: a sensitive variable gives var: {name: ..., sensitive:
        // true}, a non-sensitive one only the name.
        property.getVariable().ifPresent(var -> collector.addTuple("var", collectConfigVariable(var)));
        return new MappingNode(Tag.MAP, collector.getNodeTuples(), representer().getDefaultFlowStyle());
    }

    protected abstract void representSpecificAttributes(Property property, NodeTupleCollector collector);

    /**
     * True when at least one of env, context or var is present, which is exactly when
     * representData adds anything beyond the subclass entries.
     */
    public static boolean propertyHasModifiers(Property property) {
        return property.getEnvId().isPresent()
            || property.getContext().isPresent()
            || property.getVariable().isPresent();
    }

    private Node collectConfigVariable(String configVariable) {
        NodeTupleCollector collector = new NodeTupleCollector(representer());
        ConfigurationVariable realVariable = ConfigurationVariable.parse(configVariable);
        collector.addTuple("name", realVariable.name());
        // The sensitive key is written only when true and never as false.
        if (realVariable.sensitive()) {
            collector.addTuple("sensitive", true);
        }
        return new MappingNode(Tag.MAP, collector.getNodeTuples(), representer().getDefaultFlowStyle());
    }
}

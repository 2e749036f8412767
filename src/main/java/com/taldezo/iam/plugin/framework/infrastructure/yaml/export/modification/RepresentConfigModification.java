/*
 * Builds the YAML mapping shared by config modifications. A subclass hook adds type-specific
 * entries first. The optional context, env, failOnError and comment entries follow in that order
 * when present. The result is a mapping node in the representer's default flow style. Subclasses
 * narrow the modification type further through their own hooks.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.AbstractIamNodeRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

/**
 * The implementation for most common attributes of a config representer in yaml.
 */
public abstract class RepresentConfigModification extends AbstractIamNodeRepresenter {

    protected RepresentConfigModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public Node representData(Object o) {
        // Any non-ConfigModification argument fails with a ClassCastException.
        ConfigModification modification = (ConfigModification) o;

        NodeTupleCollector collector = new NodeTupleCollector(representer());
        // Runs before the common keys so type-specific fields lead the mapping; reordering these
        // calls changes the key order in the exported YAML.
        representSpecificAttributes(modification, collector);
        modification
            .context().ifPresent(ctx -> collector.addTuple("context", ctx));
        modification.env().ifPresent(env -> collector.addTuple("env", env));
        // failOnError appears only when explicitly set, so an unset flag leaves no key rather than
        // a default value.
        modification.failOnError().ifPresent(failOnError -> collector.addTuple("failOnError", failOnError));
        modification.comment().ifPresent(comment -> collector.addTuple("comment", comment));
        return new MappingNode(Tag.MAP, collector.getNodeTuples(), representer().getDefaultFlowStyle());
    }

    protected abstract void representSpecificAttributes(ConfigModification modification, NodeTupleCollector collector);
}

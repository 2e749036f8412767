/*
 * Adds the fields shared by property modifications, which are the target plugin, its type in
 * short-name form and the property name. It then hands the rest to a narrower hook, where each
 * concrete subclass decides which extra keys follow.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigPropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.RepresentConfigModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

/**
 * The implementation for most common attributes of a config representer in yaml.
 */
public abstract class RepresentConfigPropertyModification extends RepresentConfigModification {

    protected RepresentConfigPropertyModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    protected void representSpecificAttributes(ConfigModification modification, NodeTupleCollector collector) {
        // A modification that is not a property modification fails this cast with a
        // ClassCastException.
        ConfigPropertyModification propertyModification = (ConfigPropertyModification) modification;
        collector.addTuple("plugin", propertyModification.plugin());
        // pluginType goes through the same short-name transform that connect modifications use for
        // destinationType.
        collector.addTuple("pluginType",
            representer().transformTypeToShortName(propertyModification.pluginType()));
        collector.addTuple("property", propertyModification.property());
        // Called after the three shared keys, so subclass entries follow property.
        representSpecificPropertyAttributes(propertyModification, collector);
    }

    protected abstract void representSpecificPropertyAttributes(ConfigPropertyModification modification, NodeTupleCollector collector);
}

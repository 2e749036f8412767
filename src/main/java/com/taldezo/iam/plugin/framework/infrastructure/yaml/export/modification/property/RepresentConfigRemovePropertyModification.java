/*
 * Represents removing a whole property, which needs no keys beyond plugin, pluginType and
 * property, so its hook writes nothing.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigPropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigRemovePropertyModification extends RepresentConfigPropertyModification {

    public RepresentConfigRemovePropertyModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    /**
     * The empty hook leaves only the shared property keys plus any optional context, env,
     * failOnError and comment.
     */
    @Override
    protected void representSpecificPropertyAttributes(
        ConfigPropertyModification propertyModification,
        NodeTupleCollector nodeTupleCollector) {
    }
}

/*
 * Writes the value inserted by a simple-list insertion, followed by its index when the position is
 * an index. Appending at the end adds no index.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.connect.InsertionPosition;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigInsertSimpleListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigPropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigInsertSimpleListElementModification extends RepresentConfigPropertyModification {

    public RepresentConfigInsertSimpleListElementModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public void representSpecificPropertyAttributes(
        ConfigPropertyModification propertyModification,
        NodeTupleCollector collector) {

        if (propertyModification instanceof ConfigInsertSimpleListElementModification insertSimpleListElement) {
            // value is added before the position, so the keys appear as value, then index.
            collector.addTuple("value", insertSimpleListElement.value());
            // Unlike the connect-to-list representer, this one accepts only AtIndex and AtEnd;
            // After and Before reach the default branch and throw IllegalStateException naming the
            // position class.
            switch (insertSimpleListElement.position()) {
                case InsertionPosition.AtIndex atIndex -> collector.addTuple("index", atIndex.index());
                case InsertionPosition.AtEnd ignored -> {
                }
                default -> throw new IllegalStateException("Unexpected position: " + insertSimpleListElement.position().getClass().getName());
            }
        } else {
            // Other property modification types are rejected rather than partly written.
            throw new IllegalStateException("Unexpected modification type: " + propertyModification.getClass().getName());
        }
    }
}

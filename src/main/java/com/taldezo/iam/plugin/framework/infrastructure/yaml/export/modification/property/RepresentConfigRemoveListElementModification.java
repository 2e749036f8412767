/*
 * Writes which list element a removal targets, either by position under index or by value under
 * element.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigPropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemoveListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.DeletionTarget;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigRemoveListElementModification extends RepresentConfigPropertyModification {

    public RepresentConfigRemoveListElementModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public void representSpecificPropertyAttributes(
        ConfigPropertyModification modification,
        NodeTupleCollector collector) {

        if (modification instanceof ConfigRemoveListElementModification removeListElement) {
            // The switch has no default, so it relies on the deletion target type being sealed.
            // Exactly one key is written: a ByIndex target of 2 gives index: 2, and a ByValue
            // target of a gives element: a.
            switch (removeListElement.deletionTarget()) {
                case DeletionTarget.ByIndex byIndex -> collector.addTuple("index", byIndex.index());
                case DeletionTarget.ByValue byValue -> collector.addTuple("element", byValue.value());
            }
        } else {
            // Other property modification types are rejected with IllegalStateException.
            throw new IllegalStateException("Unexpected modification type: " + modification.getClass().getName());
        }
    }
}

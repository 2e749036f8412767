/*
 * Writes a simple list property's values under the valueList key, ahead of the modifiers the base
 * class appends.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

final class RepresentSimpleListProperty extends RepresentProperty {

    RepresentSimpleListProperty(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    protected void representSpecificAttributes(Property property, NodeTupleCollector collector) {
        // Other property kinds fail this cast with a ClassCastException, and the list is passed to
        // the collector without being changed.
        SimpleListProperty simpleListProperty = (SimpleListProperty) property;
        collector.addTuple("valueList", simpleListProperty.getValues());
    }
}

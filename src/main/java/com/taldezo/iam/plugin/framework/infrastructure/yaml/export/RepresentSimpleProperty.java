/*
 * Writes a simple property's value under the value key. When the value lives in secure external
 * storage, the entry is instead a nested mapping that holds only the storage id.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

import java.util.Map;
import java.util.Optional;

final class RepresentSimpleProperty extends RepresentProperty {

    RepresentSimpleProperty(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    protected void representSpecificAttributes(Property property, NodeTupleCollector collector) {
        SimpleProperty simpleProperty = (SimpleProperty) property;

        // A storage id takes precedence, so a plain value is not exported when both are present.
        Optional<String> storageId = simpleProperty.getSecureExternalStorageId();
        if (storageId.isPresent()) {
            Map<String, String> innerMap = Map.of("storageId", storageId.get());
            collector.addTuple("value", innerMap);
        } else {
            // An absent value is written as null instead of the key being omitted.
            collector.addTuple("value", simpleProperty.getValue().orElse(null));
        }
    }
}

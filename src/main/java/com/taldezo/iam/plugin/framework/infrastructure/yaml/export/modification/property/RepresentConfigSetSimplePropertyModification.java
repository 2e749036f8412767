/*
 * Writes the new value of a set-simple-property modification under the value key.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigPropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigSetSimplePropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigSetSimplePropertyModification extends RepresentConfigPropertyModification {

    public RepresentConfigSetSimplePropertyModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    protected void representSpecificPropertyAttributes(
        ConfigPropertyModification propertyModification,
        NodeTupleCollector nodeTupleCollector) {
        // This cast has no instanceof check, so a different modification type fails with
        // ClassCastException rather than IllegalStateException.
        ConfigSetSimplePropertyModification setSimpleProperty =
            (ConfigSetSimplePropertyModification) propertyModification;
        // An absent value is still written, as null, so the value key is present in every output.
        nodeTupleCollector.addTuple("value", setSimpleProperty.value().orElse(null));
    }
}

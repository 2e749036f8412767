/*
 * Adds the map key for a connect-to-map modification and rejects any other connect type.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect;

import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToMapModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigConnectToMapModification extends RepresentConfigConnectModification {

    public RepresentConfigConnectToMapModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public void representSpecificConnectAttributes(
        ConfigConnectModification connectModification,
        NodeTupleCollector collector) {
        // A modification with key x gains key: x after the base's property entry; a list or plain
        // connect modification passed here throws IllegalStateException instead.
        if (connectModification instanceof ConfigConnectToMapModification connectToMap) {
            collector.addTuple("key", connectToMap.key());
        } else {
            throw new IllegalStateException("Unexpected modification type: " + connectModification.getClass().getName());
        }
    }
}

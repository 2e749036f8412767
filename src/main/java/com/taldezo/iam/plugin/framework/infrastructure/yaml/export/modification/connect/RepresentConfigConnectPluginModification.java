/*
 * Represents a plain connect modification, which has no fields beyond those the connect base
 * writes, so its hook adds nothing.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect;

import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigConnectPluginModification extends RepresentConfigConnectModification {

    public RepresentConfigConnectPluginModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    /**
     * The empty body leaves the output as source, destination, destinationType and property plus
     * any optional common keys.
     */
    @Override
    protected void representSpecificConnectAttributes(
        ConfigConnectModification connectModification,
        NodeTupleCollector nodeTupleCollector) {

    }
}

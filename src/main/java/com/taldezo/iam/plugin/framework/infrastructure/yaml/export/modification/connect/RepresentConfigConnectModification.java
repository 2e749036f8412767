/*
 * Adds the fields common to connect modifications, which are source, destination, destinationType
 * and property. It then delegates to a narrower hook for the remaining type-specific keys. It sits
 * between the generic modification representer and the concrete connect representers.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.RepresentConfigModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

/**
 * The implementation for most common attributes of a config representer in yaml.
 */
public abstract class RepresentConfigConnectModification extends RepresentConfigModification {

    RepresentConfigConnectModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    protected void representSpecificAttributes(ConfigModification modification, NodeTupleCollector collector) {
        ConfigConnectModification connectModification = (ConfigConnectModification) modification;
        collector.addTuple("source", connectModification.source());
        collector.addTuple("destination",
            connectModification.destination());
        // The destination type is written through the representer's short-name transform rather
        // than as stored.
        collector.addTuple("destinationType",
            representer().transformTypeToShortName(connectModification.destinationType()));
        collector.addTuple("property", connectModification.property());
        // Runs last, so subclass keys follow property and come before the optional context, env,
        // failOnError and comment keys that the base class adds.
        representSpecificConnectAttributes(connectModification, collector);
    }
    protected abstract void representSpecificConnectAttributes(ConfigConnectModification connectModification, NodeTupleCollector nodeTupleCollector);
}

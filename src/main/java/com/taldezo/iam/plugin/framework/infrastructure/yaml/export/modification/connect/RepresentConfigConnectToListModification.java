/*
 * Writes where a connect-to-list modification inserts its target: an index, the plugin to insert
 * after, or the plugin to insert before. Appending at the end writes no extra key.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect;

import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToListModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.InsertionPosition;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.NodeTupleCollector;

public final class RepresentConfigConnectToListModification extends RepresentConfigConnectModification {

    public RepresentConfigConnectToListModification(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public void representSpecificConnectAttributes(
        ConfigConnectModification connectModification,
        NodeTupleCollector collector) {

        // Any other connect modification type is rejected with IllegalStateException.
        if (connectModification instanceof ConfigConnectToListModification connectToList) {
            // The switch covers four position kinds without a default, which compiles only because
            // the position type is sealed; a new kind would need a case here.
            switch (connectToList.position()) {
                case InsertionPosition.AtIndex atIndex -> collector.addTuple("index", atIndex.index());
                case InsertionPosition.After after -> collector.addTuple("insertAfter", after.plugin());
                case InsertionPosition.Before before -> collector.addTuple("insertBefore", before.plugin());
                // AtEnd adds nothing, so the absence of index, insertAfter and insertBefore means
                // the element is appended.
                case InsertionPosition.AtEnd end -> {}
            }
        } else {
            throw new IllegalStateException("Unexpected modification type: " + connectModification.getClass().getName());
        }
    }
}

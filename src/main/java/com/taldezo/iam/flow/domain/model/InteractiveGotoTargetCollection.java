/*
 * Wraps a non-null list of interactive goto targets as step result data and converts it to and
 * from mapified values. Each element is handled by InteractiveGotoTargetMapificationUtil. mapify
 * and demapify share the same key constant, so changing it on one side breaks round trips.
 */
package com.taldezo.iam.flow.domain.model;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import java.util.Collection;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

@Value
public class InteractiveGotoTargetCollection implements StepResultDataCollection<InteractiveGotoTarget>,
    Mapifiable {

    @NonNull List<InteractiveGotoTarget> gotoTargets;

    @Override
    public Collection<InteractiveGotoTarget> getElements() {
        return gotoTargets;
    }

    private static final String TARGETS = "targets";
    /**
     * Because of putIfNotEmpty, an empty target list writes no "targets" entry at all, so the
     * mapified form of an empty collection carries no such key.
     */
    public MapifiedValues mapify() {
        return mapifiedValues()
            .putIfNotEmpty(
                TARGETS,
                mapifyCollection(gotoTargets, InteractiveGotoTargetMapificationUtil::mapify)
            )
            .build();
    }

    public static InteractiveGotoTargetCollection demapify(MapifiedValues values) {
        return new InteractiveGotoTargetCollection(
            values.demapifyList(
                TARGETS,
                InteractiveGotoTargetMapificationUtil::demapify
            )
        );
    }
}

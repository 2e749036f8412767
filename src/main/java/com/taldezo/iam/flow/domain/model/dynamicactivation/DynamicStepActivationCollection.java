/*
 * Wraps a non-null list of per-step activation information as step result data and converts it to
 * and from mapified values. Each element is handled by
 * DynamicStepActivationInformationMapificationUtil. The same "activations" key constant is used in
 * both directions, so changing it affects reading as well as writing.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import java.util.Collection;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

@Value
public class DynamicStepActivationCollection
    implements StepResultDataCollection<DynamicStepActivationInformation>, Mapifiable {

    @NonNull List<DynamicStepActivationInformation> activations;

    @Override
    public Collection<DynamicStepActivationInformation> getElements() {
        return activations;
    }

    private static final String ACTIVATIONS_KEY = "activations";
    /**
     * putIfNotEmpty omits the "activations" entry when the list is empty, so an empty collection
     * mapifies without that key.
     */
    public MapifiedValues mapify() {
        return mapifiedValues()
            .putIfNotEmpty(
                ACTIVATIONS_KEY,
                mapifyCollection(activations, DynamicStepActivationInformationMapificationUtil::mapify)
            )
            .build();
    }

    public static DynamicStepActivationCollection demapify(MapifiedValues values) {
        return new DynamicStepActivationCollection(
            values.demapifyList(
                ACTIVATIONS_KEY,
                DynamicStepActivationInformationMapificationUtil::demapify
            )
        );
    }
}

/*
 * Declares the contract for turning a StepResult into MapifiedValues and back again.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface StepResultMapifier {

    MapifiedValues mapify(StepResult stepResult);

    StepResult demapify(MapifiedValues values);

}

package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

/**
 * Some steps need to set sub state into step result. Step can be called again (e.g. "Show only fields it should
 * by next flow step").
 */
public interface StepSession extends Mapifiable {
}

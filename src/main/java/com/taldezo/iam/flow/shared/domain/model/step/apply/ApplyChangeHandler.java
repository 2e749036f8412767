/*
 * Declares a handler bound to one change-description type. Callers ask handlesChangeOfType whether
 * a given type is supported, then pass a matching description to applyChange, which returns a map
 * of response data.
 */
package com.taldezo.iam.flow.shared.domain.model.step.apply;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangeHandlerConfig;

import java.util.Map;

@LogicForConfig(ApplyChangeHandlerConfig.class)
public interface ApplyChangeHandler<T extends ChangeDescriptionFlowAttribute<T>> {

    <S extends ChangeDescriptionFlowAttribute<S>> boolean handlesChangeOfType(Class<S> type);

    /**
     * Apply the requested change(s) and return optional response data.
     */
    Map<String, Object> applyChange(T changeDescription);
}

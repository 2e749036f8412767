/*
 * Declares the two-way conversion between a MultiFlowSession and its MapifiedValues form, used to
 * store and later restore multi-flow state.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;

public interface MultiFlowSessionMapifier {

   MapifiedValues mapifyMultiFlowSession(MultiFlowSession multiFlowSession);

   MultiFlowSession demapifyMultiFlowSession(MapifiedValues mapifiedValues);
}

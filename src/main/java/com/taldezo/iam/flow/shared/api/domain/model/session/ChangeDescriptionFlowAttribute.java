/*
 * Marks flow attributes scoped to a single flow that also supply a text through description().
 */
package com.taldezo.iam.flow.shared.api.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

public interface ChangeDescriptionFlowAttribute<T extends ChangeDescriptionFlowAttribute<?>> extends SingleFlowScopedFlowAttribute<T> {

	String description();
}

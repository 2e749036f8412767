package com.taldezo.iam.flow.shared.api.domain.service;

import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;

import java.util.Optional;

/**
 * Used to expose internal flows attribute resolving logic to 1st level logic dynamically at runtime.
 */
public interface FlowAttributeService {

	/**
	 * Finds a flow attribute with the given class within the flow state or one of its
	 * parent objects. Returns an empty optional when the attribute is not available
	 * in a reachable scope. Throws a Runtime Exception when multiple scopes define
	 * the same type of attribute.
	 *
	 * @param attributeClass flow attribute class which to find
	 * @return flow attribute within the scope the state is or its parent, or empty optional if no attribute could be found
	 */
	<T extends FlowAttribute<T>> Optional<T> findAttribute(Class<T> attributeClass);
}

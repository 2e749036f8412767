package com.taldezo.iam.flow.shared.api.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;

import java.util.Map;

public interface UserSessionScopedFlowAttribute<T extends UserSessionScopedFlowAttribute<?>> extends FlowAttribute<T> {

	/**
	 * Name of the static factory that rebuilds an attribute from raw string values;
	 * GenericStringsSessionAttribute declares a method with exactly this name.
	 */
	String SESSION_ATTRIBUTE_DESERIALIZE_METHOD_NAME = "deserializeSessionAttribute";

	T copyAttribute();

	/**
	 *	Kept only for compatibility with 1st level FlowAttributes; deprecated for removal. Never returns null.
	 *
	 * @return No-longer-needed key-value mapping for the genericStrings API. Implementations should no longer override
	 * 			this method - the default implementation throws an exception.
	 */
	@Deprecated(forRemoval = true)
	default Map<String, String> attributeAsRawKeyValues() {
		throw new UnsupportedOperationException("No longer needed for new implementations of UserSessionScopedFlowAttribute");
	}

}

package com.taldezo.iam.core.misc.impl.notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractNotifierVariableBean implements Serializable {

	/**
	 * Keys rely on the variable's equals and hashCode. Setting a variable again overwrites the old
	 * value, and unset variables read as null.
	 */
	private final Map<NotifierVariableInterface, String> map = new HashMap<>();

	public String getValue(final NotifierVariableInterface variable) {
		return map.get(variable);
	}

	public void setValue(final NotifierVariableInterface variable, final String value) {
		map.put(variable, value);
	}

	/**
	 * @return all possible variables contained in this bean without checking if there are actually values present. E.g. if there is a front
	 *         channel url, than it should be in the variables even if the actual value of front channel url is null. An empty list is valid if
	 *         no variables are provided.
	 */
	public abstract List<NotifierVariableInterface> getVariables();
}

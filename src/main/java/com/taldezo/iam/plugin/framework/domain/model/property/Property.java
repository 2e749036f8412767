/*
 * Abstract base for configuration properties. It holds a name plus an optional environment id,
 * context and variable, all final and set once by the constructor, and each subclass dispatches
 * itself to its matching PropertyVisitor method.
 */
package com.taldezo.iam.plugin.framework.domain.model.property;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@SuppressWarnings("java:S107") // "Methods should not have too many parameters"
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
// Disabled to be consistent with generated methods
public abstract class Property {

	public Property(String name, Optional<String> envId, Optional<String> context, Optional<String> variable) {
		this.name = name;
		this.envId = envId;
		this.context = context;
		this.variable = variable;
	}

	public abstract void accept(PropertyVisitor visitor);

	@Getter
	String name;
	@Getter
	Optional<String> envId;
	@Getter
	Optional<String> context;
	@Getter
	Optional<String> variable;
}

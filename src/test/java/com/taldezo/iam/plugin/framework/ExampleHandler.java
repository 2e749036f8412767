/*
 * A test plugin with a single optional message property, which the example gateway configurations
 * use for their handlers.
 */
package com.taldezo.iam.plugin.framework;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

/** Test plugin named by the example config files in example-config/tools. */
@Plugin(description = "A handler that answers with a fixed message.")
public class ExampleHandler {

	@StringProperty(description = "The message.", optional = true)
	public String message;
}

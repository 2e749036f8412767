package com.taldezo.iam.core.misc.renderer;

import java.util.Map;

/**
 * Interface for rendering a text, substituting variables.
 */
public interface TextRenderer
{
	/**
	 * Renders the given template filling in parameters supplied by the parameter map.
	 *
	 * @param language    Language specified
	 * @param parameters  Map of the parameters holding the user attributes
	 * @return the rendered template
	 */
	String renderToString(String language, Map<String, Object> parameters);

}

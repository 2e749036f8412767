package com.taldezo.iam.core.misc.util.radius.wrapper.lib;

import java.util.function.BiConsumer;

/**
 * Makes the access request payload visible.
 */
public interface IamRadiusAccessRequest {

	/**
	 * Type is the combined vendor and attribute id, as in responses.
	 */
	void forEachAttributeAsStringAndType(BiConsumer<String, Long> consumer);

}

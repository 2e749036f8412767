package com.taldezo.iam.plugin.framework.misc.config.modification;

import java.util.Optional;

/** Common interface to modification items. */
public interface ConfigModificationItem {

	/**
	 * targetId, targetType and targetProperty are plain values, while the other parameters may be
	 * absent.
	 */
	String targetId();

	void setTargetId(String newTargetId);

	String targetType();

	void setTargetType(String newTargetType);

	String targetProperty();

	void setTargetProperty(String newTargetProperty);

	Optional<String> targetContext();

	/**
	 * Optional parameters are read as Optional but set with the bare value, so null can express
	 * "absent".
	 */
	void setTargetContext(String newTargetContext);

	Optional<String> targetEnv();

	void setTargetEnv(String newTargetEnv);

	Optional<Boolean> failOnError();

	void setFailOnError(Boolean newFailOnError);

	Optional<String> comment();

	void setComment(String newComment);

	/**
	 * Check if two modifications have the same parameters.
	 *
	 * @param other the object to compare this instance with.
	 * @return <code>true</code>, if all parameters are the same, <code>false</code> otherwise.
	 */
	boolean hasSameParametersAs(ConfigModificationItem other);

}

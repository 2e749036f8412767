package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;

/**
 * The general class for implementing an external username transformation. Transformations of a username are chained, so each plugin
 * receives the username resulting from the transformation by the previous plugin in the chain.
 */
public abstract class UsernameTransformer {

	/**
	 * Receives the output of the previous transformer. An absent name in the result keeps the
	 * input, and stop ends the chain.
	 */
	public abstract UsernameTransformationResult transform(String username) throws NotUniqueException, NotFoundException;

	/** Use {@link UsernameTransformationResult} directly.
	 */
	@Deprecated
	public static class TransformationResult extends UsernameTransformationResult {

		/**
		 * Adds nothing. The arguments go straight to UsernameTransformationResult.
		 */
		public TransformationResult(String transformedUsername, boolean stopTransformation) {
			super(transformedUsername, stopTransformation);
		}
	}
}

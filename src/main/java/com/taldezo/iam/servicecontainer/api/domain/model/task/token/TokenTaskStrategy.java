package com.taldezo.iam.servicecontainer.api.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.token.Token;

/**
 * Distributes Token-related tasks by means of a Token-type specific {@link #fetchTokens()} and {@link #handleToken(Token, long)} method.
 * Facilitates a possible pre- and postprocessing for the batch of {@link Token}s.
 *
 * @param <TOKEN> The fetched token type.
 */
public interface TokenTaskStrategy<TOKEN extends Token> {
	/**
	 * Fetches a batch of {@link Token}s needing consideration by this task.
	 * This method may be queried multiple times during a task's execution.
	 *
	 * @return A batch of {@link Token}s.
	 * @throws FailureException In case tokens could not be fetched.
	 */
	TokenFetchResult<TOKEN> fetchTokens() throws FailureException;

	/**
	 * Invoked before the first considered {@link Token} of a batch is passed to {@link #handleToken(Token, long)}.
	 * Especially useful if a tokens' collective data needs to be evaluated before token-specific processing can start.
	 */
	void preprocess();

	/**
	 * Processes one considered {@link Token}, invoked for each matching {@link Token}.
	 * Gets the start time of the batch job as reference.
	 *
	 * @param token    The token to process.
	 * @param startTime The start time of the batch job.
	 * @throws TokenHandlingException Only thrown in case of the processing of a token should be aborted.
	 *                                The abortion will cause the processing of the batch to end.
	 */
	void handleToken(TOKEN token, long startTime) throws TokenHandlingException;

	/**
	 * Would fire after the last token of a query has run through {@link #handleToken(Token, long)}.
	 * It will not be invoked in case of an earlier abortion of the querying (caused by a thrown {@link TokenHandlingException}).
	 */
	void postprocess();
}

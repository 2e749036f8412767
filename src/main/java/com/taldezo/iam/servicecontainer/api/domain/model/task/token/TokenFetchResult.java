package com.taldezo.iam.servicecontainer.api.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.token.Token;

import java.util.Optional;

/**
 * Encapsulates a reference to a {@link Iterable} of {@link Token}s and holds the token count
 * if immediate access on the count is needed.
 *
 * @param <TOKEN> The fetched token type.
 */
public interface TokenFetchResult<TOKEN extends Token> {
	/**
	 * Fetches the tokens, a reference of which is held by this instance, into memory and returns the reference to the in-memory {@link Iterable}.
	 *
	 * @return In-memory reference of all tokens held by this {@link TokenFetchResult}.
	 * @throws FailureException In case the tokens could not be fetched.
	 */
	Iterable<TOKEN> getTokens() throws FailureException;

	/**
	 * Returns the stored token count if the information is present.
	 *
	 * @return The token count if present.
	 */
	Optional<Integer> getTokenCount();

}

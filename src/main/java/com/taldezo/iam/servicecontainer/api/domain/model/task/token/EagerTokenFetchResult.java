package com.taldezo.iam.servicecontainer.api.domain.model.task.token;

import com.taldezo.iam.core.misc.token.Token;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

/**
 * {@link TokenFetchResult} implementation that holds the {@link Token}s stemming from an {@link TokenFetchResult#getTokens()}
 * call in memory within a {@link List}. Use with care.
 *
 * @param <TOKEN> The fetched token type.
 */
public final class EagerTokenFetchResult<TOKEN extends Token> implements TokenFetchResult<TOKEN> {
	private final List<TOKEN> tokens;

	//CHECKSTYLE:OFF
	@SuppressFBWarnings(justification = "generated code")
	public EagerTokenFetchResult(List<TOKEN> tokens) {
		// Keeps the given list itself, so later changes to it show up in getTokens and
		// getTokenCount.
		this.tokens = tokens;
	}
	//CHECKSTYLE:ON

	@Override
	public List<TOKEN> getTokens() {
		return tokens;
	}

	@Override
	public Optional<Integer> getTokenCount() {
		// The count is always present. It is the list size, so an empty list gives 0.
		return Optional.of(tokens.size());
	}
}

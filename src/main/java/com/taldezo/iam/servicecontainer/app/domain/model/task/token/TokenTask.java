package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenHandlingException;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;

import java.util.Optional;

/**
 * Handles tokens for {@link TokenTaskStrategy}.
 *
 * @param <TOKEN> the token type
 */
public final class TokenTask<TOKEN extends Token> extends AbstractTask {

	private static final ELogger LOG = ELoggerFactory.getLogger(TokenTask.class);

	private final TokenTaskStrategy<TOKEN> strategy;

	/**
	 * Instantiates a new task for token.
	 *
	 * @param strategy
	 *            translates the task to the token processing.
	 */
	public TokenTask(TokenTaskStrategy<TOKEN> strategy) {
		this.strategy = strategy;
	}

	public void executeInternal() {
		long startTime = System.currentTimeMillis();

		// Tokens are fetched before preprocess. If the fetch fails, neither preprocess nor
		// postprocess runs.
		TokenFetchResult<TOKEN> tokens = fetchTokens();
		strategy.preprocess();
		try {
			processTokens(startTime, tokens);
		} finally {
			// postprocess runs even after a stop request or an unchecked failure during
			// processing.
			strategy.postprocess();
		}

		// If less than 100 % has been achieved so far, we now arrive at 100 %
		setProgressPercentage(100);
	}

	private TokenFetchResult<TOKEN> fetchTokens() {
		LOG.debug("Fetching all tokens for token task");
		return strategy.fetchTokens();
	}

	/**
	 * Process all tokens returned by {@code tokenFetchResult}.
	 * @param startTime the start time of the batch job
	 * @param tokenFetchResult the tokens to process
	 */
	private void processTokens(long startTime, TokenFetchResult<TOKEN> tokenFetchResult) {
		Optional<Integer> tokenCount = tokenFetchResult.getTokenCount();
		tokenCount.ifPresent((count) -> LOG.debug(String.format("Found %d tokens for token task.", count)));

		int completedTokenCount = 0;

		for (TOKEN token : tokenFetchResult.getTokens()) {
			// A stop request is checked only between tokens, so a token already being handled
			// always finishes.
			if (checkShouldStop()) {
				String progressMessage;
				if (tokenCount.isPresent()) {
					progressMessage = String.format("%d of %d token completed (%d%%).", completedTokenCount,
							tokenCount.get(), getProgressPercentage());
				} else {
					progressMessage = String.format("%d token completed.", completedTokenCount);
				}
				LOG.info(getLogType(),
						"Token task ends incomplete, because of a please-stop request. " + progressMessage);
				return;
			}

			try {
				strategy.handleToken(token, startTime);
			} catch (TokenHandlingException e) {
				// If we encounter an error we try to continue with the next token
				LOG.warn(getLogType(), String.format(
						"Error in token task while handling token '%s' (%s). Skipping this token.", token.getSerialId(),
						e.getMessage()), e);
			}
			// Skipped tokens also count as completed, so the progress still reaches 100 %.
			++completedTokenCount;

			if (tokenCount.isPresent()) {
				// Integer division rounds down, e.g. 3 of 7 tokens gives 300 / 7 = 42 %.
				setProgressPercentage(completedTokenCount * 100 / tokenCount.get());
			}
		}
		// Without a known token count, progress stays unchanged until this point.
		setProgressPercentage(100);
	}

	@Override
	public String getThreadName() {
		return strategy.getClass().getSimpleName();
	}

}

/*
 * Builds the clean-up strategy for Cronto challenge tokens from two plugin properties: the token
 * data provider that supplies the tokens, and a retention period in seconds. getLogic hands both
 * to the strategy, turning the seconds into a Duration.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.token.TokenTaskStrategyConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.CrontoChallengeTokenCleanUpStrategy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;

/**
 * Configuration for the clean-up strategy for expired Cronto challenge tokens.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Cronto Challenge Token Cleanup Strategy",
        description =
                "Task strategy that deletes challenge tokens which have not been consumed after a configured time.")
public class CrontoChallengeTokenCleanUpStrategyConfig implements TokenTaskStrategyConfig {

	/**
	 * The provider is passed to the strategy unchanged, so which tokens get handled depends on how
	 * this provider is configured, not on any filtering here.
	 */
	@PluginProperty(description =
		"The token data provider plugin is used to read all tokens to be handled by this task. "
		+ "Should be configured to only return the tokens that should be handled by this task.",
		globalPluginReference = "globalTokenDataProvider", optional = false)
	private TokenDataProvider tokenDataProvider;

	/**
	 * Counted in seconds after a token's expiration date; the value 3600 keeps a token one extra
	 * hour.
	 */
	@IntegerProperty(description =
			"The number of seconds to keep a Cronto challenge token after its expiration date.",
			exampleValues = { 300, 3600 }, defaultValue = 300, minValue = 1, optional = true)
	private int secondsToKeepChallengeToken;

	@Override
	public CrontoChallengeTokenCleanUpStrategy getLogic() {
		// Each call builds a new strategy; the default 300 becomes Duration.ofSeconds(300), which
		// is five minutes.
		return new CrontoChallengeTokenCleanUpStrategy(tokenDataProvider,
				Duration.ofSeconds(secondsToKeepChallengeToken));
	}
}

/*
 * Runs a username through an ordered chain of transformers and returns the final name, with each
 * transformer receiving the previous one's output. transformProvidedUsername also records the raw
 * input in the log context and then delegates to transformUsername.
 */
package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.Validate;

public class UsernameTransformationManager {

	private static final ELogger LOG = ELoggerFactory.getLogger(UsernameTransformationManager.class);
	@Getter
	private final List<UsernameTransformer> transformers;

	/**
	 * A null list means no transformers. The list is copied, so later changes to the caller's list
	 * have no effect here.
	 */
	public UsernameTransformationManager(@Nullable List<UsernameTransformer> transformers) {
		if (transformers != null) {
			this.transformers = List.copyOf(transformers);
		} else {
			this.transformers = List.of();
		}
	}

	public UsernameTransformationManager() {
		this(List.of());
	}

	/**
	 * Records the provided username in the log context (if not yet set) and transforms it.
	 */
	public String transformProvidedUsername(String providedUsername)
			throws NotFoundException, NotUniqueException {
		// Only the first provided username in a log context is recorded; later calls leave it
		// unchanged.
		if (ELoggerFactory.getLogContext().getAsString("PROVIDED_UID").isEmpty()) {
			ELoggerFactory.getLogContext().put("PROVIDED_UID", LogUtil.logSafeString(providedUsername));
		}
		return transformUsername(providedUsername);
	}

	/**
	 * Transforms a username by applying the configured transformers in order.
	 * @param original The username to transform
	 * @return The transformed username
	 */
	public String transformUsername(String original) throws NotUniqueException, NotFoundException {
		// Null or empty input is rejected here, before any transformer runs.
		Validate.notEmpty(original, "Username must not be null or empty for transformation.");

		String transformedUsername = original;
		for (UsernameTransformer transformer : transformers) {
			UsernameTransformationResult res = transformer.transform(transformedUsername);
			// A transformer that returns no name leaves the current name in place for the next
			// transformer.
			if (res.transformedUsername().isPresent()) {
				transformedUsername = res.transformedUsername().get();
				LOG.debug("Username transformation by " + PluginLoader.getDisplayName(transformer)
						+ ": " + LogUtil.logSafeQuote(original) + " -> "
						+ LogUtil.logSafeQuote(res.transformedUsername().get()));
			}

			// The stop flag is checked after the result is applied, so the stopping transformer's
			// name is kept. For example, if the first transformer turns "Bob" into "bob" and the
			// second returns no name with stop set, the result is "bob" and any later transformers
			// are skipped.
			if (res.isStopTransformation()) {
				LOG.debug("Username transformation chain terminated by " + PluginLoader.getDisplayName(transformer));
				break;
			}
		}

		// Logged at info level only when the chain actually changed the name.
		if (!original.equals(transformedUsername)) {
			LOG.info("uid:" + LogUtil.logSafeString(transformedUsername) + " - Username transformed: original name = '"
					+ LogUtil.logSafeString(original) + "'");
		}
		return transformedUsername;
	}
}

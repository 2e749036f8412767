/*
 * Maps a provided username to a UserId by passing it through the injected UsernameTransformer list
 * in order, each transformer seeing the name left by the previous one. The private walk
 * transformResult returns the last kept transformer result and writes the final name into a
 * one-element array, giving callers both. transform uses only the name; chainWith returns an inner
 * wrapper that runs this chain first and, unless the kept result asked to stop, hands the name on
 * to another UsernameTransformation.
 */
package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * {@link UsernameTransformation} implemented using
 * {@link com.taldezo.iam.core.misc.authen.UsernameTransformer}s in a chain.
 * <p>
 * {@link NotUniqueException}s and {@link NotFoundException}s in the transformation chain are logged and ignored.
 */
@AllArgsConstructor
public class UsernameTransformerUsernameTransformation implements UsernameTransformation {
    private static final ELogger LOG = ELoggerFactory.getLogger(UsernameTransformerUsernameTransformation.class);
    private final List<UsernameTransformer> transformers;

    @Override
    public UserId transform(ProvidedUsername providedUsername) {
        // One-element array used as an out parameter; transformResult fills slot 0 with a non-null
        // name before it returns normally.
        final String[] finalUsername = new String[1];
        transformResult(providedUsername, finalUsername);

        // The name after the whole chain is used; it is the provided name when no result held
        // a name.
        return UserId.userId(finalUsername[0]);
    }

    // Also stores the name after the whole chain in finalUsername[0].
    private Optional<UsernameTransformationResult> transformResult(ProvidedUsername providedUsername,
            String[] finalUsername) {
        // Keeps the last successful result: a transformer that throws does not overwrite it, and
        // it stays null if the list is empty or every transformer threw.
        UsernameTransformationResult res = null;
        final String original = providedUsername.getValue();
        // Throws NullPointerException for a null name and IllegalArgumentException for an empty
        // one, before any transformer runs.
        Validate.notEmpty(original, "Username must not be null or empty for transformation.");
        String transformedUsername = original;

        for (final UsernameTransformer transformer : transformers) {
            try {
                res = transformer.transform(transformedUsername);
            } catch (NotUniqueException | NotFoundException e) {
                // don't fail, just log
                LOG.debug("could not transform provided username: " + providedUsername, e);
                // The failing transformer is skipped; name and res keep their previous values and
                // the next transformer runs.
                continue;
            }

            // A result without a name keeps the current name but can still stop the chain below.
            if (res.transformedUsername().isPresent()) {
                transformedUsername = res.transformedUsername().get();
                LOG.debug("Username transformation by " + PluginLoader.getDisplayName(transformer) + ": "
                        + LogUtil.logSafeQuote(original) + " -> "
                        + LogUtil.logSafeQuote(res.transformedUsername().get()));
            }

            // Stop is checked after the name is taken, so a stopping transformer's own rename
            // still counts. Example: A turns "Bob" into "bob" and stops; B never runs and the
            // result is "bob".
            if (res.isStopTransformation()) {
                LOG.debug("Username transformation chain terminated by " + PluginLoader.getDisplayName(transformer));
                break;
            }
        }
        // Logged at info only when the final name differs from the original.
        if (!original.equals(transformedUsername)) {
            LOG.info("uid:" + LogUtil.logSafeString(transformedUsername)
                    + " - Username transformed: original name = '" + LogUtil.logSafeString(original) + "'");
        }

        finalUsername[0] = transformedUsername;
        return Optional.ofNullable(res);
    }

    @Override
    public UsernameTransformation chainWith(UsernameTransformation chainedTransformation) {
        // The wrapper is a non-static inner class, so it calls this instance's transformResult
        // over the same transformer list.
        return new ChainedUsernameTransformation(chainedTransformation);
    }

    /**
     * Runs the outer chain, then delegates to chainedTransformation unless the outer chain's kept
     * result requested a stop.
     */
    @AllArgsConstructor
    private class ChainedUsernameTransformation implements UsernameTransformation {
        private final UsernameTransformation chainedTransformation;

        @Override
        public UserId transform(ProvidedUsername providedUsername) {
            // transform username according to our own rule chain
            final String[] latestUsername = new String[1];
            // An empty result, from an empty list or every transformer throwing, maps to false
            // below, so the chained transformation still runs.
            final Optional<UsernameTransformationResult> transformationResult =
                    transformResult(providedUsername, latestUsername);

            // get the latest, transformed username
            final String transformedUserName = latestUsername[0];

            // test if our rule chain issued a stop, and don't run the following transformations if requested
            if (transformationResult
                    .map(UsernameTransformationResult::isStopTransformation)
                    .orElse(false)) {
                // Stop requested: return the outer chain's name without calling
                // chainedTransformation.
                return UserId.userId(transformedUserName);
            }

            // continue the chained transformation with the latest, transformed username
            return chainedTransformation.transform(ProvidedUsername.providedUsernameOf(transformedUserName));
        }

        @Override
        public UsernameTransformation chainWith(UsernameTransformation additional) {
            // Further chaining goes into the delegate, keeping this chain first:
            // a.chainWith(b).chainWith(c) runs a, then b chained with c.
            return new ChainedUsernameTransformation(chainedTransformation.chainWith(additional));
        }
    }
}

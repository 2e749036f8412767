package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;

/**
 * An implementation of {@link UsernameTransformer} that loads the user from the user store, using the provided
 * username as primary key. <p> This username transformer is not designed to transform usernames but it can make the
 * transformer chain more efficient. Because lookups and transformations of username aliases may be inefficient, this
 * plugin takes a userstore and checks if a user with the given name exists. If the userstore finds a user, the
 * transformers chain is interrupted (no further transformations are applied). The primary key of the retrieved user is
 * returned as the transformation result. This makes this plugin also suitable to look up the stored user primary key
 * from a case insensitive database. </p>
 */
@Plugin(displayName = "Primary Key Lookup", description = "This username transformer is not designed to transform usernames but it can make the transformer chain more efficient. "
        + "Because lookups and transformations of username aliases may be inefficient, "
        + "this plugin takes a user store and checks if a user with the given user ID exists. If the user store finds a "
        + "user, the transformers chain is interrupted (no further transformations are applied). The ID of the "
        + "retrieved user is returned as the transformation result. This makes this plugin also suitable to look up "
        + "the stored user ID from a case-insensitive database.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimaryKeyLookupTransformer extends UsernameTransformer {

    private static final ELogger LOG = ELoggerFactory.getLogger(PrimaryKeyLookupTransformer.class);

    @PluginProperty(description = "This user store is used to load the user. If the user is found, the chain of "
            + "transformers is stopped.", optional = false)
    private UserStoreProvider userStore;

    @Override
    public UsernameTransformationResult transform(String original) throws NotUniqueException {
        try {
            // The store is resolved from the provider on every call. The input is used unchanged
            // as the identity to look up.
            Optional<PersistentUser> user = userStore.getUserStore().findByIdentity(original);
            if (user.isPresent()) {
                // This returns the name as stored, not the input, so a case-insensitive store
                // yields the stored spelling. A stop result ends the transformer chain.
                return UsernameTransformationResult.createStopResult(user.get().getName());
            }
        } catch (RuntimeException e) {
            // A runtime failure of the lookup is logged at info level and treated like a miss, so
            // the remaining transformers still run. The username is passed through logSafeQuote
            // before it is logged.
            LOG.info("Error looking up user " + logSafeQuote(original) + ": " + e.getMessage(), e);
        }
        // No user was found, so the next transformer in the chain gets its turn.
        return UsernameTransformationResult.createNotMatchedResult();
    }
}

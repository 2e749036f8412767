/*
 * Turns a login name into a user ID from a configured user store, for use in a chain of username
 * transformers. When checkUserStoreFirst is set, it first tries the input as an identity.
 * Otherwise, or on a miss, it runs one query that ORs an equality test on every listed context
 * data column and selects the identity of matching records. Exactly one match becomes the result,
 * while several matches are written to each affected user's trail and raised as
 * NotUniqueException. No match gives either a not-matched result or NotFoundException, depending
 * on mandatoryTransformation. Successful results carry the stopAfterSuccessfulTransformation flag
 * for the chain.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * This is a {@link UsernameTransformer}, which resolves the provided user name to the corresponding user ID of the
 * {@link PersistentUser} in the {@link #userStore}, if the former can be uniquely identified from the context data
 * columns listed in the {@link #contextDataColumns} property.
 * <p>
 * If multiple {@link PersistentUser}s are found by the above lookup algorithm, the user name cannot be resolved and no
 * successful transformation is possible.
 * <p>
 * Depending on the given configuration, it may query the user store for the user name. Then, it uses a query with an
 * OR over the query statements for each context data column on the user store associated.
 */
@Plugin(
        description = "This user name transformer allows to configure any user store which provides " +
                "alternative log-in names (aliases) in its context data. " +
                "In case the alias is found in the context data, " +
                "the provided user name will be transformed to the user ID used in the user store."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContextDataUsernameTransformer extends UsernameTransformer {
    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataUsernameTransformer.class);

    /**
     * Source for both lookups. getUserStore() is called again for each step within transform.
     */
    @PluginProperty(
            optional = false,
            globalPluginReference = "globalUserStore",
            description = """
                    The user store which must provide the alternative user name fields (as context data). \
                    The transformation result will be the user ID of the matching user record. \
                    This user store must provide all the context data columns which are selected as potential user \
                    aliases in the context-data-columns property."""
    )
    private UserStoreProvider userStore;

    /**
     * Each name becomes one OR branch of the alias query. With columns email and otherName, the
     * input is matched against either field, and a match in any one of them selects the record.
     */
    @StringListProperty(
            optional = false,
            minElements = 1,
            description = """
                    The names of the context data columns of the underlying user store which may contain an alias. \
                    The originally stated user name is looked up in all the context data columns. \
                    If there is a match, the user ID of the record in the store becomes the transformation result. \
                    If multiple records match, the user cannot log in and user trail logs are written. \
                    In this case the alias data is in an inconsistent state and this must be fixed. \
                    Thus, the listed columns - including the user ID column - must not contain duplicates.<br/> Note \
                    that at least one context data column must be stated for the transformation to be successful.\s""",
            exampleElements = {"email", "otherName"})
    private List<String> contextDataColumns;

    /**
     * Gates the direct identity lookup. A hit there returns at once, so the context data columns
     * are then not checked for a duplicate alias.
     */
    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = """
                    For efficiency reasons, the default behavior of this transformer is to first check if the \
                    user store finds a user name that matches the input of the user. \
                    With this property, this first check could be disabled. \
                    <br />Usually, setting this property to false is not recommended, as it is often the best strategy \
                    to first match for the user ID. \
                    <br />Disabling this check makes sense in a chain of UsernameTransformers where it is known that \
                    the current input name cannot be a user ID, e.g. directly after a Primary Key Lookup."""
    )
    private boolean checkUserStoreFirst;

    /**
     * Consulted only when neither lookup finds a record. It decides between throwing
     * NotFoundException and returning the not-matched result.
     */
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = """
                    Specifies whether or not the transformation is mandatory:<br/>\
                    This transformer serves two main purposes: It can allow login using an 'alias' <b>in addition</b> \
                    to the user ID (in this case, set this property to <tt>false</tt> because this transformer may or \
                    may not be given the alias) or it can transform the entered user name on the fly to an 'internal \
                    identifier' used for further processing (in this case, set this property to <tt>true</tt>). \
                    In the latter case, this 'internal identifier' cannot be used directly as a login name, thus the \
                    transformation <b>must</b> succeed in order to obtain a valid userid for further processing.<br/>\
                    Note that a transformation is considered successful if the user name could be resolved, \
                    no matter whether or not the user name was actually changed (e.g. the transformation is also \
                    successful if the 'Check User Persister First' flag is true and the user name was found using \
                    that persister directly)."""
    )
    private boolean mandatoryTransformation;

    /**
     * Copied into every successful result, whether from the direct lookup or a single alias match.
     * Failures and the not-matched result do not carry it.
     */
    @BooleanProperty(
            description = "With this flag the chaining of user name transformers can be interrupted. " +
                    "If it is enabled and the user name transformer found the user name in a " +
                    "context field (or if enabled using the primary key lookup), following user name transformers " +
                    "are not executed.",
            defaultValue = "false",
            optional = true
    )
    private boolean stopAfterSuccessfulTransformation;

    @Override
    public UsernameTransformationResult transform(final String alias) throws NotUniqueException, NotFoundException {
        // The commons-lang3 Validate.notEmpty throws NullPointerException for null and
        // IllegalArgumentException for an empty alias, so neither reaches the store.
        Validate.notEmpty(alias);

        if (checkUserStoreFirst) {
            // First check for persistent user match directly using the user store
            Optional<PersistentUser> directUser = userStore.getUserStore().findByIdentity(alias);
            if (directUser.isPresent()) {
                // The result carries the found user's name as reported by the store rather than
                // the raw input.
                return new UsernameTransformationResult(directUser.get().getName(), stopAfterSuccessfulTransformation);
            }
        }

        // No match found. Now it gets expensive: Query over all the fields (OR) in the contextDataColumns.
        UserSchema schema = userStore.getUserStore().schema();
        // Builds one equality condition per configured column against the custom string field of
        // that name and combines them with whereAnyOf. Only the identity value of each matching
        // record is selected, so possibleUsers holds user IDs.
        List<String> possibleUsers = userStore.getUserStore().find()
                .whereAnyOf(
                        contextDataColumns.stream().map(
                                field -> schema.customFields().string(field).equal(alias)
                        ).toList()
                )
                .select(schema.identity().selector()).list();

        // For one or more records matching:
        if (possibleUsers != null && !possibleUsers.isEmpty()) {
            // Two or more IDs mean the alias is ambiguous. For example, email a@x on record u1 and
            // otherName a@x on record u2 yields [u1, u2]. Each of these gets a user trail entry
            // before the exception ends the transformation.
            if (possibleUsers.size() > 1) {
                // Record all user trails
                for (String userid : possibleUsers) {
                    UserTrailLogger.log(
                            userid, "Login with alias '" + alias + "' is not possible " +
                                    "because it is not unique."
                    );
                }

                LOG.debug("Username transformation failed - login impossible. " +
                        "The stated userId or alias '" + alias + "' is not unique over the contextDataColumns.");

                // Thrown whatever mandatoryTransformation is set to, so an ambiguous alias never
                // becomes a not-matched result.
                throw new NotUniqueException("Username transformation failed - login impossible." +
                        " The stated userId or alias is not unique over the contextDataColumns.");
            }

            // Exactly one ID reaches this point, so index 0 is that user's identity.
            return new UsernameTransformationResult(possibleUsers.get(0), stopAfterSuccessfulTransformation);
        }

        // Fallback: no users found
        if (mandatoryTransformation) {
            // Reached only when no record matched. With mandatoryTransformation set, the
            // unresolved name is an error rather than a pass-through.
            LOG.debug("Username not found: \"" + alias + "\"");
            throw new NotFoundException("Username not found.");
        }

        // For a non-mandatory miss, a not-matched result is returned instead of an exception,
        // which leaves further handling to the caller.
        return UsernameTransformationResult.createNotMatchedResult();
    }

}

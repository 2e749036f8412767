/*
 * Keeps token data in line with user changes. Before a user is deleted, it asks every configured
 * token service to handle that user's tokens. After a rename, it loads the tokens assigned to the
 * old name and moves each assignment to the new name, saving each one. Both handlers log
 * persistence or service failures instead of rethrowing them. A failure on one service or token
 * does not reverse work already done.
 */
package com.taldezo.iam.core.misc.impl.persistency.usereventbus;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenBeanImpl;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.tokenservice.TokenService;
import com.taldezo.iam.core.misc.tokenservice.TokenServiceException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(description = "A listener that reacts on change events on users and"
        + " keeps the tokens in a consistent state. Currently,"
        + " it performs the following actions: "
        + "<ul><li>on user deletion: delete or unassign all tokens assigned to that user.</li> "
        + "<li>on user name change: change the token assignments to the new user name.</li></ul>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokenConsistencyUserChangeListener implements UserChangeEventListener {
    private static final ELogger LOG = ELoggerFactory.getLogger(TokenConsistencyUserChangeListener.class);

    @PluginProperty(description = "Plugin to load tokens from persistence.",
            optional = false,
            globalPluginReference = "globalTokenDataProvider")
    private TokenDataProvider tokenDataProvider;
    @PluginListProperty(description = "The list of Token Services to handle the specifics of each token type.",
            optional = true, minElements = 1)
    @Singular
    private List<TokenService> tokenServices;

    @Subscribe
    public void cleanUpTokensBeforeUserDeleted(BeforeDeleteUserEvent event) {
        String username = event.getUsername();
        for (TokenService service : tokenServices) {
            try {
                // The second argument is a fixed label naming this plugin as the source of the
                // change.
                service.handleUserDeleted(username, "token consistency plugin");
            } catch (TokenServiceException e) {
                // service.getClass() appears in its toString form, for example "class ...", inside
                // the quotes.
                LOG.warn(LogTypes.DATABASE_ACCESS, "cannot clean up tokens for Token Service '"
                        + service.getClass() + "' before user '" + username + "' was deleted.", e);
            }
        }
    }

    @Subscribe
    public void updateTokenAssignmentsOnUsernameChange(AfterUsernameChangeEvent event) {
        // Both names are read before any token is touched. The old name selects the tokens, and
        // the pair is passed to each assignment change.
        String oldUsername = event.getOldUser().getName();
        String newUsername = event.getNewUser().getName();

        try {
            // The cast assumes the provider returns TokenBeanImpl instances; any other type throws
            // ClassCastException, which is not caught here.
            for (TokenBean token : getAssignedTokens(oldUsername)) {
                ((TokenBeanImpl) token).changeAssignedUsername(oldUsername, newUsername);
                // Each token is saved right after its change. A PersisterException partway through
                // stops the loop, leaves earlier tokens saved under the new name and later ones
                // under the old name, and is logged.
                tokenDataProvider.updateToken(token);
            }

        } catch (PersisterException e) {
            LOG.warn(LogTypes.DATABASE_ACCESS, "cannot change username on token assignment from '" + oldUsername + "'"
                    + " to '" + newUsername + "'", e);
        }
    }

    private List<TokenBean> getAssignedTokens(String username) throws PersisterException {
        // Tokens are selected with the multi-assignment user filter for the given name and loaded
        // in a single provider call.
        return tokenDataProvider.get(new TokenDataProvider.TokenFilter().filterUserForMultiassignmentTokens(username));
    }

}

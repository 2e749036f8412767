/*
 * Creates new tokens in memory and passes storage, lookup and statistics on to the configured
 * TokenPersister. createNewToken never calls the persister. The other mutating methods change the
 * bean first and then call update, so the stored state follows the bean. Two method pairs manage
 * links between tokens by id. setObsoletesToken stores an id that
 * deactivateReferencedObsoletesToken later follows, and setActivatesToken stores an id that
 * activateReferencedActivatesToken later follows. tokenPersister must be set through the builder,
 * the all-args constructor or plugin injection before any method that uses it is called.
 */
package com.taldezo.iam.core.misc.impl.persistency.token;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.base.Strings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

/**
 * Default implementation of a TokenDataProvider which delegates loading and storing of tokens to a TokenPersister.
 */
@Plugin(description = "<p>Default implementation of a TokenDataProvider.</p>")
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class DefaultTokenDataProvider implements TokenDataProvider {

    /**
     * This is the only state, and every delegating method shares it. The no-args constructor
     * leaves it null.
     */
    @PluginProperty(description = "Persister to load Tokens from persistence.", optional = false)
    private TokenPersister tokenPersister;


    @Override
    public TokenBean createNewToken(final String type) throws PersisterException {
        // Passes a null serial id, so the new token has no serial.
        return createNewToken(type, null);
    }

    @Override
    public TokenBean createNewToken(final String type, final String serialId) throws PersisterException {
        // Null and "" are both rejected, but a non-empty blank type such as " " is accepted.
        if (Strings.isNullOrEmpty(type)) {
            throw new PersisterException("type of new token may not be empty or null.");
        }
        // No token id is set, so the returned bean reports isPersisted() as false until it is
        // stored.
        TokenBean token = new TokenBeanImpl(type);
        token.setSerialId(serialId);
        // Generation and activation each use their own new Date(), so the two timestamps can
        // differ slightly.
        token.setGenerationDate(new Date());
        token.setActive(true);
        token.setActivationDate(new Date());

        // The usage counter starts at zero, with no first or latest usage recorded.
        token.setTotalUsages(0);

        return token;
    }

    @Override
    public void updateToken(final TokenBean token) throws PersisterException, NotFoundException {
        // setObsoletesToken and activateReferencedActivatesToken also call this, including for
        // beans whose isPersisted() is false.
        tokenPersister.update(token);
    }

    @Override
    public void removeToken(final TokenBean token) throws PersisterException, NotFoundException {
        tokenPersister.delete(token);
    }

    @Override
    public void removeToken(final String tokenId) throws PersisterException, NotFoundException {
        tokenPersister.delete(tokenId);
    }

    @Override
    public void assign(final TokenBean token, final String user, final String assignedBy) throws NotFoundException, PersisterException {
        // With a TokenBeanImpl, assign throws IllegalStateException if the user already has an
        // assignment, so the persister is not reached.
        token.assign(user, assignedBy);
        tokenPersister.update(token);
    }

    @Override
    public void unassign(final TokenBean token, final String user) throws NotFoundException, PersisterException {
        // With a TokenBeanImpl, unassigning a null or unassigned user leaves the bean unchanged,
        // but the token is still passed to update.
        token.unassign(user);
        tokenPersister.update(token);
    }

    @Override
    public TokenStatistics getStatistics(final TokenFilter filter) throws PersisterException {
        return tokenPersister.getStatistics(filter);
    }

    @Override
    public List<TokenBean> getWithoutAssignment(final TokenFilter filter) throws PersisterException {
        return tokenPersister.getWithoutAssignment(filter);
    }

    @Override
    public List<TokenBean> get(final TokenFilter filter) throws PersisterException {
        return tokenPersister.get(filter);
    }

    @Override
    public TokenBean getPersistedToken(final TokenBean token) throws PersisterException {
        // Only the id of the given bean is used. For a bean that was never stored, that id is
        // null.
        return tokenPersister.get(token.getTokenId());
    }

    @Override
    public TokenBean getToken(final String tokenId) throws PersisterException {
        return tokenPersister.get(tokenId);
    }


    @Override
    public void setObsoletesToken(final TokenBean token, final TokenBean obsoleteToken) throws NotFoundException, PersisterException {
        // A null obsoleteToken clears the link instead of failing.
        if (obsoleteToken != null) {
            // persist the referenced token if necessary, then set its token id as reference:
            if (!obsoleteToken.isPersisted()) {
                // An unpersisted bean has a null id, so it is stored before its id is read for the
                // link.
                updateToken(obsoleteToken);
            }

            token.setObsoletesTokenId(obsoleteToken.getTokenId());
        } else {
            // obsolete token is not set -> remove reference
            token.setObsoletesTokenId(null);
        }
        // The referencing token is updated in both branches, so clearing the link is also
        // persisted.
        tokenPersister.update(token);
    }


    @Override
    public void deactivateReferencedObsoletesToken(final TokenBean token) throws NotFoundException, PersisterException {
        // Recursion ends at the first token in the chain that has no obsoletes link.
        if (token.getObsoletesTokenId() == null) {
            // no token is referenced -> return
            return;
        }

        // Example with C obsoletes B obsoletes A, called on C: C loads B and recurses into B, B
        // loads A and recurses into A, and A returns. B then deactivates A and clears its own
        // link, and C deactivates B and clears its link. The oldest token is therefore handled
        // first.
        TokenBean obsoleteToken = tokenPersister.get(token.getObsoletesTokenId());

        // recursive call:
        deactivateReferencedObsoletesToken(obsoleteToken);

        // referenced token is obsolete -> deactivate it:
        obsoleteToken.setActive(false);
        // The deactivated token is stored before the referencing token drops the id, so a failure
        // here leaves the link in place.
        tokenPersister.update(obsoleteToken);

        // remove reference of current token:
        token.setObsoletesTokenId(null);
        // After the link is cleared, a repeated call returns at once.
        tokenPersister.update(token);
    }


    @Override
    public void setActivatesToken(final TokenBean token, final TokenBean tokenToActivate) throws NotFoundException, PersisterException {
        if (tokenToActivate != null) {
            // persist the referenced token if necessary, then set its token id as reference:
            if (!tokenToActivate.isPersisted()) {
                // Calls the persister directly, which matches updateToken since updateToken only
                // delegates.
                tokenPersister.update(tokenToActivate);
            }

            token.setActivatesTokenId(tokenToActivate.getTokenId());
        } else {
            // token to be activated is not set -> remove reference
            token.setActivatesTokenId(null);
        }
        // As in setObsoletesToken, the token is stored whether the link was set or cleared.
        tokenPersister.update(token);
    }

    @Override
    public void activateReferencedActivatesToken(final TokenBean token) throws NotFoundException, PersisterException {
        // Without a link, neither token is changed.
        if (token.getActivatesTokenId() == null) {
            // no token is referenced -> return
            return;
        }

        // Only one link is followed, with no recursion, and activatesTokenId on token is not
        // cleared afterwards.
        TokenBean tokenToActivate = tokenPersister.get(token.getActivatesTokenId());

        // deactivate current token:
        token.setActive(false);
        // token is deactivated and stored before the target is activated. If the second update
        // throws, the stored deactivation remains.
        this.updateToken(token);

        // ... and activate the one referenced:
        tokenToActivate.setActive(true);
        this.updateToken(tokenToActivate);
    }


}

package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Merges the results from different {@link UserPersister}.
 *
 * <p>
 * <strong>Hint:</strong>
 * <br/>
 * Since the user identifiers are stored in multiple persistent systems,
 * using <code>allowDuplicates=false</code> is quite inefficient.
 * Please make sure, for this case, that the user identifiers are stored in a unique way.
 * Therefor, try to restrict the user set which is made available by each inner persister.
 * </p>
 *
 */
@Plugin(description = "Merges the results of several UserPersisters. This may only work as "
        + "expected, if every user persister cares about a distinct subset of users.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CombiningUserPersister implements UserPersister, LicenseUserCounter {
    private static final ELogger LOG = ELoggerFactory.getLogger(CombiningUserPersister.class);

    @PluginListProperty(optional = false, minElements = 1, description = "The list of persisters in the order they are combined. "
            + "When a user exists in multiple inner persisters an exception is thrown, or the first persister in this list wins, "
            + "depending on the configuration flag <code>Allow Duplicates</code>.")
    private List<UserPersister> persisters;

    @BooleanProperty(optional = true, defaultValue = "false", description = "If this flag is set to true, the result from the first "
            + "inner persister where the user is found is returned. "
            + "<p>Potentially the user may be found by an other persister. If this flag is set to false, always all inner persisters are asked,"
            + " and if a userId is found by multiple inner persisters, a NotUniqueException is thrown. </p>"
            + "<p>Iterator methods are always called on all persisters, but if <code>Allow Duplicates</code>"
            + " is enabled, no exception is thrown in case of duplicates.</p>"
            + "Enabling this flag improves performance but the uniqueness of a user over all inner persisters is not checked any more.")
    private boolean allowDuplicates;

    /**
     * Returns the user.
     *
     * @param name user name to search for
     * @return a UserWithPersisters[PersistentUser, UserPersistent] - the persistent user object with the persister
     *         which found this user
     * @throws NotUniqueException If the user was found in multiple inner persisters while {@link #allowDuplicates}
     *                            is set to false
     * @throws NotFoundException  If no user by the name could be found
     */
    protected UserWithPersister getPersistentUser(String name)
            throws NotUniqueException, NotFoundException, PersisterException {
        PersistentUser unique = null;
        UserPersister uniquePersister = null;
        List<UserPersister> it = persisters;
        for (UserPersister innerIt : it) {
            PersistentUser found;
            try {
                found = innerIt.getPersistentUserByName(name);
            } catch (NotFoundException ignore) {
                continue; // try the next persister
            }
            // A null result is skipped like a NotFoundException. A second hit throws
            // NotUniqueException before the check below, so the break only ends the search after
            // the first hit. With duplicates allowed, the first persister in list order wins and
            // later ones are never asked.
            if (found != null) {
                if (uniquePersister != null) {
                    throw new NotUniqueException("The user with id=" + name + " is found by two UserPersisters: "
                            + PluginLoader.getDisplayName(uniquePersister) + " and " + PluginLoader.getDisplayName(innerIt));
                } else {
                    unique = found;
                    uniquePersister = innerIt;
                }
                if (allowDuplicates) {
                    break;
                }
            }
        }
        // unique and uniquePersister are always set together, so a non-null user also means a
        // non-null persister for UserWithPersister. An empty persisters list also ends here with
        // NotFoundException.
        if (unique == null) {
            // no inner persister returned the user
            throw new NotFoundException("User not found by any inner user persister.");
        }
        return new UserWithPersister(uniquePersister, unique);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistentUser getPersistentUserByName(String name)
            throws NotUniqueException, NotFoundException, PersisterException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Searching user '" + name + "' with the configured inner UserPersisters.");
        }

        UserWithPersister uwp = getPersistentUser(name);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Found user with name '" + name + "' by inner persister:"
                    + PluginLoader.getDisplayName(uwp.getPersister()));
        }
        return uwp.getUser();
    }

    /**
     * Calls the appropriate inner {@link UserPersister#makeUserPersistent(PersistentUser)} method, so that changes are
     * stored appropriately.
     *
     * @throws NotUniqueException if the user is found by several inner persisters
     */
    @Override
    public void makeUserPersistent(PersistentUser persistentUser)
            throws NotFoundException, NotUniqueException, PersisterException {
        // get the unique persister for the given user
        UserWithPersister uwp = getPersistentUser(persistentUser.getName());

        // Changes are written only to the persister that found the user, and the lookup enforces
        // the same uniqueness rules.
        uwp.getPersister().makeUserPersistent(persistentUser);
    }

    /**
     * Returns a list of all user identifiers the inner {@link UserPersister} objects return.
     *
     * @return user identifiers
     */
    @Override
    public List<String> getAllUserIds() throws PersisterException {
        // we need to collect the user ids such that the order stays the same
        Set<String> allUserIds = Sets.newLinkedHashSet();
        int expectedSize = 0;
        // The per-persister lists are kept so that, on a mismatch, handleDuplicates can name which
        // ids came from more than one persister.
        List<List<String>> resultListList = Lists.newLinkedList();
        for (UserPersister innerIt : persisters) {
            List<String> innerRes = innerIt.getAllUserIds();
            expectedSize += innerRes.size();
            allUserIds.addAll(innerRes);
            resultListList.add(innerRes);
        }
        handleDuplicates(allUserIds, expectedSize, resultListList);
        return new ArrayList<>(allUserIds);
    }

    private void handleDuplicates(Set<String> allUserIds, int expectedSize, List<List<String>> resultListList)
            throws NotUniqueException {
        // expectedSize counts every id from every list, and the set drops repeats. Example: [a, b]
        // and [b, c] give 4 against 3, so the search runs. With duplicates allowed, the merged
        // result [a, b, c] is returned.
        if (!allowDuplicates && expectedSize != allUserIds.size()) {
            Set<String> notUniqueUsers = Sets.newLinkedHashSet();
            Set<String> uniqueUserIds = Sets.newHashSet();
            // search for duplicate user ids within each innerRes
            for (List<String> innerRes : resultListList) {
                Set<String> innerResult = ImmutableSet.copyOf(innerRes);
                // Sets.intersection returns a live view. addAll copies it before the next line
                // changes uniqueUserIds, so this order must stay. Example: [a, b] then [b, c]; the
                // second pass intersects {a, b} with {b, c} and records b.
                notUniqueUsers.addAll(findDuplicateUserId(uniqueUserIds, innerResult));
                uniqueUserIds.addAll(innerResult);
            }
            throw new NotUniqueException("UserId not unique: " + notUniqueUsers);
        }
    }

    private Set<String> findDuplicateUserId(Set<String> userSet1, Set<String> userSet2) {
        return Sets.intersection(userSet1, userSet2);
    }

    /**
     * Returns the matching user identifiers the inner {@link UserPersister} objects return.
     *
     * @return user identifiers
     */
    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy,
                                           boolean includeUserId) throws PersisterException {
        Set<String> allUserIds = Sets.newLinkedHashSet();
        int expectedSize = 0;
        List<List<String>> resultListList = Lists.newLinkedList();
        for (UserPersister innerIt : persisters) {
            List<String> innerRes = innerIt.getMatchingUserIds(contextDataCols, value, strategy, includeUserId);
            expectedSize += innerRes.size();
            allUserIds.addAll(innerRes);
            resultListList.add(innerRes);
        }
        handleDuplicates(allUserIds, expectedSize, resultListList);
        return new ArrayList<>(allUserIds);
    }

    /**
     * Returns the limit up to witch license user counting is done efficiently by the persisters.
     *
     * @return the minimum value of the inner UserIterators
     */
    @Override
    public int getEfficientUserCountLimit() {
        // The result is the smallest limit of the inner counters. An empty list returns
        // Integer.MAX_VALUE.
        int minLimit = Integer.MAX_VALUE;
        for (UserPersister ui : persisters) {
            if (!(ui instanceof LicenseUserCounter)) {
                // One inner persister that is not a counter ends the loop early, and any limits
                // already read are discarded.
                return 10000; // note we need to return a large enough value to ensure all efficient
                // counters will be used
            }
            int limit = ((LicenseUserCounter) ui).getEfficientUserCountLimit();
            if (limit < minLimit) {
                minLimit = limit;
            }
        }
        return minLimit;
    }

    /**
     * Counts the license relevant users of all inner persisters.
     *
     * @return the number of users as counted by the underlying persisters
     */
    @Override
    public int countLicenseRelevantUsers() throws PersisterException {
        int totalUsers = 0;
        // Counts are summed without removing duplicates, so a user held by two persisters is
        // counted twice. Persisters that are not counters are counted by the size of their full id
        // list.
        for (UserPersister ui : persisters) {
            if (ui instanceof LicenseUserCounter) {
                totalUsers += ((LicenseUserCounter) ui).countLicenseRelevantUsers();
            } else {
                totalUsers += ui.getAllUserIds().size();
            }
        }
        return totalUsers;
    }


    ////////////////////////////////////////////////////
    // Getters to be used by inheriting classes
    ////////////////////////////////////////////////////

    /**
     * Getter for allowDuplicates property.
     */
    protected boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    //Needed for tests.
    @VisibleForTesting
    void setPersisters(List<UserPersister> persisters) {
        this.persisters = persisters;
    }

    @VisibleForTesting
    void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Pairs a found user with the inner persister that returned it, so writes can go back to that
     * same persister. Both fields are non-null.
     */
    protected static class UserWithPersister {
        private final UserPersister persister;
        private final PersistentUser user;

        public UserWithPersister(UserPersister persister, PersistentUser user) {
            Objects.requireNonNull(persister);
            Objects.requireNonNull(user);
            this.persister = persister;
            this.user = user;
        }

        public UserPersister getPersister() {
            return persister;
        }

        public PersistentUser getUser() {
            return user;
        }
    }
}

package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.DateUtils;

// NOSONAR - too many methods
/**
 * Dummy user persister and iterator that can be used for testing. Its behavior is purely determined by the input in the
 * following way:<br/>
 *
 * <b>Getting a User (<code>getPersistentUserByName</code>):</b><br/>
 * <ul>
 * <li>\tIf the username contains the string "notfound" a NotFoundException is thrown.</li>
 * <li>\tIf the username contains the string "ambig" a NotUniqueException is thrown.</li>
 * <li>\tIf the username contains the string "except" a PersisterException is thrown.</li>
 * <li>\tIf the username contains the string "nobody" a user with no roles is returned.</li>
 * <li>\tIf the username contains the string "locked" a locked user is returned. Locked date and reason are set.</li>
 * <li>\tIf the username contains the string "pwch" the password change enforced flag is set for the returned user.</li>
 * <li>\tIf the username contains the string "pworder" the password order flag is set for the returned user.</li>
 * <li>\tIf the username contains the string "manyfailed" the user is not locked but has 10 failed logins.</li>
 * <li>\tFor all other user names, a user bean with the specified username and fixed other
 * data is returned. The roles of the user are configurable.</li>
 * </ul>
 *
 * <b>Updating a User (<code>makeUserPersistent</code>):</b><br/>
 * <ul>
 * <li>\tIf the username contains the string "notfound" a NotFoundException is thrown.</li>
 * <li>\tIf the username contains the string "ambig" a NotUniqueException is thrown.</li>
 * <li>\tIf the username contains the string "except" a PersisterException is thrown.</li>
 * <li>\tFor all other usernames, the call returns normally.</li>
 * </ul>
 *
 * <b>Inserting a User (<code>insertUser</code>):</b><br/>
 * <ul>
 * <li>\tIf the username of the inserted user contains the string "ambig" a NotUniqueException is thrown.</li>
 * <li>\tIf the username of the inserted user contains the string "except" a PersisterException is thrown.</li>
 * <li>\tFor all other usernames, the call returns normally.</li>
 * </ul>
 *
 * <b>Deleting a User (<code>deleteUser</code>):</b><br/>
 * <ul>
 * <li>\tIf the username contains the string "notfound" a NotFoundException is thrown.</li>
 * <li>\tIf the username contains the string "ambig" a NotUniqueException is thrown.</li>
 * <li>\tIf the username contains the string "except" a PersisterException is thrown.</li>
 * <li>\tFor all other usernames, the call returns normally.</li>
 * </ul>
 *
 * <b>Getting all User-IDs (<code>getAllUserIds</code>):</b><br/>
 * <ul>
 * <li>\tReturns a list with 100 random user ids.</li>
 * </ul>
 *
 * <b>Getting matching User-IDs (<code>getMatchingUserIds</code>):</b><br/>
 * <ul>
 * <li>\tIf the value to match contains the string "empty" an empty list is returned.</li>
 * <li>\tIf the value to match contains the string "big" a list with 10'000 random user ids is returned.</li>
 * <li>\tIf the value to match contains the string "except" a PersisterException is thrown.</li>
 * <li>\tFor all values to match, a list with 100 random user ids is returned.</li>
 * </ul>
 *
 * The method <code>changeUsername(String oldUsername, String newUsername)</code> is not implemented and will throw a
 * <code>NotImplementedException</code>.
 */
@Plugin(
    description = ""
        + "Dummy user persister and iterator that can be used for testing. Its behavior is purely determined by the input in the following "
        + "way:"
        + "<p>"
        + "<b>Getting a User (<code>getPersistentUserByName</code>):</b>"
        + "<ul>"
        + " <li>\tIf the username contains the string \"notfound\" a NotFoundException is thrown. </li>"
        + " <li>\tIf the username contains the string \"ambig\" a NotUniqueException is thrown. </li>"
        + " <li>\tIf the username contains the string \"except\" a PersisterException is thrown. </li>"
        + " <li>\tIf the username contains the string \"nobody\" a user with no roles is returned. </li>"
        + " <li>\tIf the username contains the string \"locked\" a locked user is returned. Locked date and reason are set. </li>"
        + " <li>\tIf the username contains the string \"pwch\" the password change enforced flag is set for the returned user. </li>"
        + " <li>\tIf the username contains the string \"pworder\" the password order flag is set for the returned user. </li>"
        + " <li>\tIf the username contains the string \"manyfailed\" the user is not locked but has 10 failed logins. </li>"
        + " <li>\tFor all other user names, a user bean with the specified username and fixed other data is returned. The roles of the "
        + "user are configurable. </li>"
        + "</ul>"
        + "</p>"
        + "<p>"
        + "<b>Updating a User (<code>makeUserPersistent</code>):</b>"
        + "<ul>"
        + " <li>\tIf the username contains the string \"notfound\" a NotFoundException is thrown. </li>"
        + " <li>\tIf the username contains the string \"ambig\" a NotUniqueException is thrown. </li>"
        + " <li>\tIf the username contains the string \"except\" a PersisterException is thrown. </li>"
        + " <li>\tFor all other usernames, the call returns normally. </li>"
        + "</ul>"
        + "</p>"
        + "<p>"
        + "<b>Inserting a User (<code>insertUser</code>):</b>"
        + "<ul>"
        + " <li>\tIf the username of the inserted user contains the string \"ambig\" a NotUniqueException is thrown. </li>"
        + " <li>\tIf the username of the inserted user contains the string \"except\" a PersisterException is thrown. </li>"
        + " <li>\tFor all other usernames, the call returns normally. </li>"
        + "</ul>"
        + "</p>"
        + "<p>"
        + "<b>Deleting a User (<code>deleteUser</code>):</b>"
        + "<ul>"
        + " <li>\tIf the username contains the string \"notfound\" a NotFoundException is thrown. </li>"
        + " <li>\tIf the username contains the string \"ambig\" a NotUniqueException is thrown. </li>"
        + " <li>\tIf the username contains the string \"except\" a PersisterException is thrown. </li>"
        + " <li>\tFor all other usernames, the call returns normally. </li>"
        + "</ul>"
        + "</p>"
        + "<p>"
        + "<b>Getting all User-IDs (<code>getAllUserIds</code>):</b>"
        + "<ul>"
        + " <li>\tReturns a list with 100 random user ids. </li>"
        + "</ul>"
        + "</p>"
        + "<p>"
        + "<b>Getting matching User-IDs (<code>getMatchingUserIds</code>):</b>"
        + "<ul>"
        + " <li>\tIf the value to match contains the string \"empty\" an empty list is returned. </li>"
        + " <li>\tIf the value to match contains the string \"big\" a list with 10'000 random user ids is returned. </li>"
        + " <li>\tIf the value to match contains the string \"except\" a PersisterException is thrown. </li>"
        + " <li>\tFor all values to match, a list with 100 random user ids is returned. </li>"
        + "</ul>"
        + "</p>"
        + "<p>"
        + "The method <code>changeUsername(String oldUsername, String newUsername)</code> is not implemented and will throw a "
        + "<code>NotImplementedException</code>."
        + "</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DummyExtendedUserPersister implements ExtendedUserPersister, UserPersister, UserIterator {
    // username trigger
    private static final String NOT_FOUND_USERNAME = "notfound";
    private static final String AMBIGUOUS_USERNAME = "ambig";
    private static final String EXCEPTION_USERNAME = "except";
    private static final String NO_ROLES_USERNAME = "nobody";
    private static final String LOCKED_USERNAME = "locked";
    private static final String PWD_CHANGE_USERNAME = "pwch";
    private static final String PWD_ORDER_USERNAME = "pworder";
    private static final String MANY_FAILED = "manyfailed";

    // username to match trigger
    private static final String BIG_LIST = "big";
    private static final String EMPTY_LIST = "empty";

    // username sub-string which triggers the setting of authentication method
    private static final String SPECIAL_AUTH_METHOD_USER = "auth_";

    // Kept in long: one hour is 3,600,000 ms, one day 86,400,000 and one week 604,800,000.
    // Subtracting multiples of these from currentTimeMillis stays in long arithmetic.
    private static final long HOUR_MILLIS = 60L * 60L * 1000L;
    private static final long DAY_MILLIS = 24L * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7L * DAY_MILLIS;

    private static final int DEFAULT_LIST_SIZE = 100; // list size to return for most tests
    // Ten thousand ids of eight characters, each drawn from the shared generator on every call.
    private static final int LONG_LIST_SIZE = 10_000; // a long list to have long response time

    private static final int RANDOM_USERNAME_LENGTH = 8; // length of generated random usernames

    @StringListProperty(
        exampleElements = {"employee", "employee,admin,customer"},
        description = "Defines the set of roles assigned to the users returned by this persister."
            + "<br/>"
            + "The roles must be specified as comma-separated list.",
        optional = true,
        defaultValue = {"role1", "role2"}
    )
    private List<String> userRoles;

    // Seeded from the clock, so generated ids differ between runs. One instance feeds every list
    // method of this persister.
    private final Random random = new Random(System.currentTimeMillis());

    @Override
    public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
        // Null is rejected before any trigger check. The triggers are tested in a fixed order (not
        // found, ambiguous, generic failure), so "notfound_ambig" raises NotFoundException. Any
        // other name returns without changing anything.
        if (username == null) {
            throw new IllegalArgumentException("username null");
        }
        if (username.contains(NOT_FOUND_USERNAME)) {
            throw new NotFoundException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (username.contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (username.contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
    }

    @Override
    public boolean undeleteUser(final String username) throws NotFoundException, NotUniqueException, PersisterException {
        // Same trigger order as deleteUser. Every name that passes the checks reports success with
        // true.
        if (username == null) {
            throw new IllegalArgumentException("username null");
        }
        if (username.contains(NOT_FOUND_USERNAME)) {
            throw new NotFoundException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (username.contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (username.contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        return true;
    }

    @Override
    public void insertUser(PersistentUser user) throws NotUniqueException, PersisterException {
        // Insertion has no not-found case: only the ambiguous and failure triggers apply, and
        // ambiguous wins when a name holds both.
        if (user == null) {
            throw new IllegalArgumentException("user null");
        }
        if (user.getName().contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (user.getName().contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
    }

    // Builds a fresh bean on every call; nothing is stored between calls. The exception triggers
    // are tested before any data is built, so "locked_except" throws instead of returning a locked
    // user.
    @Override
    public PersistentUser getPersistentUserByName(String username)
        throws NotUniqueException, NotFoundException, PersisterException {

        if (username == null) {
            throw new IllegalArgumentException("username null");
        }
        if (username.contains(NOT_FOUND_USERNAME)) {
            throw new NotFoundException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (username.contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (username.contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        // Roles come from the configured list. When that list is null, null is passed as the role
        // array, whereas the "nobody" branch below sets an empty set.
        AuthUserBean res = new AuthUserBeanImpl(
            username,
            userRoles == null ? null : userRoles.toArray(String[]::new),
            "password".getBytes(StandardCharsets.ISO_8859_1)
        );
        res.putContextDataValue("language", "en");
        // security history
        res.setFailedLogins(2);
        res.setFailedLoginsBeforeLatestSuccessfulLogin(3);
        res.setTotalLogins(13);
        res.setInvalidFlag(false);
        // All dates are relative to the moment of the call, so two lookups of the same name differ
        // slightly in their timestamps. The latest attempt is one day back, delivery and
        // generation one week back, the first login 200 days back, and the next forced change 40
        // days ahead.
        res.setLatestLoginAttempt(new Date(System.currentTimeMillis() - DAY_MILLIS));
        res.setLatestSuccessfulLogin(new Date(System.currentTimeMillis() - 4 * HOUR_MILLIS));
        res.setLatestSuccessfulLogin(DateUtils.addDays(new Date(), -2));
        res.setFirstLogin(DateUtils.addDays(new Date(), -200));
        res.orderNewPassword("test-admin");
        res.setLocked(false);
        res.setPasswordChangeForced(false);
        res.setPasswordDeliveryDate(new Date(System.currentTimeMillis() - WEEK_MILLIS));
        res.setPasswordGenerationDate(new Date(System.currentTimeMillis() - WEEK_MILLIS));
        res.setLatestPasswordChangeTimestamp(DateUtils.addDays(new Date(), -4));
        res.setNextEnforcedPasswordChangeTimestamp(
            DateUtils.addDays(
                new Date(),
                40
            )
        );

        // Only the first matching trigger in this chain applies. "nobody_locked" yields a user
        // without roles who is not locked, and "locked_manyfailed" keeps the baseline of 2 failed
        // logins.
        if (username.contains(NO_ROLES_USERNAME)) {
            res.setGrantedRoles(new HashSet<>());
        } else if (username.contains(LOCKED_USERNAME)) {
            res.setLocked();
            res.setLockDate(new Date(System.currentTimeMillis() - 2 * DAY_MILLIS));
            res.setLockReason(PredefinedLockReason.INITIATED_BY_ADMIN.getResourceKey());
        } else if (username.contains(PWD_CHANGE_USERNAME)) {
            res.setPasswordChangeForced(true);
        } else if (username.contains(PWD_ORDER_USERNAME)) {
            res.setOrderPasswordFlag(true);
        } else if (username.contains(MANY_FAILED)) {
            // Replaces the baseline of 2 failed logins. The user stays unlocked from the earlier
            // setLocked(false).
            res.setFailedLogins(10);
        }

        // Checked apart from the chain above, so it combines with any role or lock trigger. The
        // method is everything after the first "auth_": "bob_auth_mtan" gives "mtan", and a name
        // ending in "auth_" gives an empty method name.
        if (username.contains(SPECIAL_AUTH_METHOD_USER)) {
            String authMethod = username.substring(
                username.indexOf(SPECIAL_AUTH_METHOD_USER) + SPECIAL_AUTH_METHOD_USER.length()
            );
            res.setAuthMethod(authMethod);
            res.putContextDataValue("auth_method", authMethod);
        }

        return res;
    }

    @Override
    public void makeUserPersistent(PersistentUser persistentUser)
        throws NotFoundException, NotUniqueException, PersisterException {

        if (persistentUser == null) {
            throw new IllegalArgumentException("user null");
        }
        // Same trigger order as getPersistentUserByName. Nothing is kept, so a later lookup
        // returns the fixed data again whatever was saved here.
        if (persistentUser.getName().contains(NOT_FOUND_USERNAME)) {
            throw new NotFoundException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (persistentUser.getName().contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
        if (persistentUser.getName().contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        }
    }

    @Override
    public void changeUsername(String oldUsername, String newUsername)
        throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
        // Throws for every input, including null names.
        throw new NotImplementedException("Method changeUsername not implemented for this Persister");
    }

    @Override
    public List<String> getAllUserIds() throws PersisterException {
        // Exactly 100 ids. Nothing removes duplicates, so the same id can appear twice.
        List<String> res = new ArrayList<>(DEFAULT_LIST_SIZE);
        for (int i = 0; i < DEFAULT_LIST_SIZE; i++) {
            res.add(getRandomUserId(random));
        }
        return res;
    }

    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy, boolean includeUserId)
        throws PersisterException {

        int resLen;
        // Each contains call is guarded against null, so a null value falls through to the default
        // 100 ids. Order matters here: "big_except" returns 10,000 ids instead of failing, and
        // "empty_big" returns an empty list. The column, strategy and includeUserId arguments have
        // no effect on the result.
        if (value != null && value.contains(EMPTY_LIST)) {
            resLen = 0;
        } else if (value != null && value.contains(BIG_LIST)) {
            resLen = LONG_LIST_SIZE;
        } else if (value != null && value.contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyExtendedUserPersister.class.getSimpleName());
        } else {
            resLen = DEFAULT_LIST_SIZE;
        }

        List<String> res = new ArrayList<>(resLen);
        for (int i = 0; i < resLen; i++) {
            res.add(getRandomUserId(random));
        }
        return res;
    }

    // Builds an 8-letter lowercase id from the given generator. Ids are not checked against each
    // other or against the trigger strings.
    private static String getRandomUserId(Random prng) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DummyExtendedUserPersister.RANDOM_USERNAME_LENGTH; i++) {
            sb.append((char) ('a' + prng.nextInt('z' - 'a')));
        }
        return sb.toString();
    }

}

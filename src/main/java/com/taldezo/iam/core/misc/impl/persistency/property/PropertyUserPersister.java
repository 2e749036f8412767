/*
 * Stores and loads user accounts as keyed entries in a properties file, through the element
 * lookup, listing and search helpers of PropertyPersisterBase. afterConfigActivation passes the
 * configured file to the base class, and the other methods work through the base class after that.
 * Reads fetch one PropertyDataElement by user name and copy each KEY_* value into a new
 * AuthUserBeanImpl. Missing numbers default to 0, missing flags to false, and missing dates and
 * strings to null. insertUser and makeUserPersistent both write through
 * updatePropertyDataElementWithUserData, which sets every key and then commits the element in
 * insert or update mode. Listing and searching return only element ids.
 */
package com.taldezo.iam.core.misc.impl.persistency.property;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabaseField;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.base.Splitter;

import java.io.File;
import java.text.ParseException;
import java.util.List;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A UserPersister, ExtendedUserPersister, and UserIterator implementation that uses a properties file as storage.
 * <p>
 * The plugin is intended for demo and testing. It keeps everything in memory and reads and writes the whole
 * data file.
 */
@Plugin(description = "<p>A user persister plugin that uses a properties file as storage. " +
        "The plugin is intended for demo " +
        "and testing.</p>\n" +
        "<p>It is fully functional and can be accessed concurrently in a read-only manner, but it " +
        "is not optimized for\n" +
        "performance, and does not scale to a large number of entries. It keeps everything " +
        "in memory and reads and\n" +
        "writes the whole data file.</p>")
@SuppressWarnings("PMD.TooManyFields")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class PropertyUserPersister extends PropertyPersisterBase
        implements ExtendedUserPersister, UserPersister, UserIterator {

    /**
     * List of Roles each user has.
     */
    public static final String KEY_ROLES = "roles";

    /**
     * Number of failed logins of a user.
     */
    public static final String KEY_FAILED_LOGINS = "failed-logins";

    /**
     * The number of failed logins of a user before his or her most recent login.
     */
    public static final String KEY_FAILED_LOGINS_BEFORE = "failed-logins-before-latest-successful-login";

    /**
     * Failed Step Up-Logins of a user.
     */
    public static final String KEY_FAILED_STEP_UP_ATTEMPTS = "failed-stepup-attempts";

    /**
     * Key that references a String that contains the failed token counts.
     */
    public static final String KEY_FAILED_TOKEN_COUNTS = "failed-token-counts";

    /**
     * Timestamp of a users first login.
     */
    public static final String KEY_FIRST_LOGIN = "first-login";

    /**
     * The number of unsuccessful unlock attempts.
     */
    public static final String KEY_UNLOCK_ATTEMPTS = "unlock-attempts";

    /**
     * Timestamp of the latest unlock attempt.
     */
    public static final String KEY_LATEST_UNLOCK_ATTEMPT = "latest-unlock-attempt";

    /**
     * Timestamp of the latest login attempt (either successful or unsuccessful).
     */
    public static final String KEY_LATEST_LOGIN_ATTEMPT = "latest-login-attempt";

    /**
     * Timestamp of the latest successful login.
     */
    public static final String KEY_LATEST_SUCCESSFUL_LOGIN = "latest-successful-login";

    /**
     * What kind of authentication method.
     */
    public static final String KEY_AUTH_METHOD = "auth-method";

    /**
     * What is the next authentication method the user has to migrate to.
     */
    public static final String KEY_NEXT_AUTH_METHOD = "next_auth_method";

    /**
     * The date when the user was migrated to a new authentication method.
     */
    public static final String KEY_AUTH_MIGRATION_DATE = "auth-migration-date";

    /**
     * Whether the account is locked.
     */
    public static final String KEY_LOCKED = "locked";

    /**
     * The timestamp when the user has been locked.
     */
    public static final String KEY_LOCK_DATE = "lock-date";

    /**
     * The reason why the user is locked.
     */
    public static final String KEY_LOCK_REASON = "lock-reason";

    /**
     * Key for the delivery dates of other credentials.
     */
    public static final String KEY_OTHER_CREDS_DELI_DATE = "other-creds-delivery-dates";

    /**
     * Timestamp of the second-latest successful login of the user.
     */
    public static final String KEY_SECOND_LATEST_SUCCESSFUL_LOGIN = "second-latest-successful-login";

    /**
     * Number of successful logins of the user.
     */
    public static final String KEY_TOTAL_LOGINS = "total-logins";

    /**
     * True if the user has self registered.
     */
    public static final String KEY_SELF_REGISTERED = "self-registered";

    /**
     * The timestamp when the user has self-registered.
     */
    public static final String KEY_SELF_REG_DATE = "self-registration-date";

    /**
     * The number of times the user has requested resending channels verification.
     */
    public static final String KEY_CHANNEL_VERIFICATION_RESENDS = "channel-verification-resends";

    /**
     * Whether secret questions are enabled for a user.
     */
    public static final String KEY_SECRET_QUESTIONS_ENABLED = "secret-questions-enabled";

    /**
     * The hash of the user's password.
     */
    public static final String KEY_PASSWORD_HASH = "password-hash";

    /**
     * The latest timestamp when the user's password has been changed.
     */
    public static final String KEY_LATEST_PASSWORD_CHANGE = "lastest-password-change";

    /**
     * The timestamp of the next enforced password change.
     */
    public static final String KEY_NEXT_ENFORCED_PASSWORD_CHANGE = "next-enforced-password-change";

    /**
     * Flag if user was ordered to set a new password
     */
    public static final String KEY_ORDER_PASSWORD_FLAG = "order-password-flag";

    /**
     * User who issued the order to change the password
     */
    public static final String KEY_ORDER_PASSWORD_USER = "order-password-user";

    /**
     * Date when the new password was ordered
     */
    public static final String KEY_ORDER_PASSWORD_DATE = "order-password-date";

    /**
     * Flag if a password change is enforced for the user.
     */
    public static final String KEY_PASSWORD_CHANGED_ENFORCED = "password-change-enforced";

    /**
     * Timestamp when password was delivered to user.
     */
    public static final String KEY_PASSWORD_DELI_DATE = "password-delivery-date";

    /**
     * Timestamp when this password was generated.
     */
    public static final String KEY_PASSWORD_GEN_DATE = "password-generation-date";

    /**
     * Number of failed attempts to reset password.
     */
    public static final String KEY_FAILED_PASSWORD_RESETS = "failed-password-resets";

    /**
     * The path to the properties file storing the users.
     */
    @FileProperty(description = "<p>Path to the properties file used to store the user information.</p>\n" +
            "<p>This is either an absolute path, or a path relative to the config directory.\n" +
            "If the file does not exist, it is created by the plugin.</p>",
            optional = true,
            defaultValue = "users.properties",
            exampleValues = { "users.properties", "userdb.txt" },
            assureExistence = false,
            isFile = true)
    private File file;

    /**
     * Comma-separated list of secondary keys pointing to other credential's delivery dates.
     */
    @StringProperty(description = "<p>Comma-separated list of secondary keys pointing to other credential's " +
            "delivery dates.</p>\n" +
            "<p>Note that if you intend to reference properties from other persisters, you need to store them in the same " +
            "file.</p>",
            optional = true,
            exampleValues = { "token-delivery-date",
                    "token-delivery-date,iak-delivery-date" })
    private String otherCredentialsDeliveryDates;

    /**
     * List of keys used for the context data.
     */
    @StringListProperty(
            description =
                    "A list of property keys used for the context data container. All context data columns are " +
                            "treated as strings.",
            exampleElements = { "givenname", "surname", "addLine1", "addrLine2", "addrLine3" },
            optional = true)
    private List<String> contextDataKeys;

    /**
     * Additional values that are stored when a user is created.
     */
    @PluginListProperty(optional = true,
            description = "<p>This property defines a list of name/value pairs used in insert statements when a new" +
                    " user is inserted.</p>\n" +
                    "<p>This allows you to add arbitrary fixed or dynamic values when a " +
                    "new user is created.\n" +
                    "This is useful if some fields may not be NULL but are not inserted by this plugin by" +
                    " default.</p>")
    private List<DatabaseField> additionalInsertData;

    /**
     * Lifecycle hook run by the plugin framework, as its annotation indicates. It must have run
     * before any read or write, because only here does the base class receive the storage file.
     */
    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // The file comes from the FileProperty above, which defaults to users.properties. Failures
        // here surface as InitializeException.
        super.initialize(file);
    }

    /**
     * Removes the user's entry. A name with no element yields NotFoundException rather than a
     * silent no-op.
     */
    @Override
    public void deleteUser(final String name) throws NotFoundException, NotUniqueException, PersisterException {
        // The base class returns null for an unknown id, which the check below turns into an
        // exception.
        final PropertyDataElement d = super.getElement(name);

        if (d == null) {
            throw new NotFoundException("User with name \"" + name + "\" not found.");
        }

        // ConfigurationException from the underlying configuration library is wrapped so callers
        // only deal with the persister exception types in the signature.
        try {
            d.delete();
        } catch (ConfigurationException e) {
            throw new PersisterException("Error deleting user with id \"" + name + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Undelete is not supported. It returns false for every name, whether or not the user exists,
     * and never throws.
     */
    @Override
    public boolean undeleteUser(final String username) throws NotFoundException, NotUniqueException, PersisterException {
        // not supported by this persister
        return false;
    }

    /**
     * Renaming is not supported. Every call throws NotImplementedException, whatever the
     * arguments.
     */
    @Override
    public void changeUsername(String oldUsername, String newUsername)
            throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
        // not supported by this persister
        throw new NotImplementedException("Method changeUsername not implemented for this Persister");
    }

    /**
     * Creates a new entry after checking that the name is free, then writes all fields through the
     * shared update routine in insert mode.
     */
    @Override
    public void insertUser(final PersistentUser user) throws NotUniqueException, PersisterException {

        // The existence check reuses the full read path. A parse failure of an existing entry
        // therefore escapes as PersisterException instead of being treated as "not found".
        try {
            getPersistentUserByName(user.getName());
            // This throw sits inside the try, but the catch below handles only NotFoundException,
            // so NotUniqueException still propagates to the caller.
            throw new NotUniqueException("User with id \"" + user.getName() + "\" already exists.");
        } catch (NotFoundException e) {
            // this is what we want
        }

        // The new element is keyed by the user name, which is the same id that getElement and
        // getAllUserIds use.
        final PropertyDataElement d = new PropertyDataElement(user.getName());

        // insert additional data to the persisted user
        if (this.additionalInsertData != null) {
            // Fills configured defaults into the passed user's context data before conversion.
            // Example: a field with column "status" and value "new" is added only when the user
            // has no "status" value, and an existing "status" of "x" is kept.
            for (final DatabaseField df : this.additionalInsertData) {
                // Only a null entry counts as absent here. An empty string already present is left
                // unchanged.
                if (user.getContextData().get(df.getColumn()) == null) {
                    user.putContextDataValue(df.getColumn(), df.getValue());
                }
            }
        }

        // true selects insert mode for the final commit in updatePropertyDataElementWithUserData.
        updatePropertyDataElementWithUserData(d, AuthUserBeanImpl.convert(user), true);
    }

    /**
     * Builds a fresh AuthUserBeanImpl from the stored entry on each call. Changes to the returned
     * bean reach the file only through makeUserPersistent.
     */
    @Override
    public PersistentUser getPersistentUserByName(String name)
            throws NotUniqueException, NotFoundException, PersisterException {

        // The base class returns null when no element has this id, which becomes NotFoundException
        // below.
        final PropertyDataElement dataElement = super.getElement(name);

        if (dataElement == null) {
            throw new NotFoundException("User with name \"" + name + "\" not found.");
        }

        try {
            // A null default means a user without a roles key gets a null roles array, not an
            // empty one.
            final String rolesString = dataElement.getStringDataElement(KEY_ROLES, null);
            String[] roles = null;
            if (rolesString != null) {
                // Splits on commas with no trimming or dropping of empty parts. Example:
                // "admin,user" gives ["admin","user"], "a, b" gives ["a"," b"], and an empty
                // string gives one empty role [""].
                roles = StreamSupport.stream(Splitter.on(',').split(rolesString).spliterator(), false)
                        .toArray(String[]::new);
            }

            // The password hash is read as binary data, while the write path passes it to
            // updateStringDataElement like every other field.
            final byte[] pwdHash = dataElement.getBinaryDataElement(KEY_PASSWORD_HASH, null);

            // Name, roles and hash go through the constructor, and all remaining fields are filled
            // by setters below.
            final AuthUserBeanImpl userBean = new AuthUserBeanImpl(name, roles, pwdHash);
            // Integer counters default to 0 when the key is absent, so a freshly inserted user
            // with no stored counters reads as zero attempts.
            userBean.setFailedLogins(dataElement.getIntDataElement(KEY_FAILED_LOGINS, 0));
            userBean.setFailedLoginsBeforeLatestSuccessfulLogin(
                    dataElement.getIntDataElement(KEY_FAILED_LOGINS_BEFORE, 0));
            userBean.setFailedTokenCounts(dataElement.getStringDataElement(KEY_FAILED_TOKEN_COUNTS, null));
            // Date fields default to null. A stored value that cannot be parsed raises
            // ParseException, handled at the end of this method.
            userBean.setFirstLogin(dataElement.getDateDataElement(KEY_FIRST_LOGIN, null));
            userBean.setUnlockAttempts(dataElement.getIntDataElement(KEY_UNLOCK_ATTEMPTS, 0));
            userBean.setLatestUnlockAttempt(
                    dataElement.getDateDataElement(KEY_LATEST_UNLOCK_ATTEMPT, null));
            userBean.setLatestLoginAttempt(
                    dataElement.getDateDataElement(KEY_LATEST_LOGIN_ATTEMPT, null));
            userBean.setLatestPasswordChangeTimestamp(
                    dataElement.getDateDataElement(KEY_LATEST_PASSWORD_CHANGE, null));
            userBean.setLatestSuccessfulLogin(dataElement.getDateDataElement(KEY_LATEST_SUCCESSFUL_LOGIN, null));
            userBean.setAuthMethod(dataElement.getStringDataElement(KEY_AUTH_METHOD, null));
            userBean.setNextAuthMethod(dataElement.getStringDataElement(KEY_NEXT_AUTH_METHOD, null));
            userBean.setAuthMigrationDate(dataElement.getDateDataElement(KEY_AUTH_MIGRATION_DATE, null));
            // Boolean flags default to false when the key is missing.
            userBean.setLocked(dataElement.getBooleanDataElement(KEY_LOCKED, false));
            userBean.setSecretQuestionsEnabled(dataElement.getBooleanDataElement(KEY_SECRET_QUESTIONS_ENABLED, false));
            userBean.setLockDate(dataElement.getDateDataElement(KEY_LOCK_DATE, null));
            userBean.setLockReason(dataElement.getStringDataElement(KEY_LOCK_REASON, null));
            userBean.setNextEnforcedPasswordChangeTimestamp(
                    dataElement.getDateDataElement(KEY_NEXT_ENFORCED_PASSWORD_CHANGE, null));
            userBean.setOrderPasswordFlag(dataElement.getBooleanDataElement(KEY_ORDER_PASSWORD_FLAG, false));
            userBean.setPasswordOrderUser(dataElement.getStringDataElement(KEY_ORDER_PASSWORD_USER, null));
            userBean.setPasswordOrderDate(dataElement.getDateDataElement(KEY_ORDER_PASSWORD_DATE, null));
            userBean.setPasswordChangeForced(dataElement.getBooleanDataElement(KEY_PASSWORD_CHANGED_ENFORCED, false));
            userBean.setPasswordDeliveryDate(dataElement.getDateDataElement(KEY_PASSWORD_DELI_DATE, null));
            userBean.setPasswordGenerationDate(dataElement.getDateDataElement(KEY_PASSWORD_GEN_DATE, null));
            userBean.setFailedPasswordResets(dataElement.getIntDataElement(KEY_FAILED_PASSWORD_RESETS, 0));
            userBean.setSecondLatestSuccessfulLogin(
                    dataElement.getDateDataElement(KEY_SECOND_LATEST_SUCCESSFUL_LOGIN, null));
            userBean.setTotalLogins(dataElement.getIntDataElement(KEY_TOTAL_LOGINS, 0));
            userBean.setSelfRegistered(dataElement.getBooleanDataElement(KEY_SELF_REGISTERED, false));
            userBean.setSelfRegistrationDate(dataElement.getDateDataElement(KEY_SELF_REG_DATE, null));
            userBean.setChannelVerificationResends(
                    dataElement.getIntDataElement(KEY_CHANNEL_VERIFICATION_RESENDS, 0));

            // read the state of context data for this user from the data element
            if (this.contextDataKeys != null) {
                // Only the configured contextDataKeys are read. Stored keys not in that list are
                // ignored, and if the list is null no context data is loaded at all.
                for (final String key : this.contextDataKeys) {
                    final String value = dataElement.getStringDataElement(key, null);
                    // Absent keys are skipped rather than stored as null, so the bean's context
                    // data holds only keys that exist in the file.
                    if (value != null) {
                        userBean.putContextDataValue(key, value);
                    }
                }
            }

            // The comma-separated list of other credential keys is handed to the base class
            // helper, which passes its result to the bean through the setter reference.
            addOtherCredentialDeliveryDates(dataElement, otherCredentialsDeliveryDates,
                    userBean::setOtherCredentialsDeliveryDates);

            return userBean;
        } catch (ParseException e) {
            // Any date or number parse failure from the getters above ends the whole read. No
            // partial bean is returned.
            throw new PersisterException("Error parsing data element from properties file.", e);
        }
    }

    /**
     * Updates an existing entry from the given user. Unlike insertUser, it requires the element to
     * exist already and never creates one.
     */
    @Override
    public void makeUserPersistent(final PersistentUser persistentUser)
            throws NotFoundException, NotUniqueException, PersisterException {
        // The user is converted first, so the name used for the lookup and all written values come
        // from the converted bean.
        final AuthUserBean userInMemory = AuthUserBeanImpl.convert(persistentUser);
        final PropertyDataElement d = super.getElement(userInMemory.getName());
        if (d == null) {
            throw new NotFoundException("User with name \"" + userInMemory.getName() + "\" not found for updating.");
        }
        // false selects update mode for the commit, the counterpart of the insert mode used by
        // insertUser.
        updatePropertyDataElementWithUserData(d, userInMemory, false);
    }

    /**
     * Shared write path for insert and update. It sets every KEY_* field and the configured
     * context data on the element, then commits once. The commit comes last so that all field
     * changes are written together.
     */
    private void updatePropertyDataElementWithUserData(PropertyDataElement dataElement,
            AuthUserBean userInMemory, boolean insertMode) throws PersisterException {
        // Each field goes through an overloaded updateStringDataElement that accepts the getter's
        // type, whether roles array, number, flag or date.
        dataElement.updateStringDataElement(KEY_ROLES, userInMemory.getRoles());
        dataElement.updateStringDataElement(KEY_PASSWORD_HASH, userInMemory.getPasswordHash());
        dataElement.updateStringDataElement(KEY_FAILED_LOGINS, userInMemory.getFailedLogins());
        dataElement.updateStringDataElement(KEY_FAILED_LOGINS_BEFORE,
                userInMemory.getFailedLoginsBeforeLatestSuccessfulLogin());
        dataElement.updateStringDataElement(KEY_FAILED_TOKEN_COUNTS, userInMemory.getFailedTokenCounts());
        dataElement.updateStringDataElement(KEY_FIRST_LOGIN, userInMemory.getFirstLogin());
        dataElement.updateStringDataElement(KEY_UNLOCK_ATTEMPTS, userInMemory.getUnlockAttempts());
        dataElement.updateStringDataElement(KEY_LATEST_UNLOCK_ATTEMPT, userInMemory.getLatestUnlockAttempt());
        dataElement.updateStringDataElement(KEY_LATEST_LOGIN_ATTEMPT, userInMemory.getLatestLoginAttempt());
        dataElement.updateStringDataElement(KEY_LATEST_PASSWORD_CHANGE, userInMemory.getLatestPasswordChangeTimestamp());
        dataElement.updateStringDataElement(KEY_LATEST_SUCCESSFUL_LOGIN, userInMemory.getLatestSuccessfulLogin());
        dataElement.updateStringDataElement(KEY_AUTH_METHOD, userInMemory.getAuthMethod());
        dataElement.updateStringDataElement(KEY_NEXT_AUTH_METHOD, userInMemory.getNextAuthMethod());
        dataElement.updateStringDataElement(KEY_AUTH_MIGRATION_DATE, userInMemory.getAuthMigrationDate());
        dataElement.updateStringDataElement(KEY_LOCKED, userInMemory.isLocked());
        dataElement.updateStringDataElement(KEY_SECRET_QUESTIONS_ENABLED,
                userInMemory.isSecretQuestionsEnabled());
        dataElement.updateStringDataElement(KEY_LOCK_DATE, userInMemory.getLockDate());
        dataElement.updateStringDataElement(KEY_LOCK_REASON, userInMemory.getLockReason());
        dataElement.updateStringDataElement(KEY_NEXT_ENFORCED_PASSWORD_CHANGE,
                userInMemory.getNextEnforcedChangeTimestamp());
        dataElement.updateStringDataElement(KEY_ORDER_PASSWORD_FLAG, userInMemory.getOrderPasswordFlag());
        dataElement.updateStringDataElement(KEY_ORDER_PASSWORD_USER, userInMemory.getPasswordOrderUser());
        dataElement.updateStringDataElement(KEY_ORDER_PASSWORD_DATE, userInMemory.getPasswordOrderDate());
        dataElement.updateStringDataElement(KEY_PASSWORD_CHANGED_ENFORCED, userInMemory.isPasswordChangeForced());
        dataElement.updateStringDataElement(KEY_PASSWORD_DELI_DATE, userInMemory.getPasswordDeliveryDate());
        dataElement.updateStringDataElement(KEY_PASSWORD_GEN_DATE, userInMemory.getPasswordGenerationDate());
        dataElement.updateStringDataElement(KEY_FAILED_PASSWORD_RESETS, userInMemory.getFailedPasswordResets());
        dataElement.updateStringDataElement(KEY_SECOND_LATEST_SUCCESSFUL_LOGIN,
                userInMemory.getSecondLatestSuccessfulLogin());
        dataElement.updateStringDataElement(KEY_TOTAL_LOGINS, userInMemory.getTotalLogins());
        dataElement.updateStringDataElement(KEY_SELF_REGISTERED, userInMemory.isSelfRegistered());
        dataElement.updateStringDataElement(KEY_SELF_REG_DATE, userInMemory.getSelfRegistrationDate());
        dataElement.updateStringDataElement(KEY_CHANNEL_VERIFICATION_RESENDS,
                userInMemory.getChannelVerificationResends());

        // write all context data values to the data element
        updateContextDataStringColumns(dataElement, this.contextDataKeys, userInMemory::getContextDataValue);

        try {
            // Commits the staged values, with insertMode choosing between adding a new entry and
            // changing an existing one. Nothing set above is committed unless this call runs.
            dataElement.updateDataElement(insertMode);
        } catch (ConfigurationException e) {
            // The user name is included in the message so a failed write can be traced to its
            // entry.
            throw new PersisterException("Error updating data element for user id \"" + userInMemory.getName() + "\"",
                    e);
        }
    }

    /**
     * Lists the id of every stored element. Stream.toList returns an unmodifiable list, so callers
     * cannot add to or remove from the result.
     */
    @Override
    public List<String> getAllUserIds() throws PersisterException {
        return super.getAllElements().stream().map(PropertyDataElement::getId).toList();
    }

    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy,
            boolean includeUserId) throws PersisterException {
        // Matching on the given context data columns, value and strategy is done by the base
        // class. includeUserId is passed on so the id can also be matched, and only the ids of the
        // matches are returned.
        return super.getAllMatchingElements(value, contextDataCols, strategy, includeUserId).stream()
                .map(PropertyDataElement::getId).toList();
    }

}

/*
 * Serves mTAN items and initial activation keys (IAKs) from one credential record per user, loaded
 * through a configured credential persister, so a user has at most one mTAN item. Reads go through
 * getMtanItemsForUser, which wraps the persisted credential bean in an MtanCredentialToItemAdapter
 * only when the bean is available for administration. Creation, storage and deletion all work on
 * that adapter's bean and write it back through the same persister. IAK checks and deletion go to
 * an optional IakVerifier. Immediate IAK generation instead uses a separate IAK credential
 * persister, a string generator and a hash function, which the static validator requires to be
 * configured together. The methods never reassign the configured fields, which come from the
 * plugin framework, the Lombok builder or the constructors.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.core.misc.authen.IakException;
import com.taldezo.iam.core.misc.authen.IakVerifier;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * An mTAN handler that uses the credential data (in the user table of the IAM database). Supports only one mTAN number per user.
 */
@Plugin(
        displayName = "Credential Data mTAN Handler",
        description = "An mTAN handler that uses the credential data (in the user table of the IAM database). "
                + "Supports only one mTAN number per user.")
@Groups(
        groupSequence = {
                "Basic Settings",
                CredentialDataMtanHandler.IAK_LETTER_GENERATION,
                "Advanced Settings"},
        openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialDataMtanHandler implements MtanHandler, MtanHandlerForIakOrder {

    private static final ELogger LOG = ELoggerFactory.getLogger(CredentialDataMtanHandler.class);

    // Package-visible so the class-level group sequence and the property annotations can share one
    // group name; renaming it moves every IAK generation property to a different group.
    static final String IAK_LETTER_GENERATION = "IAK Letter Generation";

    // Required persister that loads and stores the per-user credential behind every mTAN item. It
    // is distinct from iakCredentialPersister, which is only used for IAK generation and context
    // data.
    @PluginProperty(
            description = "Credential persister to load the mobile phone number from user data.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CredentialPersister credentialPersister;

    // Holds the name of a context data field, not a flash value. supportsFlash reports true as
    // soon as this name is non-empty, and the name is handed to every adapter this class creates.
    @StringProperty(
            description = "<p>If a context data field is configured, sending of flash messages is decided per user, based on the "
                    + "value in this field. If this field is empty, the default flash setting is used.</p>"
                    + "<p><b>Important:</b> The referenced context data field must be of type <code>String</code> "
                    + "and accepts only one of the following values: <ul>"
                    + "<li><code>true</code> - send flash SMS</li>"
                    + "<li><code>false</code> - send normal SMS</li>"
                    + "<li><code>&lt;empty/null&gt;</code> - use the default flash settings</li>"
                    + "</ul><p><b>Note:</b> The same configuration value must also be added to the credential persister's context data fields.</p>",
            optional = true,
            suggestedValues = "flashSms")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String perUserFlashContextField;

    // When null, isIakAvailable returns false, while checkIakNonDestructive and deleteIak throw
    // UnsupportedOperationException.
    @PluginProperty(
            description = "<p>The IAK verifier is used to check initial activation keys. "
            + "It is only used during credential self-registration and not during credential self-migration.</p>"
            + "<p><b>CAUTION</b>: Not specifying an IAK verifier plugin means that no IAK is checked during the self-registration process. "
            + "<b>Be careful to not create unsafe processes!</b> "
            + "Usually, self-registration is unsafe without IAK verification.</p> ",
            displayName = "IAK Verifier",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private IakVerifier iakVerifier;

    @PluginProperty(
            description = "The string generator plugin which will generate the new IAKs.",
            optional = true,
            displayName = "IAK Generator",
            defaultValue = ExtendedStringGenerator.class)
    @GroupProperty(groupIdentifier = IAK_LETTER_GENERATION)
    private SecretStringGenerator iakGenerator;
    // Must match the generator field's name exactly, because the configuration validator looks the
    // property up by this string.
    private static final String CREDENTIAL_SECRET_GENERATOR_FIELD = "iakGenerator";

    @PluginProperty(
            description = "This property is only used when new IAKs are generated. The hash function specifies how generated IAKs are "
                    + "hashed. It must be the same (or hash value compatible) to the one used for checking IAKs."
                    + "<p><b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce binary "
                    + "output. If one of these is used, make sure the persistence layer supports binary data in the hash field "
                    + "and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) are configured to "
                    + "treat hash values as binary values.<br/>In case the persistence layer expects a string, encode the "
                    + "password hash by wrapping it with an encoder. To achieve this, use the Password Hash Configuration "
                    + "plugin and specify the hash function (such as Scrypt Password Hash) together with the desired encoder. "
                    + "We recommend using the Base64 Password Hash Encoder.</p>",
            optional = true,
            displayName = "IAK Hash Function")
    @GroupProperty(groupIdentifier = IAK_LETTER_GENERATION)
    private PasswordHash iakHashFunction;
    // Must match the hash function field's name, because the validator reads that property's
    // configured value through this string.
    private static final String IAK_HASH_FUNCTION_FIELD = "iakHashFunction";

    // Decides in storeHashAndMakeCredentialPersistent whether the hash bytes are stored as-is or
    // converted to a Latin-1 string.
    @BooleanProperty(
            description = "Enable, if the hash value produced by the configured hash function is binary (and not a string). It will the be "
                    + "stored using the credential persisters \"binary\" data slot.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = IAK_LETTER_GENERATION)
    private boolean hashValueIsBinary;

    // Together with iakHashFunction, its presence turns on immediate IAK letter generation and
    // context data reading. This persister is used only by those paths.
    @PluginProperty(
            description = "If immediate generation of IAK letters in the Admin Tool should be allowed, an IAK "
            + "credential persister must be configured.",
            displayName = "IAK Credential Persister",
            optional = true)
    @GroupProperty(groupIdentifier = IAK_LETTER_GENERATION)
    private CredentialPersister iakCredentialPersister;
    // Must match the IAK persister field's name, because the validator reads that property's
    // configured value through this string.
    private static final String IAK_CREDENTIAL_PERSISTER_FIELD = "iakCredentialPersister";

    // Enforces that the IAK persister and hash function are configured together, and that both are
    // present whenever a generator is configured. A configuration with none of the three passes.
    @ConfigurationValidator
    static void validateSecretGeneratorAndPersisterConfiguration(final PluginConfiguration config,
            final ConfigurationEnvironment env, final ConfigurationContext context, final Environment validationEnvironment)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // For the generator only the "is configured" flag matters, whereas for the persister and
        // hash function the actual configured values are compared against null.
        final boolean isPasswordGeneratorConfigured = config.isPropertyConfigured(CREDENTIAL_SECRET_GENERATOR_FIELD, env, context);
        final var iakCredentialPersister = config.getPluginPropertyConfigurationValue(
                CredentialDataMtanHandler.IAK_CREDENTIAL_PERSISTER_FIELD, env, context);
        final var hashFunction = config.getPluginPropertyConfigurationValue(
                CredentialDataMtanHandler.IAK_HASH_FUNCTION_FIELD, env, context);

        // Example: a generator is configured and the persister is set but the hash is missing; the
        // ternary then reports the hash function field. If both are missing, the persister field
        // is reported.
        if (isPasswordGeneratorConfigured && (iakCredentialPersister == null || hashFunction == null)) {
            throw new PropertyConstraintViolationException(
                    iakCredentialPersister == null ? IAK_CREDENTIAL_PERSISTER_FIELD : IAK_HASH_FUNCTION_FIELD, config, env, context,
                    "An IAK Credential Persister and a Hash Function Plugin must be configured " + "when using the IAK Generator.");
        }

        // These two checks apply even without a generator, so configuring only one of the pair is
        // always rejected.
        if (iakCredentialPersister != null && hashFunction == null) {
            throw new PropertyConstraintViolationException(
                    IAK_HASH_FUNCTION_FIELD, config, env, context,
                    "To use immediate IAK generation, a Hash Function Plugin must be configured as well. "
                    + "Otherwise, remove the IAK Credential Persister.");
        }

        if (hashFunction != null && iakCredentialPersister == null) {
            throw new PropertyConstraintViolationException(
                    IAK_CREDENTIAL_PERSISTER_FIELD, config, env, context,
                    "To use immediate IAK generation, an IAK Credential Persister must be configured as well. "
                    + "Otherwise, remove the Hash Function Plugin.");
        }
    }

    // Returns an item but never persists it; the caller has to store it through storeMtanItem. At
    // most one item exists because getMtanItemsForUser yields zero or one.
    @Override
    public MtanItem createMtanItem(final String userName, final String assigningUser) throws MtanHandlerException {
        //==== ARGUMENTS
        Objects.requireNonNull(userName, "username is null");
        Objects.requireNonNull(assigningUser, "assigning user is null");

        MtanItem mtanItem;
        // The list is empty when the persisted credential is missing or not available for
        // administration.
        final List<MtanItem> mtanItems = getMtanItemsForUser(userName);

        // An item that already carries a non-empty phone number means the single allowed slot is
        // taken, so creation fails with TokenCountLimitException.
        if (!mtanItems.isEmpty() && this.hasMobileNumber(mtanItems.getFirst())) {
            // there is already a mTAN number
            LOG.warn(LogTypes.TRACE_MESSAGE,
                    "Error while trying to create a new mTAN item for user \"" + userName + "\": maximum number of mTAN items reached.");
            throw new TokenCountLimitException();
        } else if (!mtanItems.isEmpty()) {
            mtanItem = mtanItems.getFirst();
        } else {
            // Reached when the credential is not available for administration; the bean is loaded
            // again and wrapped directly.
            final CredentialBean credentialBean = getCredentialBeanForUser(userName);
            mtanItem = new MtanCredentialToItemAdapter(credentialBean, this.perUserFlashContextField);
        }

        // Every item handed out by this method starts with its flash choice cleared to null,
        // whether it was reused or newly wrapped.
        mtanItem.setSendSmsAsFlash(null);
        return mtanItem;
    }

    // Both null and "" count as no number.
    private boolean hasMobileNumber(final MtanItem mtanItem) {
        return StringUtils.isNotEmpty(mtanItem.getMobilePhoneNumber());
    }

    // Returns the plain new IAK to the caller and persists only its hash, through the IAK
    // credential persister. The MtanItem argument is not read here.
    @Override
    public String generateSecretAndStoreHashInToken(final String username, final MtanItem mtanItem) throws MtanHandlerException {
        // Immediate generation needs both the IAK persister and the hash function; without them
        // this throws instead of producing a secret that could not be stored.
        if (!this.isImmediateIakLetterGenerationSupported()) {
            throw new UnsupportedOperationException("The configuration of this handler does not support the "
                    + "operation of generating secrets (IAKs).");
        }

        final CredentialBean credentialBean = this.getIAKCredentialForUser(username);
        final CredentialData cred = credentialBean.getCurrent();

        // The secret is produced by the configured iakGenerator, which this method does not check
        // for null.
        final String newSecret = this.iakGenerator.createString(null);
        final byte[] hash = this.iakHashFunction.getPasswordHash(newSecret);

        this.storeHashAndMakeCredentialPersistent(credentialBean, username, cred, hash);

        return newSecret;
    }

    // Writes the hash into the current credential data of the bean, then persists the whole bean.
    // A PersisterException is wrapped into an MtanHandlerException that names the user.
    private void storeHashAndMakeCredentialPersistent(final CredentialBean credentialBean, final String username,
            final CredentialData cred, final byte[] hash) throws MtanHandlerException {
        if (this.hashValueIsBinary) {
            cred.setData(hash);
        } else {
            // Non-binary hashes are stored as a Latin-1 string.
            cred.setData(new String(hash, StandardCharsets.ISO_8859_1));
        }

        try {
            this.iakCredentialPersister.makeCredentialPersistent(username, credentialBean);
        } catch (final PersisterException e) {
            throw new MtanHandlerException(
                    "Error while trying to store hash value of newly genereated IAK for user \"" + username + "\"", e);
        }
    }

    // Loads through iakCredentialPersister, not the mTAN credential persister, and wraps persister
    // failures into MtanHandlerException.
    private CredentialBean getIAKCredentialForUser(final String username) throws MtanHandlerException {
        try {
            return this.iakCredentialPersister.getPersistentCredentialByUsername(username);
        } catch (final PersisterException e) {
            throw new MtanHandlerException("Error while trying to load IAK credential for user \"" + username + "\"", e);
        }
    }

    // Clears the mTAN credential inside the credential bean and persists it, rather than removing
    // the user record. It then writes one audit entry and one user-trail entry.
    @Override
    public void deleteMtanItem(final MtanItem mtanItem,
            final String userName,
            final String deletingUser,
            final List<String> deleteProperties) throws MtanHandlerException {
        // Throws IllegalArgumentException from Validate if the item is not an adapter produced by
        // this class.
        final CredentialBean cred = this.getCredentialBeanOrFail(mtanItem);
        // Both the current and the next credential data are dropped, and the credential is
        // deactivated and its order reset before saving.
        cred.setCurrent(null);
        cred.setNext(null);
        cred.deactivate();
        cred.resetCredentialOrder();

        // A null list skips this step; each listed context data field is set to null on the bean.
        if (deleteProperties != null) {
            for (final String contextPropertyToDelete : deleteProperties) {
                cred.setValueToContextData(contextPropertyToDelete, null);
            }
        }

        // The changes above only live in the in-memory bean until this call writes them through
        // credentialPersister.
        this.storeMtanItem(userName, mtanItem);

        // The case-sensitive comparison decides between self-deletion and admin deletion; two null
        // names also count as equal. An admin deletion is logged with the ADMIN_ACTION_SAT log
        // type and names the admin in the user trail.
        if (Strings.CS.equals(userName, deletingUser)) {
            AuditLogger.log(CredentialDataMtanHandler.class, "User " + LogUtil.quote(userName) + " deleted credential data for credential \"mTAN\"");
            UserTrailLogger.log(userName, "Deleted mTAN credential.");
        } else {
            AuditLogger.log(CredentialDataMtanHandler.class, LogTypes.ADMIN_ACTION_SAT,
                    "deleted credential data for credential \"mTAN\" for user " + userName);
            UserTrailLogger.log(userName, "Administrator " + LogUtil.quote(deletingUser) + " deleted mTAN credential.");
        }
    }

    private CredentialBean getCredentialBeanOrFail(final MtanItem mtanItem) {
        return this.ensureIsCredentialMtanItem(mtanItem).getCredentialBean();
    }

    // Guards every path that needs the underlying CredentialBean; a foreign MtanItem
    // implementation fails here instead of at a later cast.
    private MtanCredentialToItemAdapter ensureIsCredentialMtanItem(final MtanItem mtanItem) {
        Validate.isTrue(mtanItem instanceof MtanCredentialToItemAdapter, CredentialDataMtanHandler.class.getName()
                + " can only handle MtanItems of type " + MtanCredentialToItemAdapter.class.getName(),
                " but got " + mtanItem.getClass().getName());
        return (MtanCredentialToItemAdapter) mtanItem;
    }

    // Persists the adapter's bean through the main credential persister. Null arguments fail fast
    // with NullPointerException, and persister failures become MtanHandlerException with the
    // cause's message appended.
    @Override
    public void storeMtanItem(final String userName, final MtanItem mtanItem) throws MtanHandlerException {
        //==== ARGUMENTS
        Objects.requireNonNull(userName, "username null");
        Objects.requireNonNull(mtanItem, "mtanItem null");

        final CredentialBean credential = this.ensureIsCredentialMtanItem(mtanItem).getCredentialBean();

        try {
            this.credentialPersister.makeCredentialPersistent(userName, credential);
        } catch (final PersisterException e) {
            throw new MtanHandlerException("Error storing credential for user \"" + userName + "\": " + e.getMessage(), e);
        }
    }

    // Looks only at the first item, which matches this handler's limit of one item per user. An
    // empty or null collection yields false.
    @Override
    public boolean areMtanItemsAvailableForAdministration(final Collection<MtanItem> mtanItems) {
        if (CollectionUtils.isEmpty(mtanItems)) {
            return false;
        }
        // Casts without the ensureIsCredentialMtanItem check, so it relies on the collection
        // holding adapters from this handler.
        final CredentialBean cred = ((MtanCredentialToItemAdapter) mtanItems.iterator().next()).getCredentialBean();
        return cred != null && cred.isAvailableForAdministration();
    }

    // Returns an empty list or a single-element list, never more. A NotFoundException from the
    // persister surfaces as EntityNotFoundException.
    @Override
    public List<MtanItem> getMtanItemsForUser(final String username) throws MtanHandlerException {
        //==== ARGUMENTS
        Objects.requireNonNull(username, "username is null");

        final CredentialBean credentialBean = getCredentialBeanForUser(username);

        // A null bean and a bean not available for administration are treated the same way, both
        // giving no item.
        final MtanItem mtanItem = credentialBean != null && credentialBean.isAvailableForAdministration()
                ? new MtanCredentialToItemAdapter(credentialBean, this.perUserFlashContextField)
                : null;

        // Both list kinds built by createMtanItemList come from Collections factories and are
        // immutable, so callers cannot add to the result.
        return this.createMtanItemList(mtanItem);
    }

    /**
     * Token usage statistics are not supported by this handler.
     */
    @Override
    public boolean supportsTokenUsageStatistics() {
        return false;
    }

    // Items from this handler carry no label.
    @Override
    public boolean supportsLabel() {
        return false;
    }

    // A missing user is reported as EntityNotFoundException, kept separate from other persister
    // failures, which are wrapped into MtanHandlerException.
    private CredentialBean getCredentialBeanForUser(final String username) throws MtanHandlerException {
        try {
            return this.credentialPersister.getPersistentCredentialByUsername(username);
        } catch (final NotFoundException e) {
            throw new EntityNotFoundException(e);
        } catch (final PersisterException e) {
            throw new MtanHandlerException(e);
        }
    }

    // Turns an optional item into a zero- or one-element list.
    private List<MtanItem> createMtanItemList(final MtanItem mtanItem) {
        final List<MtanItem> mtanItemList;
        if (mtanItem == null) {
            mtanItemList = Collections.emptyList();
        } else {
            mtanItemList = Collections.singletonList(mtanItem);
        }
        return mtanItemList;
    }

    // Unlike the other IAK methods, a missing verifier yields false here instead of an exception.
    @Override
    public boolean isIakAvailable(final String username) throws MtanHandlerException {
        //==== ARGUMENTS
        Objects.requireNonNull(username, "username is null");

        if (this.iakVerifier == null) {
            return false;
        }

        try {
            return this.iakVerifier.isIakAvailable(username);
        } catch (final IakException e) {
            throw new MtanHandlerException("Error verifying the activation code for user \"" + username + "\"", e);
        }
    }

    // Only a CORRECT verifier result produces an item, built from a freshly loaded credential
    // bean; any other result gives Optional.empty(). activationKey is passed to the verifier
    // without a null check.
    @Override
    public Optional<MtanItem> checkIakNonDestructive(final String username, final String activationKey) throws MtanHandlerException {
        //==== ARGUMENTS
        Objects.requireNonNull(username, "username is null");

        // Throws UnsupportedOperationException when no IakVerifier is configured, before any
        // credential is loaded.
        if (!this.isIAKVerificationSupported()) {
            throw new UnsupportedOperationException(
                    "The configuration of this handler does not support verification of IAKs.");
        }

        try {
            if (this.iakVerifier.checkIakNonDestructive(username, activationKey).equals(IakVerifier.CheckResult.CORRECT)) {
                final CredentialBean credentialBean = this.getCredentialBeanForUser(username);
                return Optional.of(new MtanCredentialToItemAdapter(credentialBean, this.perUserFlashContextField));
            }
            return Optional.empty();
        } catch (final IakException e) {
            throw new MtanHandlerException("Error verifying the activation code for user \"" + username + "\"", e);
        }
    }

    // Callers can test this before calling checkIakNonDestructive to avoid its
    // UnsupportedOperationException.
    @Override
    public boolean isIAKVerificationSupported() {
        return this.iakVerifier != null;
    }

    // The IAK is deleted through the verifier by username only; mtanItem is not consulted.
    @Override
    public void deleteIak(final String username, final MtanItem mtanItem) throws MtanHandlerException {
        //==== ARGUMENTS
        Objects.requireNonNull(username, "username is null");

        if (this.iakVerifier == null) {
            throw new UnsupportedOperationException(
                    "The configuration of this handler does not support the operation of deleting IAKs.");
        }

        try {
            this.iakVerifier.deleteIak(username);
        } catch (final IakException e) {
            throw new MtanHandlerException("Error while trying to delete IAK for user \"" + username + "\"", e);
        }
    }

    // Returns the context data container of the credential loaded through the IAK persister, not
    // the main persister. A load failure is logged at info level and then rethrown wrapped.
    @Override
    public Map<String, Object> getContextDataForIAKLetter(final String username) throws MtanHandlerException {
        if (!this.isImmediateIakLetterGenerationSupported()) {
            throw new UnsupportedOperationException(
                    "The configuration of this handler does not support reading context data for users.");
        }
        try {
            final CredentialBean persistentCredentialByUsername = this.iakCredentialPersister.getPersistentCredentialByUsername(username);
            return persistentCredentialByUsername.getContextDataContainer();
        } catch (final PersisterException e) {
            CredentialDataMtanHandler.LOG
                    .info("Error while trying to load credential for user \"" + username + "\"", e);
            throw new MtanHandlerException("Error while trying to load credential for user \"" + username + "\"", e);
        }
    }

    // True only when getMtanItemsForUser finds no administrable item, consistent with
    // maxNumberOfTokens returning 1.
    @Override
    public boolean canAddMoreItems(final String username) throws MtanHandlerException {
        return this.getMtanItemsForUser(username).isEmpty();
    }

    // The generator is not part of this test; the validator already ties a configured generator to
    // both of these plugins.
    @Override
    public boolean isImmediateIakLetterGenerationSupported() {
        return this.iakCredentialPersister != null
                && this.iakHashFunction != null;
    }

    // Fixed at one, matching the single credential record per user.
    @Override
    public int maxNumberOfTokens() {
        return 1;
    }

    // Whitespace-only field names count as configured, because only null and "" are rejected.
    @Override
    public boolean supportsFlash() {
        return !com.google.common.base.Strings.isNullOrEmpty(this.perUserFlashContextField);
    }

    // Marks items from this handler as backed by credential data.
    @Override
    public HandlerDataType getHandlerDataType() {
        return HandlerDataType.CREDENTIAL_DATA;
    }
}

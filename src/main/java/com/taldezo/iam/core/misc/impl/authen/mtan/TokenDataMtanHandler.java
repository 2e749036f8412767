/*
 * Keeps a user's mTAN entries as rows of type MTAN in the token table, read and written through
 * the configured TokenDataProvider and wrapped one-to-one as MtanToken items. Creation checks the
 * optional per-user limit before asking the provider for a new row. Changes made to an item, such
 * as setting or clearing its secret, reach storage only through the update in storeToken.
 * Activation keys (IAKs) are generated in plain text and returned once, while only their hash is
 * kept as the token's secret, so checking a key means hashing the candidate against each stored
 * secret. Deletions go to the audit log and the user's trail, worded by whether users removed
 * their own token.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.impl.token.MtanToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.password.hash.Base64PasswordHashEncoder;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHashConfiguration;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

import static java.util.Objects.requireNonNull;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        displayName = "Token Data mTAN Handler",
        description = "An mTAN Handler that uses the token table of the IAM database. Supports multiple mTAN numbers per user.")
public class TokenDataMtanHandler implements MtanHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(TokenDataMtanHandler.class);

    @PluginProperty(
            description = "Provider for the token data from the persistency layer.",
            optional = false)
    private TokenDataProvider tokenDataProvider;

    /**
     * Combined with a Base64 encoder each time a PasswordHashConfiguration is built, both when an
     * IAK hash is stored and when a candidate key is checked, so the same function serves creation
     * and verification.
     */
    @PluginProperty(description = "The hash function used for generation and verification of IAKs (initial activation keys). "
            + "If no hash function is provided in the configuration, no activation codes will be available and checks of activation codes will always fail.",
            optional = false)
    private RawPasswordHash hashFunction;

    @PluginProperty(
            description = "The string generator to generate the new IAKs (initial activation keys).",
            optional = false)
    private SecretStringGenerator activationKeyGenerator;

    /**
     * A null value means no limit: canAddMoreItems then always returns true, and maxNumberOfTokens
     * reports Integer.MAX_VALUE.
     */
    @IntegerProperty(
            description = "The maximum number of mTAN numbers for a user. If no value is specified, "
                    + "a user can have an unlimited number of mTAN numbers.",
            displayName = MAX_TOKEN_COUNT_DISPLAY_NAME,
            optional = true,
            minValue = 1,
            exampleValues = {1, 3})
    private Integer maxTokenCount;

    /**
     * Matches the name of the maxTokenCount field.
     */
    public static final String MAX_TOKEN_COUNT_PROPERTY_NAME = "maxTokenCount";
    public static final String MAX_TOKEN_COUNT_DISPLAY_NAME = "Max Token Count";

    /**
     * When this is absent, getContextDataForIAKLetter throws and
     * isImmediateIakLetterGenerationSupported returns false.
     */
    @PluginProperty(
            description = "The user store is used to load context data for users which are relevant to creating activation code (IAK) letters.",
            optional = true,
            globalPluginReference = "globalUserStore")
    private UserStoreProvider userStore;

    @Override
    public List<MtanItem> getMtanItemsForUser(String username) throws MtanHandlerException {
        List<TokenBean> tokenBeans = getMtanTokenBeansForUser(username);
        return createMtanTokensFromBeans(tokenBeans);
    }

    /**
     * Filters by the MTAN type id and the single user, so tokens of other types or other users are
     * not requested. A null username fails with NullPointerException before any query. A
     * persistence failure becomes MtanHandlerException naming the quoted user.
     */
    private List<TokenBean> getMtanTokenBeansForUser(String username) throws MtanHandlerException {
        requireNonNull(username, "username is null");

        TokenFilter filter = new TokenFilter();
        filter = filter.filterType(KnownTokenTypes.MTAN.getId());
        filter = filter.filterSingleUser(username);
        try {
            return tokenDataProvider.get(filter);
        } catch (PersisterException e) {
            throw new MtanHandlerException(
                    String.format(
                            "error reading mTAN tokens for user %s",
                            LogUtil.quote(username)),
                    e);
        }
    }

    /**
     * Wraps each bean without filtering; an empty bean list gives an empty, mutable list.
     */
    private List<MtanItem> createMtanTokensFromBeans(List<TokenBean> tokenBeans) {
        List<MtanItem> itemList = new ArrayList<>();
        for (TokenBean bean : tokenBeans) {
            MtanToken token = new MtanToken(bean);
            itemList.add(token);
        }
        return itemList;
    }

    @Override
    public void storeMtanItem(String userName, MtanItem mtanItem) throws MtanHandlerException {
        // Rejects items that are not MtanToken with IllegalArgumentException before touching
        // storage.
        TokenBean tokenBean = ensureMtanItemOfTokenType(mtanItem).getDelegate();
        storeToken(userName, tokenBean);
    }

    /**
     * Writes the bean back via updateToken. A missing row and other persistence errors are
     * reported as MtanHandlerException with different messages, and both keep the cause.
     */
    private void storeToken(String userName, TokenBean tokenBean) throws MtanHandlerException {
        try {
            tokenDataProvider.updateToken(tokenBean);
        } catch (NotFoundException e) {
            throw new MtanHandlerException(
                    String.format(
                            "MtanToken to store not found for user %s",
                            LogUtil.quote(userName)),
                    e);
        } catch (PersisterException e) {
            throw new MtanHandlerException(
                    String.format(
                            "error while storing MtanToken for user %s",
                            LogUtil.quote(userName)),
                    e);
        }
    }

    @SuppressFBWarnings({"BC_UNCONFIRMED_CAST"})
    @Override
    public void deleteMtanItem(
            MtanItem mtanItem,
            String userName,
            String deletingUser,
            List<String> deleteProperties)
            throws MtanHandlerException {
        requireNonNull(userName, "username is null");

        // Casts without the instanceof check used by the other methods, so an item of another
        // MtanItem type fails here with ClassCastException.
        TokenBean tokenBean = ((MtanToken) mtanItem).getDelegate();
        try {
            tokenDataProvider.removeToken(tokenBean);
            // Log entries are written only after removeToken has succeeded. Equal names (compared
            // case-sensitively) mean self-deletion. Any other deletingUser, including null, is
            // logged as an admin action, and that user is named in the trail.
            if (Strings.CS.equals(userName, deletingUser)) {
                AuditLogger.log(
                        TokenDataMtanHandler.class,
                        String.format(
                                "User %s deleted mTAN token with ID %s.",
                                LogUtil.quote(userName),
                                LogUtil.quote(tokenBean.getTokenId())));

                UserTrailLogger.log(
                        userName,
                        String.format(
                                "Deleted mTAN token with ID %s.",
                                LogUtil.quote(tokenBean.getTokenId())));

            } else {
                AuditLogger.log(
                        TokenDataMtanHandler.class,
                        LogTypes.ADMIN_ACTION_SAT,
                        String.format(
                                "deleted mTAN token data with ID %s for user %s.",
                                LogUtil.quote(tokenBean.getTokenId()),
                                LogUtil.quote(userName)));

                UserTrailLogger.log(
                        userName,
                        String.format(
                                "Administrator %s deleted mTAN token with ID %s.",
                                LogUtil.quote(deletingUser),
                                LogUtil.quote(tokenBean.getTokenId())));
            }

        } catch (NotFoundException e) {
            throw new MtanHandlerException(
                    "MtanToken to delete not found for user '" + userName + "'", e);
        } catch (PersisterException e) {
            throw new MtanHandlerException(
                    "error while deleting MtanToken for user '" + userName + "'", e);
        }
    }

    @Override
    public MtanItem createMtanItem(String userName, String assigningUser)
            throws MtanHandlerException {
        requireNonNull(userName, "username is null");
        requireNonNull(assigningUser, "assigning user is null");
        // The limit is compared with the tokens currently stored for the user. For example, with
        // maxTokenCount 3, three stored rows produce a trace warning and then
        // TokenCountLimitException, while two rows let creation go on.
        if (!canAddMoreItems(userName)) {
            LOG.warn(
                    LogTypes.TRACE_MESSAGE,
                    String.format("Error while trying to create a new mTAN item for user %s: " +
                            "maximum number of mTAN items reached.", LogUtil.quote(userName)));
            throw new TokenCountLimitException();
        }

        // The provider creates the bean with the MTAN type id, and it is then assigned to the user
        // with the assigning user recorded.
        TokenBean tokenBean = createTokenBean();
        tokenBean.assign(userName, assigningUser);
        return new MtanToken(tokenBean);
    }

    /**
     * Requires an MtanToken, hashes a new key into it and persists it with updateToken. The plain
     * key is returned to the caller and is not kept anywhere in this class.
     */
    @Override
    public String generateSecretAndStoreHashInToken(String username, MtanItem mtanItem)
            throws MtanHandlerException {

        MtanToken mtanToken = ensureIsTokenDataMtanItem(mtanItem);

        String secret = generateSecretAndStoreHashInToken(mtanToken);

        storeToken(username, mtanToken.getDelegate());

        return secret;
    }

    /**
     * Only the hashed, Base64-encoded form is set as the secret. Nothing is persisted here; that
     * is left to the public overload.
     */
    private String generateSecretAndStoreHashInToken(MtanToken mtanToken) {
        String newSecret = activationKeyGenerator.createString(null);

        PasswordHashConfiguration passwordHashConfiguration
                = new PasswordHashConfiguration(hashFunction, new Base64PasswordHashEncoder());

        byte[] passwordHash = passwordHashConfiguration.getPasswordHash(newSecret);
        mtanToken.setSecret(passwordHash);

        return newSecret;
    }

    @Override
    public boolean areMtanItemsAvailableForAdministration(Collection<MtanItem> mtanItems) {
        // Any non-empty collection counts, whatever its items contain.
        return !mtanItems.isEmpty();
    }

    @Override
    public boolean supportsTokenUsageStatistics() {
        return true;
    }

    @Override
    public boolean supportsLabel() {
        return true;
    }

    private TokenBean createTokenBean() throws MtanHandlerException {
        try {
            return tokenDataProvider.createNewToken(KnownTokenTypes.MTAN.getId());
        } catch (PersisterException e) {
            throw new MtanHandlerException("error creating an MtanToken", e);
        }
    }

    /**
     * Returns true as soon as one of the user's tokens has a non-null secret; a user without
     * tokens gets false.
     */
    @Override
    public boolean isIakAvailable(String username) throws MtanHandlerException {
        List<TokenBean> tokenBeans = getMtanTokenBeansForUser(username);
        for (TokenBean tokenBean : tokenBeans) {
            if (new MtanToken(tokenBean).getSecret() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * First calls isIakAvailable, which queries the provider a second time. It then tries each
     * token with a secret in list order and returns the first whose stored hash matches the
     * activation code, skipping tokens without a secret. Nothing is changed or stored, so a
     * matching key stays valid until deleteIak clears it.
     */
    private Optional<MtanToken> getMtanItemWithMatchingIAK(
            String username,
            String activationCode,
            List<TokenBean> tokenBeans)
            throws MtanHandlerException {

        if (!isIakAvailable(username)) {
            LOG.info(
                    String.format("No activation code available for user %s on database", LogUtil.quote(username))
            );
            return Optional.empty();
        }

        for (TokenBean tokenBean : tokenBeans) {

            MtanToken mtanToken = new MtanToken(tokenBean);

            if (mtanToken.getSecret() == null) {
                continue;
            }

            // A fresh configuration is built for each token, in the same way as when the hash was
            // created.
            PasswordHashConfiguration passwordHashConfiguration
                    = new PasswordHashConfiguration(hashFunction, new Base64PasswordHashEncoder());

            boolean checkResult = passwordHashConfiguration.checkPasswordHash(
                    activationCode, mtanToken.getSecret());

            if (checkResult) {
                return Optional.of(mtanToken);
            }

        }

        LOG.info(String.format("No matching mTAN item found with provided IAK for user %s", LogUtil.quote(username)));
        return Optional.empty();

    }

    @Override
    public Optional<MtanItem> checkIakNonDestructive(String username, String activationCode)
            throws MtanHandlerException {

        // Widens the found MtanToken to MtanItem; the result is empty when no key is stored or
        // none matches.
        Optional<MtanToken> mtanToken = getMtanItemWithMatchingIAK(
                username, activationCode, getMtanTokenBeansForUser(username));

        return mtanToken.map(MtanItem.class::cast);
    }

    @Override
    public boolean isIAKVerificationSupported() {
        return true;
    }

    @Override
    public void deleteIak(String username, MtanItem mtanItem) throws MtanHandlerException {
        MtanToken mtanToken = ensureMtanItemOfTokenType(mtanItem);
        // Setting the secret to null makes this token count as having no IAK and excludes it from
        // later key checks. storeMtanItem then persists the change.
        mtanToken.setSecret(null);
        storeMtanItem(username, mtanItem);
    }

    private MtanToken ensureMtanItemOfTokenType(MtanItem mtanItem) {
        // Throws IllegalArgumentException for an item that is not MtanToken. For a null item, the
        // message argument mtanItem.getClass() is evaluated before the check and throws
        // NullPointerException.
        Validate.isTrue(mtanItem instanceof MtanToken,
                TokenDataMtanHandler.class.getName()
                        + " can only handle MtanItems of type MtanToken, but got %s",
                mtanItem.getClass().getName());

        return (MtanToken) mtanItem;
    }

    private MtanToken ensureIsTokenDataMtanItem(MtanItem mtanItem) {
        // Performs the same check as ensureMtanItemOfTokenType, with a message that also names the
        // expected MtanToken type.
        Validate.isTrue(mtanItem instanceof MtanToken,
                "%s can only handle MtanItems of type %s, but got %s",
                TokenDataMtanHandler.class.getName(),
                MtanToken.class.getName(),
                mtanItem.getClass().getName());

        return (MtanToken) mtanItem;
    }

    @Override
    public Map<String, Object> getContextDataForIAKLetter(String username) {
        // Without a configured user store there is nothing to read context data from, so the call
        // is refused rather than answered with an empty map.
        if (userStore == null) {
            throw new UnsupportedOperationException("The configuration of this handler does not support " +
                    "reading context data for users.");
        }
        return userStore.getUserStore().getByIdentity(username).getContextData();
    }

    @Override
    public boolean canAddMoreItems(String username) throws MtanHandlerException {
        // Counts the stored items on every call, so the answer reflects the provider at that
        // moment. For example, maxTokenCount 1 with no stored tokens gives 1 > 0, which is true.
        return maxTokenCount == null
                || maxTokenCount > this.getMtanItemsForUser(username).size();
    }

    @Override
    public boolean isImmediateIakLetterGenerationSupported() {
        return userStore != null;
    }

    @Override
    public int maxNumberOfTokens() {
        // Returns the configured limit, or Integer.MAX_VALUE when none is set, matching the
        // unlimited case of canAddMoreItems.
        return maxTokenCount != null ? maxTokenCount : Integer.MAX_VALUE;
    }

    @Override
    public boolean supportsFlash() {
        return true;
    }

    @Override
    public HandlerDataType getHandlerDataType() {
        // Tells callers that this handler keeps its items as token-table data.
        return HandlerDataType.TOKEN_DATA;
    }
}

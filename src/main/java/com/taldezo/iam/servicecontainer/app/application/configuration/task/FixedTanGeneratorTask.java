/*
 * Replaces the current token list of one configured user with a list in which every token has the
 * same configured value. afterConfigActivation copies the properties into a ConfigBean, and
 * executeInternal runs handleUid with it. handleUid loads the user's token structure, builds
 * tokensPerList identical tokens, hashes them with the configured hash plugin and installs the
 * result as the current list. It then drops any pending new list, resets the ordered list, stamps
 * the delivery date and persists the structure. A PersisterException from loading or storing is
 * logged, and progress then is not set to 100.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.tanserver.core.impl.PlainTokenListImpl;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

@Plugin(
        description = "This plug-in implements a task that creates a tan list with fixed identical "
                + "entries for a fixed user. "
                + "<p>The following characteristics describe the task in detail:"
                + "<ul>"
                + "<li>The <b>current</b> token list is replaced (not the next token list)</li>"
                + "<li>No checks on the current token list are made (e.g. how many free tokens still "
                + "exist)</li>"
                + "<li>No checks on the user are made (e.g. if the user is valid, has matrix card as "
                + "authentication method, etc.)</li>"
                + "<li>The 'order new tokenlist' flag is disregarded</li>"
                + "<li>Old token lists in the file system are deleted.</li>"
                + "<li>An existing new token list is deleted. This list would have been created via the "
                + "admin GUI or the TAN batch task.</li>"
                + "<li>The token list is never rendered, but only inserted into the persistency layer.</li>"
                + "</ul>"
                + "</p>"
                + "<p>Many properties are equal to the ones in TanBatchTask.</p>",
        displayName = "Fixed TAN Generator Task")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@NoArgsConstructor
public class FixedTanGeneratorTask extends AbstractTask implements TaskConfig {
    private static final ELogger LOG = ELoggerFactory.getLogger(FixedTanGeneratorTask.class);
    /**
     * Used only to format generation dates in debug output.
     */
    private static final FastDateFormat DATE_TIME_FORMAT = FastDateFormat
            .getInstance("yyyy/MM/dd HH:mm:ss");

    /**
     * The range is applied through the IntegerProperty annotation on tokensPerList; the builder
     * constructor and setTokensPerList assign the value without checking it.
     */
    private static final int MIN_TOKENS_PER_LIST = 1;
    private static final int MAX_TOKENS_PER_LIST = 10000;

    /**
     * These three values appear only as exampleValues; nothing assigns them to tokensPerList.
     */
    private static final int DEFAULT_MATRIX_TOKENS_PER_LIST = 130;
    private static final int DEFAULT_TANLIST_TOKENS_PER_LIST = 84;
    private static final int DEFAULT_INDEXEDLIST_TOKENS_PER_LIST = 70;

    @PluginProperty(
            description = "The token list persister plugin used to read and store token list structures.",
            optional = false)
    private TokenListPersister tokenListPersister;

    @IntegerProperty(description = "This property is used when new token lists "
            + "are generated. The number of tokens in each generated list. "
            + "Setting for standard matrix card (credit-card-format)", optional = false,
            minValue = MIN_TOKENS_PER_LIST, maxValue = MAX_TOKENS_PER_LIST,
            exampleValues = { DEFAULT_INDEXEDLIST_TOKENS_PER_LIST, DEFAULT_TANLIST_TOKENS_PER_LIST,
                    DEFAULT_MATRIX_TOKENS_PER_LIST })
    private int tokensPerList;

    @PluginProperty(
            description =
            "This property is used when new token lists are generated.<br/>"
                    + "The hash function used to hash the generated tokens. It "
                    + "must be the same (or hash value compatible) as used when "
                    + "generating the token lists.",
            optional = false)
    private PasswordHash hashFunctionPlugin;

    @StringProperty(
            description = "Username of the user to generate the list for.",
            optional = false,
            exampleValues = {"id8904", "IB1234"})
    private String targetUsername;

    @StringProperty(description = "Value of the token the list should be filled with. "
            + "Can contain arbitrary characters such as upper- and lowercase letters, "
            + "numbers, etc. Its length is also arbitrary, though it should typically be around 4 charaters.",
            optional = false, exampleValues = { "4T6Z", "aic5", "OuF9d" })
    private String targetTokenValue;

    /**
     * Null until afterConfigActivation runs; executeInternal reads it once into a local, so a run
     * uses a single set of values.
     */
    private ConfigBean config;

    /** Create a new Fixed TAN generator task. */
    @Builder
    public FixedTanGeneratorTask(TokenListPersister tokenListPersister, int tokensPerList,
            PasswordHash hashFunctionPlugin, String targetUsername, String targetTokenValue) {
        this.tokenListPersister = tokenListPersister;
        this.tokensPerList = tokensPerList;
        this.hashFunctionPlugin = hashFunctionPlugin;
        this.targetUsername = targetUsername;
        this.targetTokenValue = targetTokenValue;
    }

    /**
     * Copies the current field values; setter calls after this only take effect once it runs
     * again.
     */
    @AfterConfigActivation
    @VisibleForTesting
    void afterConfigActivation() {
        ConfigBean cb = new ConfigBean();
        cb.hashFunction = this.hashFunctionPlugin;
        cb.targetTokenValue = this.targetTokenValue;
        cb.targetUsername = this.targetUsername;
        cb.tokenListPersister = this.tokenListPersister;
        cb.tokensPerList = this.tokensPerList;
        this.config = cb;
    }

    @Override
    public void executeInternal() {
        try {
            // A single read of the field keeps the whole run on one snapshot even if
            // afterConfigActivation replaces it concurrently.
            ConfigBean current = this.config;

            handleUid(current);

            // Skipped when handleUid throws, so a failed run leaves progress below 100.
            setProgressPercentage(100);
        } catch (PersisterException e) {
            LOG.error(getLogType(),
                    "Error in Fixed TAN generator task while handling uid \""
                            + this.targetUsername + "\" (" + e.getMessage()
                            + "). Cannot generate tan list for user. ", e);
        }
    }

    /**
     * The token structure is loaded by uid and written back at the end, and every change in
     * between is made in memory. A PersisterException from either persister call aborts before or
     * without storing.
     */
    private void handleUid(ConfigBean current) throws PersisterException {
        String uid = current.targetUsername;

        // Get the token user structure of the target user
        TokenUserStructure tus = current.tokenListPersister.getTokenUserStructure(uid);

        logDebugTokenlistInfos(tus);

        // Create the new token list
        PlainTokenList plainList = generatePlainTokenList(current.targetTokenValue,
                current.tokensPerList);
        // This audit entry is written only when debug logging is enabled, unlike the audit entry
        // for a deleted new list below.
        if (LOG.isDebugEnabled()) {
            AuditLogger.log(FixedTanGeneratorTask.class, getLogType(), "Generated new token list for uid \""
                    + uid + "\": " + plainList.getIdentification() + "("
                    + plainList.getNumberOfTokens() + " tokens of length "
                    + plainList.getTokenLength() + " on list)");
        }

        // Hash the list
        HashedTokenList hashedList = hashTokenList(plainList, current.hashFunction);

        // Adjust fields of the token user structure
        tus.setTokenList(hashedList);
        // A pending new list is removed unconditionally, so it cannot later replace the fixed list
        // just installed.
        if (tus.getNewTokenList() != null) {
            AuditLogger.log(FixedTanGeneratorTask.class, getLogType(), "Token user structure with uid \""
                    + uid + "\" has a new token list. Deleting new token list.");
            tus.setNewTokenList(null);
        }
        // Reset the ordered list
        tus.resetOrderedList();
        // Set the delivery date to now
        tus.setDeliveryDate(new Date(System.currentTimeMillis()));

        // Log into user trail that a new TAN list was generated.
        UserTrailLogger.log(uid, "Generated new matrix card/TAN list (ID=" + plainList.getIdentification()
                + ") for user \"" + uid + "\".");

        // Insert the token list into the persistency layer via TokenListPersister
        current.tokenListPersister.makeTokenUserStructurePersistent(tus);
    }

    /**
     * Logs the ID, generation date and token counts of the current list and the new list, or their
     * absence, before anything is replaced; all of it is skipped unless debug is enabled.
     */
    private void logDebugTokenlistInfos(TokenUserStructure tus) {
        if (LOG.isDebugEnabled()) {
            // Log debug infos about the current and the new token lists
            if (tus.getTokenList() == null) {
                LOG.debug("User \"" + tus.getUid() + "\" has no current token list");
            } else {
                HashedTokenList l = tus.getTokenList();
                LOG.debug("Details about current token list of user \"" + tus.getUid() + "\": ID="
                        + l.getIdentification() + ", generation date="
                        + DATE_TIME_FORMAT.format(l.getGenerationDate()) + ", total tokens="
                        + l.getNumberOfTokens() + ", unused tokens="
                        + l.getNumberOfUnusedTokens());
            }
            if (tus.getNewTokenList() == null) {
                LOG.debug("User \"" + tus.getUid() + "\" has no new token list");
            } else {
                HashedTokenList l = tus.getNewTokenList();
                LOG.debug("Details about new token list of user \"" + tus.getUid() + "\": ID="
                        + l.getIdentification() + ", generation date="
                        + DATE_TIME_FORMAT.format(l.getGenerationDate()) + ", total tokens="
                        + l.getNumberOfTokens() + ", unused tokens="
                        + l.getNumberOfUnusedTokens());
            }
        }
    }

    /**
     * Every array slot references the same TokenImpl instance; for example size 130 and value
     * "aic5" give 130 references to one token. Size comes straight from tokensPerList, so the
     * array length equals the configured count.
     */
    private PlainTokenList generatePlainTokenList(String value, int size) {
        TanServerToken[] tokens = new TanServerToken[size];
        TokenImpl impl = new TokenImpl(value);
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = impl;
        }
        // The list ID and this generation date each read the clock separately, so they can differ
        // by a few milliseconds.
        return new PlainTokenListImpl(generateId(), new Date(), tokens);
    }

    /**
     * Hashing is delegated to TokenListHasher with the configured plugin; the plugin must match
     * the one used when tokens are checked.
     */
    private HashedTokenList hashTokenList(PlainTokenList plainList, PasswordHash hashPlugin) {
        TokenListHasher hasher = new TokenListHasher(hashPlugin);
        return hasher.hashList(plainList);
    }

    /**
     * The ID is the current epoch milliseconds as a decimal string, so two lists generated in the
     * same millisecond get the same ID.
     */
    private String generateId() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * The test setters change only the fields; the ConfigBean used by executeInternal is rebuilt
     * only by afterConfigActivation.
     */
    @VisibleForTesting
    void setTokenListPersister(TokenListPersister tokenListPersister) {
        this.tokenListPersister = tokenListPersister;
    }

    @VisibleForTesting
    void setTokensPerList(int tokensPerList) {
        this.tokensPerList = tokensPerList;
    }

    @VisibleForTesting
    void setHashFunctionPlugin(PasswordHash hashFunctionPlugin) {
        this.hashFunctionPlugin = hashFunctionPlugin;
    }

    @VisibleForTesting
    void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }

    @VisibleForTesting
    void setTargetTokenValue(String targetTokenValue) {
        this.targetTokenValue = targetTokenValue;
    }

    // always return this, the class offers all the behavior
    @Override
    public Task getLogic() {
        return this;
    }

    /**
     * The fields are private but are read and written directly by the enclosing class, which Java
     * permits for nested classes; there are no accessors.
     */
    public static final class ConfigBean {
        private String targetTokenValue;
        private String targetUsername;
        private TokenListPersister tokenListPersister;
        private PasswordHash hashFunction;
        private int tokensPerList;

    }
}

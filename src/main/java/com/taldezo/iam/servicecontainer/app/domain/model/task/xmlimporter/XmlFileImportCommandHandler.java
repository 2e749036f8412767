/*
 * Applies parsed import commands to a user store. The "updateusers" command creates or updates
 * users and hands their token lists to configured handlers, and "deleteusers" removes matched
 * users; any other id is counted as unrecognized. For each entry, users are matched by the
 * configured identifier attributes. XML values are mapped to context-data keys, passed through the
 * transformation service and checked against uniqueness rules before the user is written. Per-user
 * failures are logged and skipped unless the config chooses to abort, and the shared stop flag is
 * polled before each entry.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessServiceImpl;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.BehaviorUponError;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.ContextDataUniquenessCheck;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.XmlFileImportAbort;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.XmlFileImportCommandHandlerConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.XmlFileImporterTask.ContextMapping;
import com.taldezo.iam.servicecontainer.app.domain.service.task.ContextDataTransformationService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.Getter;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;

public class XmlFileImportCommandHandler {

    /**
     * Issuer recorded on password orders attached to users that this handler creates.
     */
    private static final String XML_FILE_IMPORT_USER = "XML File Importer";

    /**
     * Compared case-insensitively with the command id, so "UpdateUsers" also matches.
     */
    public static final String CMD_UPDATE_USERS = "updateusers";

    public static final String CMD_DELETE_USERS = "deleteusers";

    /**
     * XML attribute names that identify a user. The first one drives the store query in
     * findExistingUser and all of them must match, so the list must not be empty, since getFirst
     * throws on an empty list.
     */
    private final List<String> userIdentifiers;

    /**
     * Resolves ${...} placeholders in the username pattern to the current XML entry's attribute
     * values. A missing attribute resolves to the empty string, so the pattern "${a}.${b}" with
     * a="x" and no b yields "x.".
     */
    private static class AttributeLookup implements StringLookup {

        private final XMLInfo userInfo;

        public AttributeLookup(XMLInfo userInfo) {
            this.userInfo = userInfo;
        }

        @Override
        public String lookup(String key) {
            String value = userInfo.getValue(key);
            // key not found in the map
            if( value == null) {
                value = "";
            }
            return value;
        }
    }

    private static final ELogger LOG = ELoggerFactory.getLogger(XmlFileImportCommandHandler.class);

    @Getter(AccessLevel.PRIVATE)
    private final XmlFileImportCommandHandlerConfig config;
    /**
     * Shared with the caller and polled before each entry in the update and delete loops; setting
     * it stops the loop with an XmlFileImporterException, and earlier entries stay written.
     */
    @Getter(AccessLevel.PRIVATE)
    private final AtomicBoolean askedToStop;
    /**
     * Maps XML attribute names to context-data keys. Names without a mapping are used unchanged as
     * context keys.
     */
    private final List<ContextMapping> mappingXmlToContext;
    /**
     * Optional. When it is null, usernames are built from the configured pattern instead.
     */
    private final UserIdentityGenerator usernameGenerator;
    private final StringValueUniquenessService uniquenessService;
    private final ContextDataTransformationService transformationService;

    /**
     * @param config config for the import command handler. Must not be <code>null</code>
     * @param askedToStop Task will stop upon first check after this flag is set to <code>true</code>.
     */
    public XmlFileImportCommandHandler(XmlFileImportCommandHandlerConfig config, AtomicBoolean askedToStop) {

        Objects.requireNonNull(config, "Config must not be null");
        Objects.requireNonNull(askedToStop, "AskedToStop must not be null");

        this.askedToStop = askedToStop;
        this.config = config;

        userIdentifiers = config.getUserIdentifiers();
        mappingXmlToContext = config.getMappingXmlToContext();
        usernameGenerator = config.getUsernameGenerator();
        // Backs uniqueness checks against the same store that users are read from and written to.
        uniquenessService = new StringValueUniquenessServiceImpl(config.getUserStore());
        transformationService = new ContextDataTransformationService(config.getContextDataTransformers());
    }

    /**
     * Queries the store for users whose mapped context field for the first identifier equals the
     * XML value, then loads each candidate and requires every identifier to match by String.equals
     * against its context data. A stored non-String value such as Integer 42 therefore never
     * matches "42". Returns empty when nothing matches and throws PersisterException when two or
     * more users match.
     */
    private Optional<PersistentUser> findExistingUser(XMLInfo xmlUser) throws PersisterException {

        String filterAttribute = userIdentifiers.getFirst();
        // The field name is the mapped context key, but the compared value is read by the raw XML
        // attribute name.
        Restriction restriction = config.getUserStore().schema().customFields().string(mapXmlIdToContextKey(filterAttribute)).equal(xmlUser.getValue(filterAttribute));

        List<String> potentiallyMatchingUsers = config.getUserStore().find().where(restriction).select(config.getUserStore().schema().identity().selector()).list();
        PersistentUser existentUser = null;
        for (String existingUserName : potentiallyMatchingUsers) {
            PersistentUser potentiallyMatchingUser = config.getUserStore().getByIdentity(UserId.userId(existingUserName));

            // check if all identifiers match..
            boolean matching = true;
            for (String id : userIdentifiers) {

                String mapXmlIdToContextKey = mapXmlIdToContextKey(id);
                Map<String, Object> contextDataContainer = potentiallyMatchingUser.getContextData();
                if (!xmlUser.getValue(id).equals(contextDataContainer.get(mapXmlIdToContextKey))) {
                    matching = false;
                    break;
                }
            }
            if (matching) {
                if (existentUser == null) {
                    LOG.debug("Found persistent user to update. Name=" + existingUserName + ", matching XmlUserData = " + xmlUser);
                    existentUser = potentiallyMatchingUser;
                } else {
                    throw new PersisterException("Data consistency problem: Multiple users with same user identifiers exist. Names = " + existentUser.getName() + ", " + potentiallyMatchingUser.getName());
                }
            }
        }
        return Optional.ofNullable(existentUser);

    }


    /**
     * Returns the context key of the first mapping whose xmlKey equals id, otherwise id itself.
     * With a mapping "mail"->"email", "mail" gives "email" and "uid" gives "uid".
     */
    private String mapXmlIdToContextKey(String id) {
        return mappingXmlToContext.stream().filter(mapping -> id.equals(mapping.xmlKey())).findFirst().map(ContextMapping::contextDataKey).orElse(id);
    }

    /**
     * Writes the XML entry onto persistentUser in place and reports whether the result may be
     * stored. The lock flag is applied first, then the transformed data is fetched; a failed
     * transformation returns false. Each mapping is then written or removed in config order, and
     * the first refusal returns false, while fields already put on the object stay there.
     * excludedUserId is the user's own name, so its current values do not count as duplicates; it
     * is empty for new users.
     */
    private boolean canStoreUpdatedUser(PersistentUser persistentUser, XMLInfo xmlUser, Optional<String> excludedUserId, CommandHandlerStatistics statistics, boolean userPresent) {
        importLockedAttribute(persistentUser, xmlUser);

        Optional<Map<String, Object>> importData = getImportData(persistentUser, xmlUser, statistics, userPresent);
        if (importData.isEmpty()) {
            return false;
        }

        for (ContextMapping mapping : getConfig().getMappingXmlToContext()) {
            // An attribute counts as a delete only when it is present and marked nil in the XML.
            boolean isDelete = xmlUser.hasAttribute(mapping.xmlKey()) && xmlUser.isAttributeNil(mapping.xmlKey());
            boolean isRequired = isAttributeRequired(mapping.xmlKey());
            String contextKey = mapping.contextDataKey();
            Object contextValue = importData.get().get(contextKey);
            if (!canStoreContextField(contextKey, contextValue, isDelete, isRequired, persistentUser, excludedUserId, statistics)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Locks the user when the configured attribute has a non-blank value that BooleanUtils does
     * not read as true; for example "false" or "no" lock the user, while "true" or "yes" do not.
     * It never unlocks a user, and an absent or blank value leaves the lock state as it is.
     */
    private void importLockedAttribute(PersistentUser persistentUser, XMLInfo xmlUser) {
        if (StringUtils.isNotBlank(getConfig().getUserNotLockedAttribute())) {
            String notLockedAttributeValue = xmlUser.getValue(getConfig().getUserNotLockedAttribute());
            if (StringUtils.isNotBlank(notLockedAttributeValue) && !BooleanUtils.toBoolean(notLockedAttributeValue)) {
                persistentUser.setLocked();
            }
        }
    }

    /**
     * A delete takes the delete path whatever the value is. For other fields a null value means no
     * change: the stored field is kept and the check passes.
     */
    private boolean canStoreContextField(String contextKey, Object contextValue, boolean isDelete, boolean isRequired, PersistentUser persistentUser, Optional<String> excludedUserId, CommandHandlerStatistics statistics) {
        if (isDelete) {
            return canStoreUserWithDeletedContextField(persistentUser, contextKey, excludedUserId, isRequired, statistics);
        } else {
            if (contextValue != null) {
                return canStoreUserWithUpdatedContextField(persistentUser, contextKey, contextValue, excludedUserId, isRequired);
            }
            return true;
        }
    }

    /**
     * Any exception from the transformation is counted. It then either aborts the whole import or
     * is logged and yields empty, so only this user is skipped.
     */
    private Optional<Map<String, Object>> getImportData(PersistentUser persistentUser, XMLInfo xmlUser, CommandHandlerStatistics statistics, boolean userPresent) {
        final Optional<Map<String, Object>> importData;
        try {
            importData = Optional.of(transformImportData(persistentUser, xmlUser, userPresent));
        } catch (Exception e) {
            String msg = String.format("XML import skipped user '%s' due to data transformation error", persistentUser.getName());
            statistics.transformationError();

            if (getConfig().isAbortImportOnTransformerError()) {
                throw new XmlFileImportAbort(msg);
            } else {
                LOG.warn(LogTypes.SERVER_INFO_SYS, msg);
                return Optional.empty();
            }
        }
        return importData;
    }

    /**
     * Collects raw XML string values under their context keys for mappings that pass
     * shouldStoreContextDataValue. The transformation service then derives the final values, with
     * the user's current context data as input. Keys left out here are read back as null and so
     * leave stored fields untouched.
     */
    private Map<String, Object> transformImportData(PersistentUser user, XMLInfo xmlUser, boolean userPresent) {

        Map<String, Object> contextData = Maps.newHashMap();

        for (ContextMapping mapping : getConfig().getMappingXmlToContext()) {
            String dbContextKey = mapping.contextDataKey();
            if (shouldStoreContextDataValue(xmlUser, mapping, userPresent)) {
                String xmlContextKey = mapping.xmlKey();
                contextData.put(dbContextKey, xmlUser.getValue(xmlContextKey));
            }
        }

        return transformationService.transformData(contextData, user.getContextData());
    }

    /**
     * True only when the attribute has a value, is not nil, and either the user is new or the
     * mapping is not limited to new users. With onlyImportForNewUsers=true and an existing user,
     * the result is false and the stored value is kept.
     */
    private boolean shouldStoreContextDataValue(XMLInfo xmlUser, ContextMapping mapping, boolean userPresent) {
        boolean onlyImportForNewUsers = mapping.onlyImportForNewUsers();
        String xmlContextKey = mapping.xmlKey();
        String xmlContextValue = xmlUser.getValue(xmlContextKey);

        return xmlContextValue != null  && !xmlUser.isAttributeNil(xmlContextKey) && (!userPresent || !onlyImportForNewUsers);
    }


    /**
     * If deleting is allowed, the entry is removed without any uniqueness check. Otherwise the
     * skipped delete is counted and the field is overwritten with "", which goes through the same
     * uniqueness checks as any other value.
     */
    private boolean canStoreUserWithDeletedContextField(PersistentUser persistentUser, String contextKey, Optional<String> excludedUserId, boolean isRequired, CommandHandlerStatistics statistics) {
        if (getConfig().isAllowDeletingContextData()) {
            persistentUser.removeContextDataEntry(contextKey);
            return true;
        } else {
            statistics.skippedDeleteContextField();
            return canStoreUserWithUpdatedContextField(persistentUser, contextKey, "", excludedUserId, isRequired);
        }
    }

    /**
     * Only String values are checked for uniqueness; other types are stored directly. On a
     * violation the value is not put, and the violated check's behaviour decides whether the user
     * may still be stored, given its name, the key and whether the attribute is required.
     */
    private boolean canStoreUserWithUpdatedContextField(PersistentUser persistentUser, String contextKey, Object contextValue, Optional<String> excludedUserId, boolean isRequired) {
        Optional<ContextDataUniquenessCheck> violation;
        if (contextValue instanceof String) {
            violation = getViolatedUniquenessCheck(contextKey, (String) contextValue, excludedUserId);
        } else {
            violation = Optional.empty();
        }
        if (violation.isEmpty()) {
            persistentUser.putContextDataValue(contextKey, contextValue);
            return true;
        } else {
            return violation.get().getBehaviour().canStoreUser(persistentUser.getName(), contextKey, isRequired);
        }
    }

    /**
     * Returns the first configured check for this key whose value is already held by a user other
     * than excludedUserId. The uniqueness service is only consulted for checks on this key.
     */
    private Optional<ContextDataUniquenessCheck> getViolatedUniquenessCheck(String contextKey, String contextValue, Optional<String> excludedUserId) {
        return getConfig().getContextDataUniquenessChecks().stream()
                .filter(c -> c.getContextDataKey().getContextDataName().equals(contextKey) &&
                        !uniquenessService.attributeOfUserIsUnique(contextKey, contextValue, excludedUserId))
                .findFirst();
    }

    /**
     * Builds the new user in memory only; the caller inserts it only if canStoreUpdatedUser
     * passes. When the flag is set, a password order issued by XML_FILE_IMPORT_USER at the current
     * instant is attached.
     */
    private PersistentUser createNewUser(XMLInfo xmlUser) {
        AuthUserBean createdUser = new AuthUserBeanImpl(generateUsername(xmlUser), null, null);
        if (getConfig().isPasswordOrderFlagForNewUsersEnabled()) {
            createdUser.setPasswordOrder(PasswordOrder.builder()
                    .issuer(XML_FILE_IMPORT_USER)
                    .dateOfOrder(Instant.now())
                    .build());
        }
        return createdUser;
    }

    /**
     * A configured generator takes precedence over the username pattern.
     */
    private String generateUsername(XMLInfo xmlUser) {
        if (this.usernameGenerator != null) {
            return generateRandomUniqueUsername();
        } else {
            return generateUsernameFromInput(xmlUser);
        }
    }

    private String generateRandomUniqueUsername() {
        return usernameGenerator.generateIdentity(getConfig().getUserStore(), Map.of());
    }

    private String generateUsernameFromInput(XMLInfo xmlUser) {
        StringSubstitutor subs = new StringSubstitutor(new AttributeLookup(xmlUser));
        return subs.replace(getConfig().getUsernamePattern());
    }

    /**
     * Checks only that each required attribute is present, not that it has a value; missing names
     * are logged at debug level.
     */
    private boolean userInfoHasRequiredAttributes(XMLInfo xmlUser) {

        List<String> missingAttributes = Lists.newLinkedList();
        for (String attr : getConfig().getRequiredUserInfoAttributes()) {
            if (!xmlUser.hasAttribute(attr)) {
                missingAttributes.add(attr);
            }
        }
        if (missingAttributes.isEmpty()) {
            return true;

        }
        LOG.debug("Missing required attributes " + missingAttributes);

        return false;
    }

    /**
     * Matched against XML attribute names, the same names used by the required-attribute check.
     */
    private boolean isAttributeRequired(String attributeName) {
        return getConfig().getRequiredUserInfoAttributes().contains(attributeName);
    }

    /**
     * Same presence check for the identifier attributes. An entry without all of them could not be
     * matched, so handleUpdate skips it.
     */
    private boolean userInfoContainsIdentifieres(XMLInfo xmlUser) {
        List<String> missingAttributes = Lists.newLinkedList();
        for (String attr : getConfig().getUserIdentifiers()) {
            if (!xmlUser.hasAttribute(attr)) {
                missingAttributes.add(attr);
            }
        }
        if (missingAttributes.isEmpty()) {
            return true;

        }
        LOG.debug("missing identifiers " + missingAttributes);

        return false;
    }

    /**
     * Interpret the passed command.
     */
    public void handleCommand(Command cmd, CommandHandlerStatistics statistics) throws XmlFileImportAbort, XmlFileImporterException {
        // The command id picks the handler; statistics receive per-user counts from whichever path
        // runs.
        if (isUpdateCommand(cmd)) {
            handleUpdate(cmd, statistics);
        } else if (isDeleteCommand(cmd)) {
            handleDelete(cmd, statistics);
        } else {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "Command \"" + cmd.getId() + "\" not recognized. Only \"" + CMD_UPDATE_USERS + "\" and \"" + CMD_DELETE_USERS + "\" are supported.");
            statistics.unrecognizedCommand();
        }
    }

    private static boolean isUpdateCommand(Command cmd) {
        return Strings.CI.equals(CMD_UPDATE_USERS, cmd.getId());
    }

    public static boolean isDeleteCommand(Command cmd) {
        return Strings.CI.equals(CMD_DELETE_USERS, cmd.getId());
    }

    /**
     * PersisterException, which includes store failures and ambiguous matches, is logged at info
     * level and the loop always continues. Other exceptions go to handleGeneralError, which may
     * abort. Entries without required attributes or identifiers are warned about and skipped
     * before any store access.
     */
    private void handleUpdate(Command cmd, CommandHandlerStatistics statistics) throws XmlFileImporterException {


        Preconditions.checkArgument(isUpdateCommand(cmd), "Expected id: " + CMD_UPDATE_USERS);

        for (UserInformation xmlUser : cmd.getUsers()) {
            if (getAskedToStop().get()) {
                throw new XmlFileImporterException("Task stopped before end because of external request.");
            }
            if (userInfoHasRequiredAttributes(xmlUser) && userInfoContainsIdentifieres(xmlUser)) {
                try {
                    Optional<PersistentUser> existingUser = findExistingUser(xmlUser);
                    PersistentUser user = createOrUpdateAndStoreUser(existingUser, xmlUser, statistics);
                    // Runs whether or not the user was actually stored; isUserNew is true whenever
                    // no existing user matched.
                    handleTokens(xmlUser, user, existingUser.isEmpty());
                } catch (PersisterException e) {
                    LOG.info("Exception while processing user: " + xmlUser, e);

                } catch (Exception e) {
                    handleGeneralError(e, xmlUser.toString());
                }
            } else {
                LOG.warn(LogTypes.SERVER_INFO_SYS, "Cannot update/import user with incomplete UserInfo so entry is skipped: " + xmlUser);
            }
        }
    }

    /**
     * An existing user is checked with its own name excluded and is then updated; a new user is
     * checked with no exclusion and inserted. Statistics and audit entries are written only after
     * a successful store, but the user object is returned in both cases.
     */
    private PersistentUser createOrUpdateAndStoreUser(Optional<PersistentUser> existingUser, UserInformation xmlUser, CommandHandlerStatistics statistics) {
        if (existingUser.isPresent()) {
            if (canStoreUpdatedUser(existingUser.get(), xmlUser, existingUser.map(PersistentUser::getName), statistics, true)) {
                getConfig().getUserStore().update(existingUser.get());
                statistics.userUpdated();
                AuditLogger.log(LogTypes.SERVER_INFO_SYS, "Updated user from xml file, username=" + existingUser.get().getName());
            }
            return existingUser.get();
        } else {
            PersistentUser newUser = createNewUser(xmlUser);
            if (canStoreUpdatedUser(newUser, xmlUser, Optional.empty(), statistics, false)) {
                // The configured store is adapted to InsertingUserStore because inserting is not
                // part of the type used elsewhere.
                Adapter.adapt(getConfig().getUserStore()).to(InsertingUserStore.class).insert(newUser);
                statistics.userInserted();
                AuditLogger.log(LogTypes.SERVER_INFO_SYS, "Created new user from xml file, username=" + newUser.getName());
            }
            return newUser;
        }
    }

    /**
     * Each token list goes to the handler registered for its type; types without a handler are
     * warned about and skipped.
     */
    private void handleTokens(UserInformation xmlUser, PersistentUser user, boolean isUserNew) {
        List<TokenList> tokenLists = xmlUser.getTokenList();

        for (TokenList tokenList : tokenLists) {
            TokenImportHandler handler = getConfig().getTokenHandlerMapping().get(tokenList.getType());
            if (handler != null) {
                handler.handleTokens(user, tokenList.getTokens(), isUserNew);
            } else {
                LOG.warn(LogTypes.SERVER_INFO_SYS, "No handler configured for tokens of type \"" + tokenList.getType() + "\".");
            }
        }
    }

    /**
     * Follows the same loop and error handling as handleUpdate, but matches entries without
     * checking required attributes or identifiers first. A matched user is deleted by name through
     * DeletingUserStore. An unmatched entry is logged at warn or debug level, depending on config.
     */
    private void handleDelete(Command cmd, CommandHandlerStatistics statistics) throws XmlFileImporterException {
        Preconditions.checkArgument(isDeleteCommand(cmd), "Expected id: " + CMD_DELETE_USERS);

        for (XMLInfo xmlUser : cmd.getUsers()) {
            if (getAskedToStop().get()) {
                throw new XmlFileImporterException("Task stopped before end because of external request.");
            }
            try {
                Optional<PersistentUser> user = findExistingUser(xmlUser);
                if (user.isPresent()) {
                    Adapter.adapt(getConfig().getUserStore()).to(DeletingUserStore.class).delete(user.get().getName());
                    AuditLogger.log(LogTypes.SERVER_INFO_SYS, "Deleted user from xml file, username=" + user.get().getName());
                    statistics.userDeleted();
                } else {
                    String msg = "Cannot delete non-existing user so entry is skipped: " + xmlUser;
                    if (getConfig().isLogDeleteNonExistingUserWarning()) {
                        LOG.warn(LogTypes.SERVER_INFO_SYS, msg);
                    } else {
                        LOG.debug(msg);
                    }
                }
            } catch (PersisterException e) {
                LOG.info("Exception processing user: " + xmlUser, e);
            } catch (Exception e) {
                handleGeneralError(e, xmlUser.toString());
            }
        }
    }

    /**
     * With ABORT, any per-user error becomes an XmlFileImportAbort carrying the user and error
     * message. Otherwise the error is logged and processing continues with the next user.
     */
    private void handleGeneralError(Exception e, String user) {
        if (getConfig().getGeneralErrorHandling() == BehaviorUponError.ABORT) {
            throw new XmlFileImportAbort("Exception while processing user. User: " + user + " Error: " + e.getMessage());
        } else {
            LOG.error(LogTypes.SERVER_INFO_SYS, "Exception while processing user, skipping user: " + user);
        }
    }
}

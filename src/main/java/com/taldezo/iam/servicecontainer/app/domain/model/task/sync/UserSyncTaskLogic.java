/*
 * Synchronises users from a source user store into a target user store. It reads the source
 * identities, or only those whose configured boolean sync flag is true, and maps each one to a
 * target username through the transformation service. It then updates the existing target user or
 * inserts a new one, copying mapped context data, roles and auth method. Target users not produced
 * by this pass are deleted only when deletion is enabled and no sync flag is configured. The inner
 * statistics object counts outcomes and drives the progress percentage: 5 for setup, 90 spread
 * over source users and 5 spread over deletions.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.sync;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.RestoringUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.user.sync.ContextDataAttributeMappingConfig;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Task whose behaviour is driven by the config values given at construction; executeInternal is
 * the only entry point.
 */
public class UserSyncTaskLogic extends AbstractTask {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserSyncTaskLogic.class);
    /**
     * Keys handed to the transformation service with each value to be transformed.
     */
    private static final String ROLES_TRANSFORMATION_KEY = "roles";
    private static final String AUTH_METHOD_TRANSFORMATION_KEY = "authMethod";
    private static final String USERNAME_TRANSFORMATION_KEY = "username";

    private final UserSyncTaskConfigValues config;

    public UserSyncTaskLogic(UserSyncTaskConfigValues config) {
        this.config = config;
    }

    @Override
    public void executeInternal() {
        try {
            // Set before any store access, while no statistics object exists yet.
            setProgressPercentage(2);

            // Load the names of all users to import
            List<String> sourceUserNames = retrieveSourceUserIds();

            // The base that updateTaskProgress adds to.
            setProgressPercentage(TaskStatistics.SETUP_PROGRESS_AMOUNT);

            // The source count is fixed here and is the denominator for the 90% insert/update
            // share of progress.
            TaskStatistics statistics = new TaskStatistics(sourceUserNames.size());

            // Iterate all source users, add / update, clear "sync flag"
            List<String> processedTargetUserNames = processSourceUsers(sourceUserNames, statistics);

            // Calculate the users to delete: all users not processed during importing users
            Set<String> usersToDelete = retrieveTargetUserIds();
            // Comparison uses transformed target names, not source names: source "alice" mapped to
            // "ALICE" with target users {"ALICE","bob"} leaves {"bob"} to delete.
            usersToDelete.removeAll(processedTargetUserNames);

            // Delete remaining users
            if (config.isDeleteUsers() && config.getSyncFlag().isEmpty() && !checkShouldStop()) {
                // Setting the count makes deletionProgress start contributing to progress.
                statistics.setNumTargetUsersToDelete(usersToDelete.size());
                deleteTargetUsers(usersToDelete, statistics);
            }

            setProgressPercentage(100);

            statistics.logStatistics();

        } catch (RuntimeException e) { // NOSONAR
            LOG.warn(
                    getLogType(),
                    "Aborting job: Error importing users: " + e.getMessage(),
                    e);
        }
    }

    @Nonnull
    private Set<String> retrieveTargetUserIds() {
        // A HashSet is returned so the caller can remove processed names from it.
        return Sets.newHashSet(config.getTargetUserStore()
                .find()
                .select(config.getTargetUserStore().schema().identity().selector())
                .list());
    }

    private List<String> retrieveSourceUserIds() {
        UserStore userStore = config.getSourceUserStore();
        Projection<PersistentUser, String> usernameSelector = userStore.schema().identity().selector();
        // Without a sync flag, every source user is loaded.
        if (config.getSyncFlag().isEmpty()) {
            return userStore.find().select(usernameSelector).list();
        }
        // The flag names a custom boolean field; only users where it is true are selected.
        Restriction syncFlagSet = userStore.schema()
                .customFields()
                .booleanField(config.getSyncFlag().get())
                .equal(true);
        return userStore.find().where(syncFlagSet).select(usernameSelector).list();
    }

    private List<String> processSourceUsers(List<String> sourceUserNames, TaskStatistics statistics) {
        List<String> processedTargetUserNames = new ArrayList<>();

        for (String sourceUserName : sourceUserNames) {
            // On a stop request, the partial list is returned; the caller checks for a stop again
            // before deleting.
            if (checkShouldStop()) {
                return processedTargetUserNames;
            }
            // Each user is reloaded by identity, so changes made since the name list was read are
            // picked up.
            Optional<PersistentUser> sourceUser = config.getSourceUserStore().findByIdentity(sourceUserName);
            if (sourceUser.isEmpty()) {
                continue; // in case the user was deleted after we loaded the list of all users from the source persister
            }
            String targetUserName = processSourceUser(statistics, sourceUser.get());
            // The name is recorded even when the user was ignored or its write failed, so that
            // target user is never deleted in this run.
            processedTargetUserNames.add(targetUserName);

            statistics.countProcessedSourceUser();
            // For example, 3 of 10 users processed gives 5 + 90*3/10 = 32 percent.
            statistics.updateTaskProgress();
        }
        return processedTargetUserNames;
    }

    /**
     * The target store must implement DeletingUserStore; the cast happens inside the try, so a
     * failure follows the continue-on-errors rule.
     */
    private void deleteTargetUsers(Set<String> usersInTarget, TaskStatistics statistics) {
        for (String username : usersInTarget) {
            if (checkShouldStop()) {
                return;
            }
            try {
                ((DeletingUserStore) config.getTargetUserStore()).delete(username);
                // The audit entry is written only after a successful delete.
                AuditLogger.log("The user " + LogUtil.quote(username) + " was deleted by User Importer Task.");
                statistics.countDeletedTargetUser();
            } catch (RuntimeException e) { // NOSONAR
                if (!config.isContinueOnErrors()) {
                    throw e;
                }
                LOG.warn(
                        getLogType(),
                        "Error deleting user \"" + username + "\" in target persister: " + e.getMessage(),
                        e);
                statistics.countErrorTargetUser();
            }

            // Progress advances after failures too, but only successful deletions count: 4 to
            // delete with 1 failure gives 5 + 90 + 5*3/4 = 98, later raised to 100.
            statistics.updateTaskProgress();
        }
    }

    private String processSourceUser(TaskStatistics statistics, PersistentUser sourceUser) {
        // Context data is computed before the target lookup and is shared by the update and insert
        // branches.
        Map<String, Object> importContextData = calculateImportContextData(sourceUser);

        String targetUsername = transformUsername(sourceUser);

        Optional<AuthUserBean> targetUser = loadTargetUser(statistics, targetUsername);

        // An empty result from a load that failed under continue-on-errors is handled like an
        // absent user. Any case not covered by an enabled update or insert counts as ignored.
        if (config.isUpdateUsers() && targetUser.isPresent()) {
            updateExistingUser(sourceUser, importContextData, targetUser.get(), statistics);
        } else if (config.isInsertUsers() && targetUser.isEmpty()) {
            insertNewUser(sourceUser, importContextData, targetUsername, statistics);
        } else {
            statistics.countIgnoredTargetUser();
        }

        // The flag is cleared for every processed user, including ignored ones and those whose
        // target write failed under continue-on-errors.
        processSyncFlag(sourceUser);
        return targetUsername;
    }

    private void processSyncFlag(PersistentUser sourceUser) {
        try {
            // Remove sync flag on source user
            if (config.getSyncFlag().isPresent()) {
                // The flag is set to false in the source user's context data, and the source user
                // is then written back to the source store.
                sourceUser.putContextDataValue(config.getSyncFlag().get(), false);
                config.getSourceUserStore().update(sourceUser);
            }
        } catch (RuntimeException e) { // NOSONAR
            if (!config.isContinueOnErrors()) {
                throw e;
            }
            LOG.warn(
                    getLogType(),
                    "Error updating sync flag of user \"" + sourceUser.getName() + "\" in source persister: "
                            + e.getMessage(),
                    e);
        }
    }

    private Optional<AuthUserBean> loadTargetUser(TaskStatistics statistics, String targetUsername) {
        try {
            Optional<AuthUserBean> authUserBean = loadTargetUserAsBean(targetUsername);
            // Restore is tried only when the user is absent and the target store supports it; the
            // user is reloaded only if restore reports success.
            if (authUserBean.isEmpty()
                    && config.getTargetUserStore() instanceof RestoringUserStore restoringUserStore
                    && restoringUserStore.restore(targetUsername)) {
                authUserBean = loadTargetUserAsBean(targetUsername);
            }
            return authUserBean;
        } catch (RuntimeException e) { // NOSONAR
            // Under continue-on-errors, the user counts as an error and is then treated as not
            // found.
            if (config.isContinueOnErrors()) {
                LOG.warn(
                        getLogType(),
                        "Error loading / restoring user \"" + targetUsername + "\" in target user store: "
                                + e.getMessage(),
                        e);
                statistics.countErrorTargetUser();
                return Optional.empty();
            }
            throw e;
        }
    }

    @Nonnull
    private Optional<AuthUserBean> loadTargetUserAsBean(String targetUsername) {
        // Found users are converted into the same bean type that insertNewUser builds, so
        // updateUserData works on both.
        return config.getTargetUserStore()
                .findByIdentity(targetUsername)
                .map(AuthUserBeanImpl::convert);
    }

    private Map<String, Object> calculateImportContextData(PersistentUser sourceUser) {

        Map<String, Object> contextData = Maps.newHashMap();
        for (ContextDataAttributeMappingConfig attrMapping : config.getAttributeMappings()) {
            // Values are keyed by source attribute name, and each mapping's attribute is read from
            // the source user's context data.
            contextData.put(attrMapping.getSourceAttribute(), sourceUser.getContextDataValue(attrMapping.getSourceAttribute()));
        }
        // The transformation gets the mapped values plus the full source context data;
        // updateContextData then looks up its result by source attribute name.
        return config.getTransformationService().transformData(contextData, sourceUser.getContextData());
    }

    private void insertNewUser(
            PersistentUser sourceUser,
            Map<String, Object> importContextData,
            String targetUsername,
            TaskStatistics statistics) {

        // Only the username is set here; the other two constructor arguments are null, and the
        // rest is filled by updateUserData.
        AuthUserBean newUser = new AuthUserBeanImpl(targetUsername, null, null);
        updateUserData(sourceUser, importContextData, newUser);

        try {
            ((InsertingUserStore) config.getTargetUserStore()).insert(newUser);
            statistics.countAddedTargetUser();
        } catch (RuntimeException e) { // NOSONAR
            if (!config.isContinueOnErrors()) {
                throw e;
            }
            LOG.warn(
                    getLogType(),
                    "Error inserting user \"" + targetUsername + "\" in target user store: "
                            + e.getMessage(),
                    e);
            statistics.countErrorTargetUser();
        }
    }

    private void updateExistingUser(
            PersistentUser sourceUser,
            Map<String, Object> importContextData,
            AuthUserBean targetUser,
            TaskStatistics statistics) {

        updateUserData(sourceUser, importContextData, targetUser);

        try {
            config.getTargetUserStore().update(targetUser);
            statistics.countUpdatedTargetUser();
        } catch (RuntimeException e) { // NOSONAR
            if (!config.isContinueOnErrors()) {
                throw e;
            }
            LOG.warn(
                    getLogType(),
                    "Error updating user \"" + targetUser.getName() + "\" in target user store: " + e.getMessage(),
                    e);
            statistics.countErrorTargetUser();
        }
    }

    private void updateUserData(
            PersistentUser sourceUser,
            Map<String, Object> importContextData,
            AuthUserBean targetUser) {

        // Each step writes only its own fields, and the roles and auth method steps do nothing
        // unless enabled in the config.
        updateContextData(importContextData, targetUser);
        updateRoles(sourceUser, targetUser);
        updateAuthMethod(sourceUser, targetUser);
    }

    private void updateAuthMethod(PersistentUser sourceUser, AuthUserBean targetUser) {
        if (config.isImportAuthMethod()) {
            targetUser.setAuthMethod(
                    transformAuthMethod(
                            sourceUser.getAuthMethod(),
                            sourceUser.getContextData()));
        }
    }

    private void updateRoles(PersistentUser sourceUser, AuthUserBean targetUser) {
        if (config.isImportRoles()) {
            // The whole granted role set is replaced with the transformed names of the source
            // roles, each formatted as a string first.
            targetUser.setGrantedRoles(
                    transformRoles(
                            sourceUser.getRoles().stream().map(Role::formatRole).collect(Collectors.toSet()),
                            sourceUser.getContextData()));
        }
    }

    private void updateContextData(Map<String, Object> importContextData, AuthUserBean targetUser) {
        for (ContextDataAttributeMappingConfig attrMapping : config.getAttributeMappings()) {
            // Each transformed value is stored under the target attribute name; a value missing
            // from the map is written as null.
            targetUser.putContextDataValue(
                    attrMapping.getTargetAttribute(),
                    importContextData.get(attrMapping.getSourceAttribute()));
        }
    }

    private String transformUsername(PersistentUser sourceUser) {
        return config.getTransformationService()
                .transformSingleElement(
                        USERNAME_TRANSFORMATION_KEY,
                        sourceUser.getName(),
                        sourceUser.getContextData());
    }

    private Set<String> transformRoles(Set<String> grantedRoleNames, Map<String, Object> contextDataContainer) {
        return config.getTransformationService()
                .transformCollectionByElement(grantedRoleNames, contextDataContainer, ROLES_TRANSFORMATION_KEY);
    }

    private String transformAuthMethod(String authMethod, Map<String, Object> contextDataContainer) {
        // A null auth method bypasses the transformation, so the target's auth method is set to
        // null.
        if (authMethod == null) {
            return null;
        }
        return config.getTransformationService()
                .transformSingleElement(AUTH_METHOD_TRANSFORMATION_KEY, authMethod, contextDataContainer);
    }

    /**
     * Non-static inner class, so it can call the outer task's setProgressPercentage.
     */
    private final class TaskStatistics {

        /**
         * The three shares add up to 100.
         */
        private static final int SETUP_PROGRESS_AMOUNT = 5;
        private static final int INSERT_UPDATE_PROGRESS_AMOUNT = 90;
        private static final int DELETION_PROGRESS_AMOUNT = 5;

        private final int numSourceUsers;
        /**
         * Empty until the deletion phase starts, so deletion adds nothing to progress before then.
         */
        private Optional<Integer> numTargetUsersToDelete = Optional.empty();
        private int processedSourceUsers;
        private int addedTargetUsers;
        private int updatedTargetUsers;
        private int ignoredTargetUsers;
        private int deletedTargetUsers;
        private int errorsTargetUsers;

        private TaskStatistics(int numSourceUsers) {
            this.numSourceUsers = numSourceUsers;
        }

        public void setNumTargetUsersToDelete(int numTargetUsersToDelete) {
            this.numTargetUsersToDelete = Optional.of(numTargetUsersToDelete);
        }

        public void countProcessedSourceUser() {
            processedSourceUsers++;
        }

        public void countErrorTargetUser() {
            errorsTargetUsers++;
        }

        public void countAddedTargetUser() {
            addedTargetUsers++;
        }

        public void countUpdatedTargetUser() {
            updatedTargetUsers++;
        }

        public void countIgnoredTargetUser() {
            ignoredTargetUsers++;
        }

        public void countDeletedTargetUser() {
            deletedTargetUsers++;
        }

        public void updateTaskProgress() {
            // with no source users the insert / update phase counts as complete
            int insertUpdateProgress = numSourceUsers == 0
                    ? INSERT_UPDATE_PROGRESS_AMOUNT
                    : INSERT_UPDATE_PROGRESS_AMOUNT * processedSourceUsers / numSourceUsers;
            setProgressPercentage(SETUP_PROGRESS_AMOUNT + insertUpdateProgress + deletionProgress());
        }

        private int deletionProgress() {
            // An empty deletion set counts as the full 5 percent.
            return numTargetUsersToDelete
                    .map(numUsers -> numUsers == 0
                            ? DELETION_PROGRESS_AMOUNT
                            : DELETION_PROGRESS_AMOUNT * deletedTargetUsers / numUsers)
                    .orElse(0);
        }

        public void logStatistics() {
            // The reported count is the number of source users loaded, which can be more than the
            // number processed if the task was stopped.
            LOG.info("User Importer finished: Processed " + numSourceUsers + " users from source persister: "
                    + "added " + addedTargetUsers + ", updated " + updatedTargetUsers + ", deleted " + deletedTargetUsers + ", ignored " + ignoredTargetUsers + ", "
                    + "encountered errors on " + errorsTargetUsers + " users in target persister."
            );
        }
    }
}

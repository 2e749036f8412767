/*
 * Applies one BulkTokenMigration to each listed user and tracks per-user outcomes in an immutable
 * BulkTokenMigrationStatus. run walks the user ids; each user is looked up, given the target
 * methods and due date, saved, and reported to the signing and helpdesk logs. A missing user or
 * any RuntimeException marks that id failed without stopping the loop. The status field is
 * reassigned after every user, so getStatus shows progress so far.
 */
package com.taldezo.iam.admin.domain.model.user.bulkchanges.token;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.api.domain.model.user.ManagedUser;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import lombok.Builder;
import lombok.Getter;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Updates the migration information for users.
 * Any user that is not found or not visible is recorded as failed.
 */
public class UserBulkTokenMigrationTask implements Runnable {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserBulkTokenMigrationTask.class);


    private final BulkTokenMigration migration;
    private final ManagedUserRepository userRepository;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    /**
     * Each add method returns a new status rather than changing this one, so the field must be
     * reassigned after every user or the outcome is lost.
     */
    @Getter private BulkTokenMigrationStatus status;

    /**
     * Construct a new migration task
     *
     * @param migration      The migration data structure
     * @param userRepository {@link ManagedUserRepository}
     * @param signingLogger the signingLogger to use
     * @param helpdeskLogger the helpdeskLogger to use
     */
    @Builder
    public UserBulkTokenMigrationTask(BulkTokenMigration migration,
                                      ManagedUserRepository userRepository, SigningLogger signingLogger,
                                      HelpdeskLogger helpdeskLogger) {
        this.migration = migration;
        this.userRepository = userRepository;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
        // Total is the size of the user-id set, so isFinished turns true once every distinct id
        // has been recorded as either successful or failed.
        this.status = new BulkTokenMigrationStatus(
                DefaultStringIdentity.identity(
                        UUID.randomUUID().toString(),
                        BulkTokenMigrationStatus.class),
                migration.getUserIds().size());
    }

    @Override
    public void run() {
        // Ids are handled one at a time in set iteration order; with no ids nothing runs and the
        // status is already finished, since 0 + 0 == 0.
        migration.getUserIds().forEach(this::migrateUser);
    }

    private void migrateUser(String userId) {
        try {
            Optional<ManagedUser> userOptional = userRepository.findById(UserId.userId(userId));
            if (userOptional.isEmpty()) {
                LOG.info(LogTypes.ADMIN_ACTION_SAT, "Could not find user " + LogUtil.quote(userId) +
                        " during bulk change. User does not exist or is not visible.");
                status = status.addFailedUserId(userId);
                return;
            }

            migrateUser(userOptional.get());
            // Success is recorded only after the update and both log calls return; a throw from
            // any of them reaches the catch and counts the user as failed even if the repository
            // update went through.
            status = status.addSuccessfulUserId(userId);

        } catch (RuntimeException e) {
            status = status.addFailedUserId(userId);
            LOG.info(LogTypes.ADMIN_ACTION_SAT, "Error processing user " + LogUtil.quote(userId) +
                    " during bulk change (" + e.getMessage() + ").", e);
        }
    }

    private void migrateUser(ManagedUser user) {
        Set<String> migrateTo = migration.getMigrateTo();
        // Each raw id string is wrapped as an AuthenticationMethodId; an empty migrateTo yields an
        // empty set, which the log message reports as removing the next method.
        Set<AuthenticationMethods.AuthenticationMethodId> authenticationMethodIds = migrateTo.stream()
                .map(AuthenticationMethods.AuthenticationMethodId::new).collect(Collectors.toSet());
        Optional<Date> date = migration.getMigrateUntil();
        user.getAuthenticationMethods().setMigration(authenticationMethodIds, date);
        userRepository.update(user);

        // The user's id value serves both as the name in the message and as the key passed to the
        // helpdesk log.
        String logMessage = getMigrationLogMessage(user.getId().getValue());
        signingLogger.log(logMessage);
        helpdeskLogger.log(user.getId().getValue(), logMessage);
    }

    private String getMigrationLogMessage(String userName) {
        StringBuilder log = new StringBuilder();

        // With migrateTo {A} and no due date, the message names the set, then says no due date is
        // set, then adds the bulk-change suffix.
        if (!migration.getMigrateTo().isEmpty()) {
            log.append("Administrator set next authentication method (to be migrated to) of user ")
                    .append(LogUtil.quote(userName))
                    .append(" to ").append(migration.getMigrateTo()).append(". ");
            if (migration.getMigrateUntil().isPresent()) {
                log.append("Migration due date is ").append(migration.getMigrateUntil().get()).append(". ");
            } else {
                log.append("No migration due date set. ");
            }
        } else {
            // Any due date is left out of the message here; only the removal sentence and the
            // suffix are written.
            log.append("Administrator removed the next authentication method (to be migrated to) of user ")
                    .append(LogUtil.quote(userName)).append(". ");
        }
        log.append("This action was part of a bulk change.");
        return log.toString();
    }
}

package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import lombok.Data;

/**
 * Collects statistics about an XML import and logs them.
 */

@Data
public class CommandHandlerStatistics {
    public static final ELogger LOG = ELoggerFactory.getLogger(CommandHandlerStatistics.class);

    /**
     * Number of users (= comands) received from the XML file.
     */
    private final int receivedUsersCount;

    /**
     * Counters only go up through plain increments. Nothing here resets them or guards concurrent
     * calls.
     */
    private int insertedUsersCount;

    private int updatedUsersCount;

    private int deletedUsersCount;

    private int unrecognizedCommandsCount;

    /**
     * This is a flag, not a counter, so repeated skipped deletions produce a single warning with
     * no count.
     */
    private boolean skippedDeleteContextField;

    private int transformationErrorCount;

    public CommandHandlerStatistics(final int receivedUsersCount) {
        this.receivedUsersCount = receivedUsersCount;
    }

    /**
     * Unrecognized and transformation-error commands are not counted here, so the handled count
     * can be lower than the received count.
     */
    private int getHandledCommandCount() {
        return insertedUsersCount + updatedUsersCount + deletedUsersCount;
    }

    /**
     * The two info lines are always written. Each warning appears only when its counter is above
     * zero or its flag is set.
     */
    public void log() {
        LOG.info(String.format("XML import handled %d of %d received users",
                getHandledCommandCount(), receivedUsersCount));

        LOG.info(String.format("XML import inserted %d, updated %d and deleted %d users",
                insertedUsersCount, updatedUsersCount, deletedUsersCount));

        if (unrecognizedCommandsCount > 0) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, String.format("XML import skipped %d unrecognized commands",
                    unrecognizedCommandsCount));
        }

        if (skippedDeleteContextField) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, "XML import ignored deletion of some context fields " +
                    "because disabled by configuration");
        }

        if (transformationErrorCount > 0) {
            LOG.warn(LogTypes.SERVER_INFO_SYS, String.format("XML import skipped %d commands " +
                    "due to data transformation parsing errors", transformationErrorCount));
        }

    }


    /**
     * Increments the counter for inserted users.
     */
    public void userInserted() {
        this.insertedUsersCount++;

    }

    /**
     * Increments the counter for updated users.
     */
    public void userUpdated() {
        this.updatedUsersCount++;
    }

    /**
     * Increments the counter for deleted users.
     */
    public void userDeleted() {
        this.deletedUsersCount++;
    }

    /**
     * Increments the counter for unrecognized commands.
     */
    public void unrecognizedCommand() {
        this.unrecognizedCommandsCount++;
    }

    /**
     * Remembers that some context field deletion was ignored.
     */
    public void skippedDeleteContextField() {
        this.skippedDeleteContextField = true;
    }

    /**
     * increases the counter for parsing errors.
     */
    public void transformationError() {
        transformationErrorCount++;
    }
}

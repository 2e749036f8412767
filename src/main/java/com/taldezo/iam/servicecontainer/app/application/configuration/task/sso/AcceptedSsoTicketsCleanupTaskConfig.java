/*
 * Holds the settings for a scheduled job that deletes expired accepted SSO ticket entries, and
 * builds the task that does the deleting. getLogic first turns the configured persistent
 * repository settings into a repository through AcceptedSsoTicketRepositoryFactory. It then wraps
 * that repository, together with the batch size, in an AcceptedSsoTicketsCleanupTaskLogic. The
 * class declares no getters, so other code reaches the two fields only through that call. Lombok
 * supplies both constructors and a public builder.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.sso;

import com.taldezo.iam.common.application.configuration.sso.PersistentAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.infrastructure.factory.AcceptedSsoTicketRepositoryFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.domain.model.task.sso.AcceptedSsoTicketsCleanupTaskLogic;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Accepted SSO Tickets Clean-up Task",
        description = "" +
                "<p>Task to clean up expired accepted SSO tickets entries from the database.</p>\n" +
                "<p>It is recommended to schedule this task during a time with little traffic.\n" +
                "Depending on the number of expired accepted SSO tickets, the task may take some time to complete.</p>\n" +
                "<p>Note: The clean up task ignores tenant IDs, all expired SSO tickets are deleted regardless of their tenant IDs.</p>")
@AllArgsConstructor
@NoArgsConstructor
@Builder(access = AccessLevel.PUBLIC)
public final class AcceptedSsoTicketsCleanupTaskConfig implements TaskConfig {

    /**
     * Required setting, declared with a global plugin reference so a shared repository
     * configuration defined elsewhere can be selected. Its type is the persistent repository
     * configuration, which matches the factory method that getLogic calls.
     */
    @PluginProperty(displayName = "Accepted SSO Tickets Repository",
            description = "" +
                    "<p>Defines the accepted SSO ticket repository from which expired tickets are to be removed.</p>\n" +
                    "<p>Note that this repository may be different from the one configured in the service container which stores\n" +
                    "accepted SSO tickets used to access it and rejects previously accepted ones.</p>\n",
            globalPluginReference = "globalAcceptedSsoTicketSettings",
            optional = false)
    private PersistentAcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository;

    /**
     * Declared with the same limits as the Remember-Me batch size: default 1000, range 100 to
     * 20000. The builder and the no-argument constructor leave it at 0 unless it is set, since the
     * annotation default is not applied by Lombok.
     */
    @IntegerProperty(description = "" +
            "<p>During clean-up, accepted SSO tickets are deleted in batches of this size.</p>\n" +
            "<p>This ensures that any row locks on the database are very short-lived, not affecting parallel ticket\n" +
            "insertions. This value should not be set too high to prevent very long running transactions.\n" +
            "Accepted SSO ticket clean-up will repeat deleting this number of tickets until all expired tickets have been\n" +
            "cleaned up. Therefore, this task can take some time when a lot of accepted SSO tickets are present.</p>\n" +
            "<p>This size should be chosen so that every batch does not take longer than 5 seconds. The average runtime\n" +
            "of the batches can be found in the task's logs.</p>",
            optional = true,
            defaultValue = 1000,
            minValue = 100,
            maxValue = 20000,
            exampleValues = {1000, 5000})
    private int batchSize;

    @Override
    public Task getLogic() {
        // Creates a new repository and a new task object on every call, passing both configured
        // values exactly as stored, with no range check here.
        return new AcceptedSsoTicketsCleanupTaskLogic(AcceptedSsoTicketRepositoryFactory.createPersistedAcceptedSsoTicketRepository(acceptedSsoTicketRepository), batchSize);
    }
}

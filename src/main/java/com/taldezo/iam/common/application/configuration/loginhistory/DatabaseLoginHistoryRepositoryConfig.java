/*
 * Configures the relational-database login history store and acts as a factory for it.
 * getRepository hands this object to the repository, which sees the data source and the per-user
 * entry limit through the generated getters. The table name, and the sequence name on Oracle, are
 * not properties here; the description names the fixed ones that are expected.
 */
package com.taldezo.iam.common.application.configuration.loginhistory;

import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;
import com.taldezo.iam.common.infrastructure.loginhistory.DatabaseLoginHistoryRepository;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Login History Repository for relational databases. Stores information about all successful logins
 * for future risk evaluations.
 * The database table name is expected to be "login_history", and "history_seq" is the expected sequence name for
 * Oracle DBs.
 */
@Plugin(description = "Login History Repository for relational databases. " +
        "Stores information about all successful logins for future risk evaluations.\n" +
        "The database table name is expected to be \"login_history\", and \"history_seq\" is the expected " +
        "sequence name for Oracle DBs."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseLoginHistoryRepositoryConfig implements LoginHistoryRepositoryConfig {

    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Defines how connections to the database are obtained.",
            optional = false
    )
    private SqlDataSource sqlDataSource;

    /**
     * The limit must cover the largest history that any configured risk extractor needs. The
     * declared minimum rejects values below 1.
     */
    @IntegerProperty(
            description = "The maximum number of login history entries to keep <i>per user</i>. It must be set " +
                    "high enough to\n" +
                    "accommodate all configured risk extractors.",
            optional = true,
            defaultValue = 50,
            minValue = 1,
            exampleValues = {20, 50, 100}
    )
    private int maxNumberOfEntries;

    @Override
    public LoginHistoryRepository getRepository() {
        // Because it passes this object rather than copied values, every call creates a new
        // repository, and each one reads the same config.
        return new DatabaseLoginHistoryRepository(this);
    }
}

/*
 * Supplies user ids and credential data from a credential iterator and persister to the secret
 * batch logic of its superclass. The superclass asks getAllUserIds for the users to process and
 * getUserCredentialData for each user's data, so these two plug-ins are the only data source it
 * sees here. The builder constructor forwards the shared batch settings to the superclass and
 * stores the two plug-ins.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.renderer.CredentialBeanBasedUserCredentialBean;
import com.taldezo.iam.core.misc.renderer.CredentialSecretGenerator;
import com.taldezo.iam.core.misc.renderer.UserCredentialBean;
import com.taldezo.iam.core.misc.util.report.aggregation.AggregateReport;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.TokenCleanup;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description =
    "Server task that checks all users for a flag indicating that a new letter with a secret (e.g. activation code) should be generated."
        + "<p>Unlike the \"Password Batch Task\" this plugin uses a credential persister / iterator.</p>"
        + "<p>Generated secrets are rendered (e.g. made a pdf or printed) using a <class>PasswordRenderer</class> plugin.</p>")
@NoArgsConstructor
@AllArgsConstructor
public class CredentialSecretBatchTask extends AbstractSecretStringBatchTask {

    /**
     * Required; its user id list decides which users the batch run visits.
     */
    @PluginProperty(description = "The credential iterator plugin used to iterate over all users' credentials. "
        + "Usually this is the same as the credential persister.", optional = false)
    private CredentialIterator credentialIterator;

    /**
     * Required; loads each user's credential and is also handed to the credential wrapper.
     */
    @PluginProperty(description = "The credential persister plugin used to read and store credential data structures.", optional = false)
    private CredentialPersister credentialPersister;

    /**
     * Delegates directly to the iterator; a PersisterException propagates to the caller unchanged.
     */
    @Override
    protected List<String> getAllUserIds() throws PersisterException {
        return credentialIterator.getAllUserIds();
    }

    /**
     * Loads the credential by user name and wraps it with the persister and the configured
     * binary-hash flag, so the returned bean can read and store credential data through the same
     * persister.
     */
    @Override
    protected UserCredentialBean getUserCredentialData(String uid) throws PersisterException {
        return new CredentialBeanBasedUserCredentialBean(uid, credentialPersister.getPersistentCredentialByUsername(uid), credentialPersister, getConfig().isHashValueBinary());
    }

    /**
     * Builder entry point: the first four arguments configure the superclass, the last two set
     * this class's plug-ins.
     */
    @Builder
    public CredentialSecretBatchTask(long deliverySecurityGapDays, AggregateReport aggregateReport,
            CredentialSecretGenerator credentialSecretGenerator, List<TokenCleanup> tokenCleanupConfigs,
            CredentialIterator credentialIterator, CredentialPersister credentialPersister) {
        super(deliverySecurityGapDays, aggregateReport, credentialSecretGenerator, tokenCleanupConfigs);
        this.credentialIterator = credentialIterator;
        this.credentialPersister = credentialPersister;
    }
}

/*
 * Supplies user data to the batch logic inherited from AbstractSecretStringBatchTask through two
 * overrides. The user iterator supplies the list of user ids. For one id at a time, the user
 * persister loads that user, and the loaded user is wrapped together with the persister as the
 * credential data.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.renderer.CredentialSecretGenerator;
import com.taldezo.iam.core.misc.renderer.UserBeanBasedUserCredentialBean;
import com.taldezo.iam.core.misc.renderer.UserCredentialBean;
import com.taldezo.iam.core.misc.util.report.aggregation.AggregateReport;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.TokenCleanup;
import com.google.common.annotations.VisibleForTesting;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "Server task that checks all users for a flag indicating that a new password "
		+ "should be generated.<p>"
		+ "Generated passwords are rendered (e.g. made a PDF file or printed) using a <class>PasswordRenderer</class> plugin.</p>"
)
@NoArgsConstructor
public class PasswordBatchTask extends AbstractSecretStringBatchTask {
	@PluginProperty(
			description = "The user persister plugin used to read and store user data structures.",
			optional = false)
	private UserPersister userPersister;

	@PluginProperty(
			description = "The user iterator plugin used to iterate over all users. "
					+ "Usually this is the same as the user persister.",
			optional = false)
	private UserIterator userIterator;

	/**
	 * Passes the first four values to the superclass and stores the two user plugins here. The
	 * no-argument constructor leaves both fields unset until their plugin properties are assigned.
	 */
	@VisibleForTesting
	@Builder
	PasswordBatchTask(long deliverySecurityGapDays, AggregateReport aggregateReport,
	                  CredentialSecretGenerator credentialSecretGenerator,
	                  List<TokenCleanup> cleanupConfigs, UserPersister userPersister,
	                  UserIterator userIterator) {
		super(
				deliverySecurityGapDays,
				aggregateReport,
				credentialSecretGenerator,
				cleanupConfigs);
		this.userPersister = userPersister;
		this.userIterator = userIterator;
	}

	@Override
	protected List<String> getAllUserIds() throws PersisterException {
		// The id list comes only from the iterator. A PersisterException it throws propagates
		// unchanged to the caller.
		return userIterator.getAllUserIds();
	}

	@Override
	protected UserCredentialBean getUserCredentialData(String uid) throws PersisterException {
		// Loads the user by id and casts it to AuthUserBean, so a persister that returns any other
		// user type fails here with ClassCastException. The same persister is passed into the bean
		// along with the user.
		return new UserBeanBasedUserCredentialBean(
				(AuthUserBean) userPersister.getPersistentUserByName(uid),
				userPersister);
	}
}

/*
 * Runs as a user-iterating task that deletes every user satisfying a configured predicate and
 * announces each deletion with an event and an audit entry. The configuration validator first
 * requires the persister property to hold an ExtendedUserPersister. After activation, the plugin
 * fields are packed into an immutable ConfigBean, and the predicate config is turned into its
 * runtime form. The base iteration obtains that bean through getTaskConfiguration and passes it
 * back into handleUser for each user. handleUser tests the predicate and calls deleteUser, which
 * publishes the event, deletes through the persister and writes the audit line, in that order.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.user;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.application.configuration.user.PersistentUserPredicateConfig;
import com.taldezo.iam.common.domain.model.user.PersistentUserPredicate;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.AbstractUserIteratorTask;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.UserIteratorTaskConfiguration;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.EventFactories;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Deletes all users that fulfill a configurable condition.\n" +
		"<p>It is up to the configured user persister to decide whether the deleted users are effectively\n" +
		"deleted from the persistent store, or only marked as deleted.</p>\n" +
        "<p>Note that this task iterates over all users and fetches them one-by-one from the persistent store.\n"+
		"In order to avoid performance issues, consider configuring the underlying user iterator\n" +
		"with a restriction that matches the delete condition, e.g. by using an 'Additional Iterator Where Clause'\n" +
		"when using a database user persister.</p>\n"+
		"<p>This task publishes a \"User Deleted\" event for each deleted user.</p>")
@NoArgsConstructor
public class DeleteUsersTask extends AbstractUserIteratorTask implements TaskConfig {

	private final static ELogger LOG = ELoggerFactory.getLogger(DeleteUsersTask.class);

	@PluginProperty(description = "User persister plugin used to read user account data and delete if necessary.",
			optional = false)
	private UserPersister userPersister;

	/**
	 * Equals the name of the userPersister field, which is also the property name the
	 * configuration validator checks.
	 */
	public final static String USER_PERSISTER_FIELD = "userPersister";

	@PluginProperty(description = "The user iterator plugin used to iterate over all users. " +
			"<p>Usually this is the same as the user persister.</p>", optional = false)
	private UserIterator userIterator;

	@PluginProperty(description = "The condition that must be true in order to delete a user. ", optional = false)
	private PersistentUserPredicateConfig deleteCondition;

	/**
	 * Stays null until afterConfigActivation runs; until then getTaskConfiguration returns null.
	 */
	private ConfigBean config;

	@Builder
	public DeleteUsersTask(UserPersister userPersister, UserIterator userIterator,
			PersistentUserPredicateConfig deleteCondition) {
		this.userPersister = userPersister;
		this.userIterator = userIterator;
		this.deleteCondition = deleteCondition;
	}

	/**
	 * Checks that the configured user persister is an instance of interface
	 * {@link ExtendedUserPersister}.
	 */
	@SuppressWarnings({"PMD.UnusedFormalParameter"})
	@ConfigurationValidator
	public static void checkConfigConstraints(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
			throws ConfigurationException {
		// Rejects the configuration at validation time unless the userPersister property holds an
		// ExtendedUserPersister, because the deleteUser operation exists only on that type.
		PluginPropertyValueReader.assurePluginTypeInProperty(ExtendedUserPersister.class,
				"This task requires a user persister plugin that can delete users.",
				config, env, context, "userPersister");
	}

	@AfterConfigActivation
	void afterConfigActivation() {
		// The downcast relies on the validator above having rejected other persister types;
		// otherwise it would throw ClassCastException here. getLogic converts the predicate
		// configuration once, so each user is later evaluated against the same runtime predicate.
		config = ConfigBean.builder()
				.userPersister((ExtendedUserPersister) userPersister)
				.userIterator(userIterator)
				.deleteCondition(deleteCondition.getLogic())
				.build();
	}

	@Override
	protected ELogger getLogger() {
		return LOG;
	}

	@Override
	protected boolean shouldHandleInvalidUsers() {
		// Always true, so this task asks to handle invalid users as well as valid ones.
		return true;
	}

	@Override
	protected UserIteratorTaskConfiguration getTaskConfiguration() {
		return config;
	}

	@Override
	protected void handleUser(AuthUserBean user, UserIteratorTaskConfiguration c, long startTime) {
		// Assumes c is the ConfigBean returned by getTaskConfiguration; any other
		// UserIteratorTaskConfiguration would raise ClassCastException.
		ConfigBean currentConfig = (ConfigBean) c;
		// Users for which the predicate is false are left untouched; only a true result leads to
		// deletion.
		if (currentConfig.deleteCondition.evaluate(user)) {
			deleteUser(user, currentConfig.userPersister);
		}
	}

	private void deleteUser(AuthUserBean user, ExtendedUserPersister persister) {
		try {
			// The same user name is used for the event, the deletion and the audit entry.
			EventFactories.userFactory().publishUserDeletedEvent(UserId.userId(user.getName()));
			persister.deleteUser(user.getName());
			// Reached only if deleteUser returned without throwing, so an audit entry is written
			// only after the persister call completes.
			AuditLogger.log(String.format("Delete User Task deleted user '%s'", user.getName()));
		} catch (PersisterException e) {
			// A PersisterException is logged rather than rethrown, so one failed user does not
			// stop the iteration over the remaining users.
			getLogger().error(getLogType(), String.format("Error while deleting user %s", user.getName()), e);
		}
	}


	@Getter
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	@Builder
	private static final class ConfigBean implements UserIteratorTaskConfiguration {
		private final ExtendedUserPersister userPersister;
		private final UserIterator userIterator;
		private final PersistentUserPredicate deleteCondition;
	}

}

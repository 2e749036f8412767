/*
 * Keeps Airlock 2FA account data consistent when IAM users are deleted or renamed. After
 * activation, createService combines a user repository on the settings' jOOQ configuration, a
 * Futurae admin client for deletions and the audit logger into one service. The two subscribers
 * turn user names into UserIds and forward them to that service. No condition is checked, so every
 * delete and rename event is handled.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.factor.application.service.airlock2fa.Airlock2FAConsistencyUserChangeService;
import com.taldezo.iam.factor.application.service.airlock2fa.Airlock2FAConsistencyUserChangeServiceImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiUserDeleteServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A listener that reacts on persistency change events on IAM-users. It keeps the consistency 
 * of the IAM configuration data with the related Airlock 2FA data.
 * 
 * 
 */
@Plugin(description = "A listener that reacts on change events on users and keeps the Airlock 2FA account "
		+ "in a consistent state. Actions: "
		+ "<ul><li>on user deletion: delete associated Airlock 2FA account.</li> "
		+ "<li>on user name change: updates the user reference for the Airlock 2FA account.</li></ul>", 
		displayName = "Airlock 2FA Consistency User Change Listener")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public final class Airlock2FAConsistencyUserChangeListener implements UserChangeEventListener {
	/**
	 * Required reference to the global settings plugin. It is used only while building the
	 * service.
	 */
	@PluginProperty(displayName = "Airlock 2FA Settings", description = "Settings of Airlock 2FA.", optional = false,
			globalPluginReference = "globalAirlock2FASettings")
	private Airlock2FASettings airlock2FASettings;
	
	/**
	 * Assigned in createService rather than the constructor, hence the suppressed warning. Both
	 * subscribers need it to be set.
	 */
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private Airlock2FAConsistencyUserChangeService service;
	
	@Builder
	public Airlock2FAConsistencyUserChangeListener(Airlock2FASettings airlock2FASettings) {
		this.airlock2FASettings = airlock2FASettings;
	}
	
	@AfterConfigActivation
	void createService() {
		// The delete client signs its requests with Futurae admin authentication data and a real
		// clock. AuditLogger::log is passed as the service's audit sink.
		service = new Airlock2FAConsistencyUserChangeServiceImpl(new Airlock2FAUserRepositoryImpl(airlock2FASettings.getRepository()
				.jooqConfig()),
				new FuturaeAdminApiUserDeleteServiceImpl(airlock2FASettings.getFuturaeServer().getRestClient(),
						new FuturaeRequestFactory(FuturaeAuthenticationDataFactory
								.createFuturaeAdminAuthenticationData(airlock2FASettings.getFuturaeServer()),
								new RealTimeProvider())), AuditLogger::log);
	}
	
	/**
	 * Cleans up before a user is deleted.
	 * 
	 * 
	 * @param event event before a user is removed
	 */
	@Subscribe
	public void cleanUpAirlock2FABeforeUserDeleted(BeforeDeleteUserEvent event) {
		// Runs before the IAM user is removed and uses the event's username as the account key.
		service.delete(UserId.userId(event.getUsername()));
	}
	
	
	/**
	 * Updates the user reference of the Airlock 2FA account after a user name change.
	 * 
	 * 
	 * @param event event after a user name is changed
	 */
	@Subscribe
	public void updateUserIdReferenceAfterUsernameChange(AfterUsernameChangeEvent event) {
		// The old name comes first, as the existing key, and the new name second, as the
		// replacement. Both names are read from the user objects carried by the event.
		service.rename(UserId.userId(event.getOldUser().getName()), UserId.userId(event.getNewUser().getName()));
	}
}

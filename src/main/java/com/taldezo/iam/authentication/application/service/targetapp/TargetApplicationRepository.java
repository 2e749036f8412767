/*
 * Looks up configured target applications. Id lookups filter by application type, standard or
 * one-shot, and check the optional default application ahead of the list. A failed id lookup
 * destroys the current multi-flow and then throws TargetApplicationNotFoundException.
 * Forward-location lookups search only the list and can fall back to the default. Flow
 * configurations are found by config hash, with the default application searched first, or taken
 * from the default application's authentication flow.
 */
package com.taldezo.iam.authentication.application.service.targetapp;

import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class TargetApplicationRepository implements FlowConfigRepository {

	private static final ELogger LOG = ELoggerFactory.getLogger(TargetApplicationRepository.class);

	private final List<TargetApplication> applications;
	private final Optional<TargetApplication> defaultApplication;
	private final MultiFlowManager flowManager;

	public TargetApplication getDefaultApplication() {
		// Throws through ServiceConfigurationException.checkPresent when no default application
		// was configured.
		return ServiceConfigurationException.checkPresent(defaultApplication, "No default application configured");
	}

	public TargetApplication getByApplicationId(ApplicationId applicationId) {
		return getApplicationById(applicationId, TargetApplication.TargetApplicationType.STANDARD);
	}

	public TargetApplication getOneShotApplicationById(ApplicationId applicationId) {
		return getApplicationById(applicationId, TargetApplication.TargetApplicationType.ONE_SHOT);
	}

	private TargetApplication getApplicationById(ApplicationId applicationId, TargetApplication.TargetApplicationType type) {
		// An application matches only if both its type and isSelected agree. findFirst means the
		// default wins over a list entry that also matches, and earlier list entries win over
		// later ones.
		return Stream.concat(defaultApplication.stream(), applications.stream())
				.filter(application -> application.getApplicationType() == type)
				.filter(application -> application.isSelected(applicationId))
				.findFirst()
				.orElseThrow(() -> {
					// if we cannot even find the application, we need to clean up the in-progress flow
					flowManager.destroyCurrentMultiFlow();
					// The in-progress multi-flow is destroyed before the exception is created, so
					// a caller that catches it has no current flow left.
					return new TargetApplicationNotFoundException(applicationId);
				});
	}

	public TargetApplication getByForwardURIOrDefault(ForwardLocation location) {
		Optional<TargetApplication> selectedApplication = getByForwardURI(location);
		if (selectedApplication.isPresent()) {
			LOG.info("Selecting application " + LogUtil.quote(selectedApplication.get().getApplicationId()) + " matching location " + LogUtil.logSafeQuote(location.value()));
			return selectedApplication.get();
		} else {
			LOG.info("Selecting default application because no application matched given location " + LogUtil.logSafeQuote(location.value()));
			// If no list entry matches and no default is configured, this path throws instead of
			// returning.
			return getDefaultApplication();
		}
	}

	public Optional<TargetApplication> getByForwardURI(URI location) {
		return getByForwardURI(new ForwardLocation(location));
	}

	private Optional<TargetApplication> getByForwardURI(ForwardLocation location) {
		// Unlike the id lookup, the default application is not considered here; the fallback
		// happens in getByForwardURIOrDefault.
		return applications.stream()
				.filter(application -> application.isSelected(location))
				.findFirst();
	}

	public Optional<FlowConfig> getFlowConfigByConfigHash(FlowConfigHash flowConfigHash) {

		// or() searches the list only when there is no default or the default has no flow with
		// this hash. The first list application that has a matching flow is used.
		return defaultApplication.flatMap(app -> app.getFlowByConfigHash(flowConfigHash))
				.or(() -> applications.stream()
						.flatMap(application -> application.getFlowByConfigHash(flowConfigHash).stream())
						.findFirst());
	}

	public Optional<FlowConfig> getDefaultFlowConfig() {
		// Empty when no default application is configured.
		return defaultApplication.map(TargetApplication::getAuthenticationFlow);
	}

	@SuppressFBWarnings(justification = "generated code")
	public TargetApplicationRepository(List<TargetApplication> applications, Optional<TargetApplication> defaultApplication, MultiFlowManager flowManager) {
		this.applications = applications;
		this.defaultApplication = defaultApplication;
		this.flowManager = flowManager;
	}

	public static final class TargetApplicationNotFoundException extends RuntimeException {
		/**
		 * Keeps the id that was not found, so callers can read it back through getApplicationId.
		 */
		private final ApplicationId applicationId;

		public TargetApplicationNotFoundException(ApplicationId applicationId) {
			super("Target application not found: " + applicationId);
			this.applicationId = applicationId;
		}

		@SuppressFBWarnings(justification = "generated code")
		public ApplicationId getApplicationId() {
			return this.applicationId;
		}

	}
}

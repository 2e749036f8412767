package com.taldezo.iam.flow.shared.domain.model.step.user.data;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveSetContextDataStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.user.data.NonInteractiveUserDataItems;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * This step sets the {@link ContextData user context data} for an {@link com.taldezo.iam.common.api.domain.model.user.User}
 * in a non-interactive way.<br>
 * The step works with name identification, but can also work without it.
 */
@LogicForConfig(NonInteractiveSetContextDataStepConfig.class)
public class NonInteractiveSetContextDataStep implements FlowStep {

	private final Provider<NonInteractiveUserDataItems> dataItems;
	private final Provider<User> user;
	private final Provider<ContextDataChangeEventFactory> eventFactory;

	@Inject
	public NonInteractiveSetContextDataStep(final Provider<NonInteractiveUserDataItems> dataItems,
			final Provider<User> user, final Provider<ContextDataChangeEventFactory> eventFactory) {
		this.dataItems = dataItems;
		this.user = user;
		this.eventFactory = eventFactory;
	}

	@Override
	public String getDescription() {
		return "Non-interactive Set Context Data Step";
	}

	@Override
	public StepResult initialize() {
		// The snapshot is taken before any item is written, so the change event can compare the
		// old and new context data.
		final var before = user.get().getContextData();
		// Each definition writes its own value onto the user. The values are written even for a
		// user without a name. With no definitions, the event gets equal before and after data.
		dataItems.get().getDefinitions().forEach(i -> i.setValueOnUser(user.get()));

		if (user.get().hasName()) {
			// only publish the context data change for a user that has a name

			final var after = user.get().getContextData();
			eventFactory.get().publishContextDataChanged(user.get().getId(), before, after);
		}
		return stepResultFactory().success().build();
	}

}

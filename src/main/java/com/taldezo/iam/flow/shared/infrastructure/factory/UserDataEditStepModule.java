/*
 * Builds the item definitions and change services for a user data edit step from
 * UserDataEditStepConfig. The configured user data items are filtered by config type. Every
 * context data item config becomes a definition in ContextDataItems. Only the first mTAN number,
 * mTAN label and email configs become optional single items, each converted through
 * PluginConfigToLogic. The change description is kept in the flow attribute repository, so
 * repeated provisions share one instance. All provided objects are exposed.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.application.configuration.item.ContextDataItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.EmailItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanLabelItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanNumberItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.UserDataEditStepConfig;
import com.taldezo.iam.flow.shared.domain.model.item.ContextDataItemDefinitionBase;
import com.taldezo.iam.flow.shared.domain.model.item.email.EmailItemDefinition;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanNumberItems;
import com.taldezo.iam.flow.shared.domain.model.step.data.ContextDataItems;
import com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditChangeDescription;
import com.taldezo.iam.flow.shared.domain.service.data.ContextDataItemsChangeServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.email.EmailChangeServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanTokenChangeService;
import com.taldezo.iam.flow.shared.domain.service.user.EditableItemChangeServiceList;
import com.taldezo.iam.flow.shared.domain.service.user.EditableItemChangeServiceListImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Constructs all necessary objects for the {@link com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditStepImpl}
 */
@ModuleForConfig(UserDataEditStepConfig.class)
public final class UserDataEditStepModule extends PrivateModule {

	@Override
	protected void configure() {
		// all bindings are provided below
	}

	@Provides
	@Exposed
	ContextDataItems provideContextDataItems(UserDataEditStepConfig config, PluginConfigToLogic cfgToLogic) {
		// Keeps every ContextDataItemDefinitionConfig in config order and casts its logic to
		// ContextDataItemDefinitionBase. For example, items [contextA, email, contextB] give
		// definitions [logicA, logicB]. With no matching config the definitions list is empty. If
		// the logic is not of that type, the cast throws ClassCastException while the stream runs.
		List<ContextDataItemDefinitionBase<?>> definitions = config.getUserDataItems().stream()
				.filter(ContextDataItemDefinitionConfig.class::isInstance)
				.map(cfg -> (ContextDataItemDefinitionBase<?>)cfgToLogic.getLogic(cfg))
				.collect(Collectors.toList());

		return ContextDataItems.builder().definitions(definitions).build();
	}

	@Provides
	@Exposed
	MtanNumberItems provideMtanNumberItems(UserDataEditStepConfig config, PluginConfigToLogic cfgToLogic) {
		// Only the first matching config of each type is used, so a second mTAN number config is
		// ignored. When a type is missing, Optional.empty is passed to the builder for that item.
		return MtanNumberItems.builder()
				.numberItem(config.getUserDataItems().stream()
						.filter(MtanNumberItemDefinitionConfig.class::isInstance)
						.findFirst().map(cfgToLogic::getLogic))
				.labelItem(config.getUserDataItems().stream()
						.filter(MtanLabelItemDefinitionConfig.class::isInstance)
						.findFirst().map(cfgToLogic::getLogic))
				.build();
	}

	@Provides
	@Exposed
	Optional<EmailItemDefinition> provideEmailItemDefinition(UserDataEditStepConfig config, PluginConfigToLogic cfgToLogic) {
		// Returns Optional.empty when no email item is configured; when several are configured,
		// only the first one counts.
		return config.getUserDataItems().stream()
				.filter(EmailItemDefinitionConfig.class::isInstance)
				.findFirst().map(cfgToLogic::getLogic);
	}

	@Provides
	@Exposed
	UserDataEditChangeDescription provideChangeDescription(FlowAttributeRepository attributeRepository) {
		// Reusing an existing description means changes recorded earlier in the flow are kept
		// rather than replaced.
		Optional<UserDataEditChangeDescription> changeDescription = attributeRepository.tryGetAttribute(UserDataEditChangeDescription.class);
		if (changeDescription.isPresent()) {
			return changeDescription.get();
		}
		else {
			// The new description is stored before it is returned, so the next provision finds it
			// in the repository instead of creating a second, separate change.
			UserDataEditChangeDescription newChangeDescription = UserDataEditChangeDescription.createNewChange();
			attributeRepository.putOrMergeAttribute(newChangeDescription);
			return newChangeDescription;
		}
	}

	@Provides
	@Exposed
	EditableItemChangeServiceList provideEditableItemChangeServiceList(ContextDataItemsChangeServiceImpl contextDataItemsChangeService,
																	   MtanTokenChangeService mtanRegistrationService,
																	   EmailChangeServiceImpl emailChangeService) {
		// The builder receives the services in this fixed order: context data, then mTAN, then
		// email.
		return EditableItemChangeServiceListImpl.builder()
				.service(contextDataItemsChangeService)
				.service(mtanRegistrationService)
				.service(emailChangeService)
				.build();
	}

	@Provides
	@Exposed
	CommonDataEditStepConfig.NextDataEditActions provideNextDataEditActions() {
		// Always returns the default action constant; UserDataEditStepConfig is not consulted
		// here.
		return CommonDataEditStepConfig.DEFAULT_USER_DATA_EDIT_ACTIONS;
	}

}

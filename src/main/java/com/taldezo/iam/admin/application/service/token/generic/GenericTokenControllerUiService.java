/*
 * Describes the generic token controller UI: the UI elements taken from every registered element
 * service, and one visibility flag per button or section. Each flag needs both the administrator's
 * permission for the matching action and a configuration switch. The enable and disable buttons
 * share one switch, and so do the order and cancel buttons. Config, access rules and element
 * services are read through providers on each call to getGenericTokenUi.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.GenericTokenControllerUiConfig;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUi;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.admin.domain.service.token.generic.TokenControllerUiElementService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

@LogicForConfig(GenericTokenControllerUiConfig.class)
public final class GenericTokenControllerUiService {

	private final Provider<GenericTokenControllerUiConfig> config;
	private final Provider<AdminappAccessController> accessController;
	private final Provider<List<TokenControllerUiElementService>> uiElementServices;

	@Inject
	public GenericTokenControllerUiService(
		Provider<GenericTokenControllerUiConfig> config,
		Provider<AdminappAccessController> accessController,
		Provider<List<TokenControllerUiElementService>> uiElementServices
	) {
		this.config = config;
		this.accessController = accessController;
		this.uiElementServices = uiElementServices;
	}

	public GenericTokenUi getGenericTokenUi() {
		return GenericTokenUi
			.builder()
			.uiElements(uiElementServices.get().stream().map(TokenControllerUiElementService::getElement).toList())
			.showAddButton(isActionAllowed(Actions.editToken) && config().isShowAddButton())
			.showSaveButton(isActionAllowed(Actions.editToken) && config().isShowSaveButton())
			.showDeleteButton(isActionAllowed(Actions.deleteToken) && config().isShowDeleteButton())
			.showEnableButton(isActionAllowed(Actions.activateToken) && config().isShowEnableDisableButton())
			.showDisableButton(isActionAllowed(Actions.deactivateToken) && config().isShowEnableDisableButton())
			.showActivationOrder(isActionAllowed(Actions.viewToken) && config().isShowActivationOrder())
			.showOrderActivationButton(isActionAllowed(Actions.orderNewToken) && config().isShowOrderCancelButton())
			.showCancelActivationButton(isActionAllowed(Actions.unorderNewToken) && config().isShowOrderCancelButton())
			.build();
	}

	private boolean isActionAllowed(Actions action) {
		return accessController.get().isActionAllowed(action);
	}

	private GenericTokenControllerUiConfig config() {
		return config.get();
	}

}

/*
 * Adds matrix card permissions to a caller's page builder when a matrix token controller is
 * configured; otherwise nothing is added.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.matrixcard.MatrixTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AllArgsConstructor;

@SuppressFBWarnings(justification = "generated code")
@AllArgsConstructor
public class MatrixTokenPermissions implements TokenPermissionProvider {

	private Optional<MatrixTokenController> tokenController;
	private AdminappAccessController accessController;

	@Override
	public void applyPermissions(PagePermissionsBuilder page) {
		if (tokenController.isPresent()) {
			MatrixTokenController controller = tokenController.get();
			// Generating a card needs both a card generator configuration on the controller and
			// editToken, so an administrator with editToken but no generator configuration gets
			// false. Ordering and cancelling follow orderNewToken and unorderNewToken, and
			// resetting unanswered challenges follows activateToken.
			page.permission("deleteMatrixCard", accessController.isActionAllowed(Actions.deleteToken))
					.permission("orderMatrixCard", accessController.isActionAllowed(Actions.orderNewToken))
					.permission("cancelMatrixCardOrder", accessController.isActionAllowed(Actions.unorderNewToken))
					.permission("generateMatrixCard", controller.getMatrixCardGeneratorConfig().isPresent() && accessController.isActionAllowed(Actions.editToken))
					.permission("resetUnansweredMatrixCardChallenges", accessController.isActionAllowed(Actions.activateToken));
		}
	}

}

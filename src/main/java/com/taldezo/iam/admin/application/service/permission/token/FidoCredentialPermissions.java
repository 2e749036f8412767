/*
 * Adds delete, disable and enable permissions for credentials of this type to a caller's page
 * builder when its token controller configuration is present; otherwise nothing is added.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.fido.FidoTokenControllerConfig;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public final class FidoCredentialPermissions implements TokenPermissionProvider {

	/**
	 * Lombok's NonNull on these fields makes the generated constructor throw NullPointerException
	 * for a null argument, so an absent configuration must be passed as an empty Optional.
	 */
	@NonNull Optional<FidoTokenControllerConfig> tokenController;
	@NonNull @NonFinal AdminappAccessController accessController;

	@Override
	public void applyPermissions(PagePermissionsBuilder page) {
		// Each key follows one action: deleteToken, deactivateToken and activateToken.
		if (tokenController.isPresent()) {
			page.permission("deleteFidoCredential", accessController.isActionAllowed(Actions.deleteToken));
			page.permission("disableFidoCredential", accessController.isActionAllowed(Actions.deactivateToken));
			page.permission("enableFidoCredential", accessController.isActionAllowed(Actions.activateToken));
		}
	}

}

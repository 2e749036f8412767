/*
 * Adds the certificate controls' permissions to a caller's page builder, but only when a
 * certificate token controller is configured.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.certificate.CertificateTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AllArgsConstructor;

@SuppressFBWarnings(justification = "generated code")
@AllArgsConstructor
public class CertificateTokenPermissions implements TokenPermissionProvider {

	private Optional<CertificateTokenController> tokenController;
	private AdminappAccessController accessController;

	/**
	 * Without a controller nothing is added. Removal follows deleteToken, while adding and saving
	 * both follow editToken, so an administrator with editToken but not deleteToken can add and
	 * save a certificate but not delete one.
	 */
	@Override
	public void applyPermissions(PagePermissionsBuilder page) {
		if (!tokenController.isPresent()) {
			return;
		}
		page
				.permission("deleteCertificate", allowed(Actions.deleteToken))
				.permission("addCertificate", allowed(Actions.editToken))
				.permission("saveCertificate", allowed(Actions.editToken));
	}

	private boolean allowed(Actions action) {
		return accessController.isActionAllowed(action);
	}

}

/*
 * Builds, once per HTTP request, the TokenPermissions object that groups one permission provider
 * per token type. The exposed provide method calls a private helper for each of the eleven types.
 * Every helper looks up that type's controller by a fixed id through ofId, and pairs the resulting
 * Optional with an AdminappAccessController taken from its Provider at that moment. The module is
 * a PrivateModule with an empty configure, so only TokenPermissions leaves it. The helpers are
 * plain methods, not Guice bindings.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.permission.token.Airlock2FATokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.CertificateTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.CrontoTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.FidoCredentialPermissions;
import com.taldezo.iam.admin.application.service.permission.token.MatrixTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.MtanTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.OAuth2TokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.OathOtpTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.PasswordTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.SecretQuestionTokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.TokenPermissionProvider;
import com.taldezo.iam.admin.application.service.permission.token.TokenPermissions;
import com.taldezo.iam.admin.application.service.permission.token.VascoOtpTokenPermissions;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.Optional;

public class TokenPermissionsModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	TokenPermissions provide(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new TokenPermissions(
				Arrays.asList(
						password(adminappAccessControllerProvider, tokenControllers),
						mtan(adminappAccessControllerProvider, tokenControllers),
						oathOtp(adminappAccessControllerProvider, tokenControllers),
						cronto(adminappAccessControllerProvider, tokenControllers),
						certificate(adminappAccessControllerProvider, tokenControllers),
						matrix(adminappAccessControllerProvider, tokenControllers),
						secretQuestions(adminappAccessControllerProvider, tokenControllers),
						vascoOtp(adminappAccessControllerProvider, tokenControllers),
						airlock2FA(adminappAccessControllerProvider, tokenControllers),
						fido(adminappAccessControllerProvider, tokenControllers),
						oauth2(adminappAccessControllerProvider, tokenControllers)
				)
		);

	}

	/**
	 * An absent controller reaches the permissions object as an Optional instead of stopping
	 * construction here. So whenever ofId returns, the list holds all eleven entries, including
	 * types that have no configured controller.
	 */
	private TokenPermissionProvider password(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new PasswordTokenPermissions(ofId("PASSWORD", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider mtan(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new MtanTokenPermissions(ofId("MTAN", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider cronto(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new CrontoTokenPermissions(ofId("CRONTO", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider oathOtp(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new OathOtpTokenPermissions(ofId("OATH_OTP", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider matrix(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new MatrixTokenPermissions(ofId("MATRIX", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider secretQuestions(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new SecretQuestionTokenPermissions(ofId("SECRET_QUESTIONS", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider certificate(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new CertificateTokenPermissions(ofId("CERTIFICATE", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider vascoOtp(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		// Uses the same VASCO_OTP id that VascoOtpUserDeviceServiceModule resolves into its
		// VascoOtpTokenControllerConfig.
		return new VascoOtpTokenPermissions(ofId("VASCO_OTP", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider airlock2FA(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new Airlock2FATokenPermissions(ofId("AIRLOCK_2FA", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider fido(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new FidoCredentialPermissions(ofId("FIDO", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	private TokenPermissionProvider oauth2(Provider<AdminappAccessController> adminappAccessControllerProvider,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return new OAuth2TokenPermissions(ofId("OAUTH2", tokenControllers),
				adminappAccessControllerProvider.get());
	}

	/**
	 * T is inferred from the parameter type of the constructor each helper calls. The id string
	 * and the expected controller class are therefore paired only in these helpers, with no check
	 * here. The Provider's get() runs on every call, eleven times per provide call.
	 */
	private <T extends TokenController> Optional<T> ofId(String id,
			Provider<TokenController.TokenControllers> tokenControllers) {
		return tokenControllers.get().ofId(id);
	}

	@Override
	protected void configure() {
	}
}

package com.taldezo.iam.admin.application.service.settings.provider;

import com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration;
import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoCrontoTokenManager;
import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager;
import com.taldezo.iam.admin.application.configuration.vasco.VascoOtpTokenControllerConfig;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.service.settings.TokenManagerSettings;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.token.TokenController;

import lombok.AllArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Provides settings for the token manager on the server.
 */
@AllArgsConstructor
public class TokenManagerSettingsProvider implements SettingsProvider {

	/**
	 * When empty, getSettings returns empty before either Vasco entry is computed.
	 */
	private final Optional<TokensConfiguration> config;
	/**
	 * Used only for the OTP entry; only the first Vasco OTP controller config in list order is
	 * read.
	 */
	private final List<TokenController> tokenControllers;

	@Override
	public AdminappPage page() {
		return AdminappPage.TOKEN_LIST;
	}

	@Override
	public Optional<Settings> getSettings() {
		if (config.isEmpty()) {
			return Optional.empty();
		}

		// Each entry is null when its manager type is absent from the configured token managers,
		// and a map otherwise.
		return Optional.of(TokenManagerSettings.builder().vascoOtp(getVascoOtpTokenManagerSettings(config.get()))
				.vascoCronto(getVascoCrontoTokenManagerSettings(config.get()))
				.build());
	}

	/**
	 * If several Cronto managers are configured, findAny may pick any of them, so the reported
	 * import flag is not tied to a particular one.
	 */
	private Map<String, Object> getVascoCrontoTokenManagerSettings(TokensConfiguration tokenConfig) {
		return tokenConfig.getTokenManagers().stream()
				.filter(VascoCrontoTokenManager.class::isInstance).findAny()
				.map(VascoCrontoTokenManager.class::cast)
				.map(crontoManager -> Map.<String, Object>of("importSoftwareVector", crontoManager.isSoftwareVectorImportEnabled()))
				.orElse(null);

	}

	/**
	 * The manager itself is not read; its presence only decides between null and the map built by
	 * vascoOtpSettings.
	 */
	private Map<String, Object> getVascoOtpTokenManagerSettings(TokensConfiguration tokenConfig) {
		return tokenConfig.getTokenManagers().stream()
				.filter(VascoOtpTokenManager.class::isInstance).findAny()
				.map(m -> vascoOtpSettings())
				.orElse(null);
	}

	/**
	 * Returns an empty map, not null, when no OTP controller config exists or its prefix is null,
	 * which differs from the null returned when no OTP manager is configured at all.
	 */
	private Map<String, Object> vascoOtpSettings() {
		return tokenControllers.stream()
				.filter(VascoOtpTokenControllerConfig.class::isInstance)
				.findFirst()
				.map(VascoOtpTokenControllerConfig.class::cast)
				.flatMap(c -> Optional.ofNullable(c.getAdditionalInfoResourceKeyPrefix()))
				.map(prefix -> Map.<String, Object>of("additionalInformationResourceKeyPrefix", prefix))
				.orElseGet(Collections::emptyMap);
	}

}

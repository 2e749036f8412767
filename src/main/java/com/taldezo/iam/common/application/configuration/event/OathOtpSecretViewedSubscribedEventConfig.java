/*
 * Empty plugin event configuration with no properties, implementing only the Loginapp user event
 * marker; unlike the secret-added event it carries no license restriction.
 */
package com.taldezo.iam.common.application.configuration.event;

import static com.taldezo.iam.common.application.configuration.event.OathOtpSecretViewedSubscribedEventConfig.OATH_OTP_SECRET_VIEWED_DISPLAY_NAME;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = OATH_OTP_SECRET_VIEWED_DISPLAY_NAME, description = """
		<p>Event that is triggered by a user viewing an existing (not newly generated) OATH OTP shared secret (to import into an authenticator app).</p>
		<p>Consult the "OATH OTP Activation Step" for details.</p>
""")
public class OathOtpSecretViewedSubscribedEventConfig implements LoginappUserSubscribedEventConfig {

	/**
	 * Feeds the plugin display name through the static import above, so this text is the name
	 * shown for the event.
	 */
	public static final String OATH_OTP_SECRET_VIEWED_DISPLAY_NAME = "OATH OTP Secret Viewed";

}

/*
 * Immutable holder for OpenID Connect session management settings: a SameSite policy limited to
 * three values, and a debug flag.
 */
package com.taldezo.iam.oauth2.api.domain.model;

import com.taldezo.iam.common.api.domain.model.cookie.KnownSameSitePolicy;
import com.taldezo.iam.common.api.domain.model.cookie.SameSitePolicy;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Defines the OpenID Connect Session Management settings.
 */
@Getter
@AllArgsConstructor
public class OpenIdConnectSessionManagementSettings {

	private final SessionManagementSameSitePolicy sameSitePolicy;

    /**
     * Lombok exposes this primitive boolean as isDebug().
     */
    private final boolean debug;

	/**
	 * Allows only LAX, NONE and UNDEFINED. Each constant copies its SameSite string from the
	 * matching KnownSameSitePolicy once, when the enum is initialized.
	 */
	public enum SessionManagementSameSitePolicy implements SameSitePolicy {
		LAX(KnownSameSitePolicy.LAX),
		NONE(KnownSameSitePolicy.NONE),
		UNDEFINED(KnownSameSitePolicy.UNDEFINED);

		private final String sameSiteValue;

		SessionManagementSameSitePolicy(KnownSameSitePolicy knownSameSitePolicy) {
			this.sameSiteValue = knownSameSitePolicy.sameSiteValue();
		}

		@Override
		@SuppressFBWarnings(justification = "Enum values are constant.")
		public String sameSiteValue() {
			return sameSiteValue;
		}
	}
}

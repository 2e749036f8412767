/*
 * License-restricted Kerberos/SPNEGO plugin for one-shot authentication that adds no behaviour of
 * its own. All properties and the service subject login come from KerberosConfigBase.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import java.io.File;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Configures the Kerberos settings for One-Shot authentication via SPNEGO.",
		displayName = "Kerberos/SPNEGO Config For One-Shot")
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "KerberosAuth")
public class KerberosConfig extends KerberosConfigBase {

	/**
	 * A builder-capable constructor that passes its values unchanged to the base class.
	 */
	@Builder
	public KerberosConfig(final File keytabFile, final String servicePrincipal,
			final boolean enableDebugging) {
		super(keytabFile, servicePrincipal, enableDebugging);
	}

}

/*
 * Plugin configuration for license and usage analytics with two flags: an editable consent flag
 * for usage data and a license permission flag. The permission flag is not a property and is
 * filled only by a lifecycle hook after the configuration is activated. Lombok generates getters
 * for both flags plus a builder and constructors.
 */
package com.taldezo.iam.admin.application.configuration.analytics;

import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "License and Usage Analytics",
    description =
"""
<p><b>This plugin securely transmits both License and Usage Analytics</b> to an Airlock cloud service.</p>
<p><b>License Analytics</b> is always enabled and must be transmitted regularly, as per our terms and conditions. It includes:</p>
<ul>
	<li>License information from license.txt</li>
	<li>The current IAM version</li>
	<li>The number of users in the database</li>
	<li>Whether IAM is running in a docker container</li>
	<li>The status of the "Enable Usage Analytics" property</li>
</ul>
<p><b>Usage Analytics</b> is only sent if the "Enable Usage Analytics" property is enabled. Refer to that property’s documentation for details.</p>
<p>For review, the transferred data is also stored in plaintext in "iam/instances/{instance-name}/usage/usage-data.json"</p>
""")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class LicenseAnalyticsConfig {

  /**
   * A primitive boolean, so instances made through the no-args constructor or the builder start
   * false even though the declared property default is true.
   */
  @BooleanProperty(
      displayName = "Enable Usage Analytics",
      description =
"""
<p><b>Enabling this property</b> grants consent to transfer <b>Usage Analytics</b> to the Airlock cloud service <b>in addition</b> to License Analytics.</p>
<p>The following information is included:</p>
<ul>
	<li>Redacted IAM config</li>
	<li>Redacted instance config</li>
	<li>Database schema information</li>
	<li>IAM metrics</li>
</ul>
<p>Currently, only the 'Redacted IAM config' is transmitted. The remaining items will follow in upcoming releases. </p>
<p>Redacted means that all potentially sensitive or irrelevant data has been removed or replaced by placeholders.</p>
""",
      defaultValue = "true",
      optional = true
  )
  private boolean enableUsageAnalytics;

  /**
   * Has no property annotation, so users cannot configure it; it stays false until the hook below
   * runs, unless set through the builder or all-args constructor.
   */
  private boolean analyticsPermitted;

  /**
   * Marked to run after config activation; each call overwrites the flag with the current value
   * from the static license environment.
   */
  @AfterConfigActivation
  void loadAnalyticsPermissionSetting() {
    analyticsPermitted = ActiveLicenseEnvironment.getAnalyticsPermissionSetting();
  }

}

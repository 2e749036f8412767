/*
 * Builds the Adminapp's content security policy from a configurable policy string that defaults to
 * a self-only policy whose scripts must carry a per-request nonce. After configuration activation
 * it reads the license analytics permission. When that permission is set, getPolicy adds the
 * analytics upload origin to connect-src before wrapping the text, with its nonce placeholder
 * name, in a ContentSecurityPolicy. getPolicy always returns a present Optional.
 */
package com.taldezo.iam.admin.application.configuration.csp;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;
import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@Plugin(
      description = "Enables a Content Security Policy (CSP) for the Adminapp.\n"
            + "<p>Neither the Config Editor nor the Service Container are covered by this CSP.</p>",
      displayName = "Adminapp Content Security Policy"
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public final class AdminappContentSecurityPolicyConfig implements ContentSecurityPolicyConfig {

    private static final String DEFAULT_CONTENT_SECURITY_POLICY =
          "default-src 'self'; "
                + "object-src 'none'; "
                /*
                  Inline scripts need the request nonce; 'strict-dynamic' extends trust to the scripts they load.
                */
                + "script-src ${cspNonce} 'strict-dynamic' 'self'; "
                + "img-src 'self' data:; "
                + "connect-src 'self'; "
                + "base-uri 'self'; "
                + "frame-ancestors 'none';";

    /**
     * Checked for before insertion, so the origin is never listed twice.
     */
    private static final String ANALYTICS_UPLOAD_URL = "https://usage-analytics.example";

    @StringProperty(
          description = "This property can be used to define a custom policy."
                + "<p>The default policy requires to insert a nonce into script tags. "
                + "Script tags that do not include a nonce will be blocked.</p>"
                + "<p>The placeholder '${cspNonce}' in the policy will be replaced with a fresh, "
                + "randomly generated nonce for each request. "
                + "The same nonce must be present in all policy relevant tags that were generated "
                + "by a specific request.</p>"
                + "<p><b>Known use cases requiring CSP customization</b></p>"
                + "<ul><li>IAM is embedded in an (i)frame: frame-ancestors directive must be relaxed.</li></ul>"
                + "<p><b>Security Warning:</b> "
                + "The default CSP was designed to offer a good level of security and maintainability. "
                + "The CSP is validated to work with IAM (see limitations above). "
                + "Defining a custom CSP may reduce the level of security and may lead "
                + "to browsers blocking IAM pages. "
                + "Therefore, the security benefits of a custom policy must be evaluated carefully and "
                + "IAM must be tested to work with the policy.</p>",
          defaultValue = DEFAULT_CONTENT_SECURITY_POLICY,
          optional = true
    )
    String contentSecurityPolicy;

    /**
     * Stays false until the activation hook runs, so earlier policy requests omit the analytics
     * origin.
     */
    boolean analyticsPermitted;


    @AfterConfigActivation
    void loadAnalyticsPermissionSetting() {
        analyticsPermitted = ActiveLicenseEnvironment.getAnalyticsPermissionSetting();
    }


    @Override
    public Optional<ContentSecurityPolicy> getPolicy() {

        // Works on a local copy, so the configured field is never altered and each call rebuilds
        // the result from it.
        String csp = contentSecurityPolicy;

        if (analyticsPermitted) {
            csp = appendAnalyticsPolicy(csp);
        }

        // The first argument names the placeholder token as it appears in the policy text,
        // matching the default policy's script-src entry.
        return Optional.of(new ContentSecurityPolicy("${cspNonce}", csp));
    }

    private static String appendAnalyticsPolicy(String contentSecurityPolicy) {

        // Returns the policy unchanged when the origin already appears anywhere, e.g. in a custom
        // policy that lists it.
        if (contentSecurityPolicy.contains(ANALYTICS_UPLOAD_URL)) {
            return contentSecurityPolicy;
        }

        // Inserts the origin directly after the first connect-src keyword, keeping any existing
        // sources; e.g. "connect-src 'self';" becomes "connect-src <origin> 'self';".
        if (contentSecurityPolicy.contains("connect-src")) {
            return contentSecurityPolicy.replaceFirst("connect-src",
                  String.format("connect-src %s", ANALYTICS_UPLOAD_URL));
        }

        // Without a connect-src directive, a new one allowing 'self' and the origin is appended
        // after a space; e.g. "default-src 'self';" becomes "default-src 'self'; connect-src
        // 'self' <origin>;".
        return contentSecurityPolicy
              + String.format(" connect-src 'self' %s;", ANALYTICS_UPLOAD_URL);
    }
}

/*
 * Configuration of the Loginapp REST API, filled by the plugin framework from the annotated fields
 * and read through getters. The fields have no initializers, so an instance built with the
 * no-argument constructor or the builder keeps Java defaults (false, 0, null) until the framework
 * sets them. getJwtKeys derives keys anew on each call from the configured secret or, when none is
 * set, from one random secret per VM.
 */
package com.taldezo.iam.login.app.application.configuration;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.application.configuration.CorsSettings;
import com.taldezo.iam.common.application.configuration.state.IamSessionSameSitePolicy;
import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The Loginapp security settings. LoginappSecuritySettingsModule turns them into the CORS, CSRF,
 * response delay and username filter settings; the JWT keys encrypt the session tickets and the
 * externalized context.
 */
@Plugin(displayName = "Loginapp Security Settings",
        description = "Security settings of the Loginapp REST API.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class SecurityConfig {

    /**
     * Used when no JWT secret is configured: 96 random bytes, drawn once per VM, so tickets stay
     * readable until the next restart of this instance only.
     */
    private static final String GENERATED_JWT_SECRET = generateJwtSecret();

    /**
     * Read through the Lombok getter; the annotation names CorsSettings as the default when no
     * value is configured.
     */
    @PluginProperty(displayName = "CORS Settings",
            description = "The settings to allow cross-domain REST calls.",
            defaultValue = CorsSettings.class,
            optional = true)
    @Getter
    private CorsSettings corsSettings;

    /**
     * Has no Lombok getter; read through isCsrfProtected.
     */
    @BooleanProperty(displayName = "CSRF Protection",
            description = "<p>If enabled, REST endpoints are protected against CSRF attacks.</p>"
                    + "<p>With this protection, the REST API only accepts requests that contain the "
                    + "custom header <tt>X-Same-Domain</tt> with an arbitrary non-empty value.</p>",
            defaultValue = "true",
            optional = true)
    private boolean csrfProtection;

    // Milliseconds. Only fast unsuccessful responses are padded up to this value.
    @IntegerProperty(displayName = "Fixed Response Duration",
            description = "Defines how long it takes (in milliseconds) until IAM answers an 'unsuccessful' request."
                    + " Faster answers are delayed until the configured duration is reached."
                    + " This helps to avoid timing attacks. Successful or slower responses are not affected.",
            exampleValues = {500, 1000, 2000},
            defaultValue = 2000,
            minValue = 0,
            optional = true)
    @Getter
    private int fixedResponseDuration;

    /**
     * Read through the Lombok getter; the annotation default ".*" accepts every username.
     */
    @RegexProperty(displayName = "Username Filter Pattern",
            description = "Usernames that do not match this pattern as a whole are rejected.",
            defaultValue = ".*",
            optional = true)
    @Getter
    private Pattern usernameFilterPattern;

    /**
     * Cookie SameSite policy, LAX when not configured.
     */
    @EnumProperty(displayName = IamSessionSameSitePolicy.SAME_SITE_PROPERTY_DISPLAY_NAME,
            description = IamSessionSameSitePolicy.SAME_SITE_PROPERTY_DESCRIPTION,
            defaultValue = "LAX",
            optional = true)
    @Getter
    private IamSessionSameSitePolicy sameSitePolicy;

    /**
     * The length limits follow from Base64: 96 bytes are 32 groups of 3 bytes, and each group
     * becomes 4 characters, giving 128.
     */
    @StringProperty(displayName = "JWT Secret (Base64-encoded)",
            description = "<p>A Base64-encoded secret of exactly 768 bits (96 bytes or 128 Base64-encoded characters)"
                    + " from which the keys that sign and encrypt session tickets are derived."
                    + " All Loginapp instances sharing sessions must use the same secret.</p>"
                    + "<p>If not configured, a random secret is generated on start-up.</p>",
            minLength = 128,
            maxLength = 128,
            isSensitive = true,
            optional = true)
    private String jwtSecret;

    public boolean isCsrfProtected() {
        return csrfProtection;
    }

    public JwtKeys getJwtKeys() {
        // All instances in this VM without a configured secret share GENERATED_JWT_SECRET, so they
        // derive the same keys.
        return JwtSecret.jwtSecret(jwtSecret != null ? jwtSecret : GENERATED_JWT_SECRET).getJwtKeys();
    }

    private static String generateJwtSecret() {
        // 96 bytes give 128 Base64 characters, the same length the property requires of a
        // configured secret.
        byte[] secret = new byte[96];
        new SecureRandom().nextBytes(secret);
        return Base64Util.encodeToString(secret);
    }
}

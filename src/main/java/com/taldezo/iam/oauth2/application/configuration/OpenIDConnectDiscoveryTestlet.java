/*
 * Runs the configuration test for an OpenID Connect discovery endpoint. It reads the discovery URL
 * field of OpenIDConnectDiscoverySsoFlowClientSettings, fetches and parses the provider metadata
 * with the Nimbus SDK, and runs OpenIDConnectCompatibility on it. The outcome becomes a failed,
 * warning or successful TestletResult, with all text taken from outside HTML-escaped.
 * areRequiredPropertiesConfigured reads the same URL to decide whether the test can run at all.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibility;
import com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Fetches the discovery document from the configured discovery endpoint URL and checks whether the
 * OpenID Provider is compatible with this client.
 */
public final class OpenIDConnectDiscoveryTestlet implements Testlet {

    private static final String TITLE = "OpenID Connect Discovery";

    @Override
    public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {
        // A PropertyConfigurationException from reading the URL leaves this method as an exception
        // rather than becoming a result.
        String url = discoveryUrl(config, env, context);
        OIDCProviderMetadata metadata;
        try {
            // A blocking GET whose body is parsed as metadata. applyDefaults then fills in the
            // values the document leaves out, so the compatibility check sees the defaulted
            // metadata.
            metadata = OIDCProviderMetadata.parse(new HTTPRequest(HTTPRequest.Method.GET, URI.create(url)).send().getBody());
            metadata.applyDefaults();
        } catch (IOException | ParseException | IllegalArgumentException e) {
            // A malformed URL makes URI.create throw IllegalArgumentException, so it lands here
            // together with network and parse errors, and the exception is passed into the result.
            return new TestletResult(TITLE, "<p>The discovery document could not be fetched from "
                    + StringEscapeUtils.escapeHtml4(url) + ".</p>", e);
        }
        OpenIDConnectCompatibilityResult result = OpenIDConnectCompatibility.builder().metadata(metadata).build().validate();
        // An incompatibility takes precedence over a warning: when both messages are present, only
        // the FAILED result is returned.
        if (result.getIncompatibilityMessage().isPresent()) {
            return new TestletResult(TestletResult.TestResult.FAILED, TITLE, html(result.getIncompatibilityMessage().get()));
        }
        if (result.getWarningMessage().isPresent()) {
            return new TestletResult(TestletResult.TestResult.WARNING, TITLE, html(result.getWarningMessage().get()));
        }
        // Reached only when neither message is present; the issuer is escaped because it comes
        // from the remote document.
        return new TestletResult(TestletResult.TestResult.SUCCESSFUL, TITLE,
                "<p>The OpenID Provider " + StringEscapeUtils.escapeHtml4(metadata.getIssuer().getValue()) + " is compatible.</p>");
    }

    @Override
    public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
        try {
            // A null, empty or whitespace-only URL, or a failure to read the property, all count
            // as not configured, so the caller gets false instead of an exception.
            return !StringUtils.isBlank(discoveryUrl(config, env, context));
        } catch (PropertyConfigurationException e) {
            return false;
        }
    }

    @Override
    public String getRequiredPropertiesMissingMessage() {
        return "Please configure the Discovery Endpoint URL.";
    }

    private static String discoveryUrl(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {
        return StringPropertyValueReader.effectiveStringConfigValue(config,
                OpenIDConnectDiscoverySsoFlowClientSettings.DISCOVERY_URL_FIELD, env, context);
    }

    /**
     * Wraps the escaped message in pre so that its line breaks and spacing stay visible in the
     * HTML result.
     */
    private static String html(String message) {
        return "<pre>" + StringEscapeUtils.escapeHtml4(message) + "</pre>";
    }
}

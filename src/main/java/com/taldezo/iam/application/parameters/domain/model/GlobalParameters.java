/*
 * Holds global runtime settings. Two accessors read the sensitive-values URI. Its scheme decides
 * whether it names a provider config or a plain secrets file, and its scheme-specific part becomes
 * the path. The config root and instance are delegated to the IAM target.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.taldezo.iam.system.config.ConfigFormat;

import lombok.Value;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

@Value
public class GlobalParameters {

    private static final String SECRETS = "secrets";
    private static final String PROVIDER = "provider";

    String javaOpts;
    Path tempDirectory;
    Path license;
    Path pidFile;
    String environmentId;
    IamTarget iamTarget;
    Path pluginConfig;
    ConfigFormat configFormat;
    URI sensitiveValuesConfig;
    IamMode iamMode;
    boolean disableAnalyticsOverride;

    public Optional<Path> sensitiveValuesProviderConfig() {
        return sensitiveValuesFile(PROVIDER);
    }

    public Optional<Path> plainExternalSecrets() {
        return sensitiveValuesFile(SECRETS);
    }

    /**
     * The result is empty when no URI is set or when its scheme differs, and the comparison is
     * case-sensitive. For example, provider:conf/p.yml gives the Path conf/p.yml for PROVIDER and
     * an empty result for SECRETS.
     */
    private Optional<Path> sensitiveValuesFile(String scheme) {
        return Optional.ofNullable(sensitiveValuesConfig).filter(uri -> scheme.equals(uri.getScheme()))
                .map(URI::getSchemeSpecificPart)
                .map(path -> Path.of(path));
    }

    public Optional<String> javaOpts() {
        return Optional.ofNullable(javaOpts);
    }

    public Optional<String> environmentId() {
        return Optional.ofNullable(environmentId);
    }

    public IamConfigRoot configRoot() {
        return iamTarget().configRoot();
    }

    public IamInstance instance() {
        return iamTarget().instance();
    }

}

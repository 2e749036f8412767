package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Mappings are tried in list order and the first matching pattern wins, so more specific patterns
 * must come before broader ones. At least one mapping is required. The default repository applies
 * only when no pattern matches. Mappings and the default are typed by the common interface, so
 * either can itself be another selection config.
 */
@Plugin(displayName = "Selection Password Repository (Request Authentication)",
        description = "A password repository that selects a password repository based on the user ID (after transformation) " +
                "of the authenticating user. The first matching pattern defines the password repository to use. If none " +
                "matches, the default password repository is used.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class RequestAuthenticationSelectionPasswordRepositoryConfig
        implements PasswordRepositoryConfigForRequestAuthentication {

    /**
     * The repository mappings used by this password store. The pattern matching starts
     * at the first element moving down until a match is found.
     */
    @Getter
    @Singular
    @PluginListProperty(description = "Mappings between user ID patterns and password repositories.",
            minElements = 1, optional = false)
    private List<RequestAuthenticationPasswordRepositoryMappingConfig> repositoryMappings;


    /**
     * The default repository that will be used when the user ID matches none of the
     * patterns
     */
    @Getter
    @PluginProperty(description = "The default password repository that will be used when the user ID matches none of " +
            "the patterns.", optional = false)
    private PasswordRepositoryConfigForRequestAuthentication defaultRepository;
}

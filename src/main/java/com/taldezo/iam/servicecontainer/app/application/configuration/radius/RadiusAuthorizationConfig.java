package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;

import java.net.InetAddress;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Holds the RADIUS authorization settings: an ordered list of target services and a fallback
 * default. getTargetService asks each listed service's matches in list order and returns the first
 * one that accepts the request. When none does, it falls back to defaultTargetService.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        description = "Authorization checks performed after successful user authentication.<p>"
                + "Authorization decisions are based on the user's roles granted by the authenticator plugin "
                + "configured in the RADIUS service. Different target services may be configured and required roles "
                + "are defined for each target service. The target service is determined based on the \"NAS-Identifier\" "
                + "RADIUS attribute (sent by the RADIUS client).</p>")
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
public class RadiusAuthorizationConfig {

    /**
     * Returned for every request that no listed service matches; getTargetService never calls this
     * entry's own matches.
     */
    @PluginProperty(description = "Required roles and other settings for the default target service. "
            + "<p>The default target service is used if no information is available about which target service "
            + "to choose and if none of the other target services matches the NAS-Identifier.</p>",
            optional = false)
    private TargetServiceConfig defaultTargetService;

    /**
     * Order matters. With [A matching ".*", B matching "OWA"], a request with NAS identifier "OWA"
     * is given A, so B is never reached.
     */
    @PluginListProperty(description = "Defines required roles and other settings for each target service. "
            + "The list is processed sequentially until the first service matches. If none matches, the default "
            + "target service is used.",
            optional = true,
            minElements = 1)
    private List<TargetServiceConfig> targetServices;

    public TargetServiceConfig getTargetService(IamRadiusServerAccessRequest request, InetAddress sourceAddress) {
        // findFirst on the sequential stream stops at the first match, so matches, and its
        // logging, does not run for later entries.
        return targetServices.stream().filter(t -> t.matches(request, sourceAddress)).findFirst()
                .orElse(defaultTargetService);
    }
}

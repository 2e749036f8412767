/*
 * Selects this target service when the address in request attribute type 4 has the same textual
 * form as the configured clientNasIp string. matches pulls the attribute into an Optional.
 * doesClientNasIpMatch then returns false for an absent value, and otherwise compares the two
 * strings case-sensitively and logs the outcome.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.app.application.configuration.RoleTransformationRuleConfig;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Matches if the NAS-IP-Address sent by the client matches the one configured for this service.
 */
@NoArgsConstructor
@Plugin(displayName = "NAS-IP-Address-based Target Service",
        description = "This target service is associated with a NAS-IP-Address attribute." +
                "<p>The target service is meant to be used if the NAS-IP-Address of the RADIUS client matches" +
                " the one in the configuration.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
public final class NasIpBasedTargetServiceConfig extends TargetServiceConfig {

    private static final ELogger LOG = ELoggerFactory.getLogger(NasIpBasedTargetServiceConfig.class);

    @StringProperty(
            exampleValues = {"192.168.1.55"},
            description = "NAS-IP-Address of the RADIUS client.",
            displayName = "Client NAS-IP-Address",
            optional = false
    )
    private String clientNasIp;

    /**
     * The builder constructor hands the role settings to the TargetServiceConfig constructor,
     * which takes them in its field order, required roles first and transformation rules second.
     */
    @Builder
    NasIpBasedTargetServiceConfig(
            String clientNasIp,
            List<String> requiredRoles,
            List<RoleTransformationRuleConfig> roleTransformationRules
    ) {
        super(requiredRoles, roleTransformationRules);
        this.clientNasIp = clientNasIp;
    }

    @Override
    public boolean matches(IamRadiusServerAccessRequest request, InetAddress sourceAddress) {
        Optional<InetAddress> nasIpAddress = extractNasIpAddress(request);
        return doesClientNasIpMatch(nasIpAddress);
    }

    private static Optional<InetAddress> extractNasIpAddress(IamRadiusServerAccessRequest request) {
        // A null attribute becomes an empty Optional; a present value is cast directly to
        // InetAddress, so the attribute must arrive already decoded as an address.
        return Optional.ofNullable((InetAddress) request.attributeValue(4));
    }

    private boolean doesClientNasIpMatch(Optional<InetAddress> nasIpAddress) {
        if (nasIpAddress.isEmpty()) {
            LOG.info("RADIUS NAS-IP-Address is not available.");
            return false;
        }

        if (Strings.CS.equals(clientNasIp, nasIpAddress.get().getHostAddress())) {
            LOG.info("Configured NAS-IP-Address: " + clientNasIp + " matches with the RADIUS client NAS-IP-Address.");
            return true;
        }

        LOG.debug("No match for RADIUS client with NAS-IP-Address: " + nasIpAddress.get().getHostAddress());
        return false;
    }
}

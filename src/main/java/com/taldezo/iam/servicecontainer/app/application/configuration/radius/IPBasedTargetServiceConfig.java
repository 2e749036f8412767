/*
 * Defines a RADIUS target service that applies when the client's source IP equals a configured
 * address; the required roles and role transformation rules are held by the TargetServiceConfig
 * superclass. matches compares the textual form of the source address with the configured string
 * and logs the outcome.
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

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Plugin(
    description = """
        This target service is associated with an IP.\
        <p>The target service is meant to be used if the IP of the RADIUS client matches the one in the configuration.</p>""",
    displayName = "IP-based Target Service")
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
public final class IPBasedTargetServiceConfig extends TargetServiceConfig {
    private static final ELogger LOG = ELoggerFactory.getLogger(IPBasedTargetServiceConfig.class);

    @StringProperty(description = "IP of the RADIUS client.",
        optional = false,
        displayName = "Client IP",
        exampleValues = "192.168.1.55")
    private String clientIp;

    /**
     * The Lombok builder sits on this constructor, so built instances also pass the inherited role
     * settings to the superclass.
     */
    @Builder
    public IPBasedTargetServiceConfig(List<String> requiredRoles, List<RoleTransformationRuleConfig> roleTransformationRules,
            String clientIp) {
        super(requiredRoles, roleTransformationRules);
        this.clientIp = clientIp;
    }

    @Override
    public boolean matches(IamRadiusServerAccessRequest request, InetAddress sourceAddress) {
        if (StringUtils.isEmpty(sourceAddress.getHostAddress())) {
            LOG.info("RADIUS client IP not available.");
            return false;
        }
        // The comparison is case-sensitive and null-safe, so an unset clientIp never matches a
        // non-empty client address.
        if (Strings.CS.equals(clientIp, sourceAddress.getHostAddress())) {
            LOG.info("Configured IP: " + clientIp + " matches with the RADIUS client IP.");
            return true;
        }
        LOG.debug("No match for RADIUS client with IP: " + sourceAddress.getHostAddress());
        return false;
    }
}

/*
 * Sends a user's roles back in RADIUS ACCEPT responses, with one vendor-specific group-name
 * attribute per role. addRolesToRadiusResponse first collects the roles into a set, then hands
 * each attribute to the supplied consumer, and finally logs the set for the user.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusRolesConfiguration;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the granted roles of a user in ACCEPT messages in the "Fortinet-Group-Name" VSA.
 */
@Plugin(description = "Configures the RADIUS service for returning roles in ACCEPT messages. " +
                      "The roles are returned in the vendor-specific attribute \"Fortinet-Group-Name\". " +
                      "Each role is returned in a separate attribute. ")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
public final class FortinetRolesConfiguration implements RadiusRolesConfiguration {
    private static final ELogger LOG = ELoggerFactory.getLogger(FortinetRolesConfiguration.class);

    /**
     * When false, the granted roles passed in are ignored and only staticRoles reach the response.
     */
    @BooleanProperty(description = "Add the user's granted roles to the list of returned roles. If disabled, only static roles are returned.",
        defaultValue = "true", optional = true)
    private boolean returnGrantedUserRoles;

    @StringListProperty(
        description = "Additional static roles that are added to the list of returned roles.",
        optional = true,
        exampleElements = {"role1", "role2", "admin"}
    )
    private List<String> staticRoles;

    @Override
    public void addRolesToRadiusResponse(String username, String[] grantedRoles, Optional<String> message,
            java.util.function.Consumer<IamRadiusServerAttribute> destination) {
        // Duplicates between granted and static roles collapse into one, so each distinct role
        // produces exactly one attribute; for example, granted [a, b] and static [b, admin] give
        // the set {a, b, admin} and three attributes.
        Set<String> roles = retrieveRelevantRoles(grantedRoles);
        addAsVendorSpecificRoles(destination, roles);

        // Logged after the attributes are emitted and built from the same set, so it shows exactly
        // the roles that were sent.
        LOG.info(LogTypes.SERVER_INFO_SYS, "Returning the following roles for user " +
            LogUtil.quote(username) + " in response: " + StringUtils.join(roles, ", "));
    }

    private Set<String> retrieveRelevantRoles(String[] grantedRoles) {
        // A HashSet fixes no order, so the attributes may reach the destination in any order.
        Set<String> roles = new HashSet<>();

        // A null grantedRoles array is treated as having no granted roles.
        if (returnGrantedUserRoles && grantedRoles != null) {
            roles.addAll(List.of(grantedRoles));
        }

        // Static roles are added whether or not granted roles are returned.
        roles.addAll(staticRoles);
        return roles;
    }

    private static void addAsVendorSpecificRoles(Consumer<IamRadiusServerAttribute> destination, Set<String> roles) {
        // Each role becomes its own attribute through the IamRadiusServerContext group-name
        // factory and is passed straight to the destination consumer.
        roles.forEach(r -> destination.accept(IamRadiusServerContext.createFortinetGroupnameAttribute(r)));
    }
}

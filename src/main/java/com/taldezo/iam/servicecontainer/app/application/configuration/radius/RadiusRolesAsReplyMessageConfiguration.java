/*
 * Adds the user's roles to a RADIUS accept response as ReplyMessage attributes, handing them one
 * by one to the caller's destination consumer. addRolesToRadiusResponse first forwards the
 * original message unless it is suppressed. It then merges the granted roles, if enabled, with the
 * static roles in a set. The roles go out either as one attribute per role or joined into a single
 * attribute by the separator, and the role list is logged at the end. Both addReplyMessage
 * overloads end in IamRadiusServerContext.createReplyMessageAttribute.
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
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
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
 * Configuration to return the user's roles using the configured authenticator plugin to the RADIUS client.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "RADIUS Roles As Reply-Message",
        description = "Configures the RADIUS service for returning roles in ACCEPT messages. "
                + "The roles are returned in the ReplyMessage attribute (type 18). Depending on the configuration, "
                + "each role is returned in a separate attribute or all roles are concatenated and "
                + "returned in a single attribute (see property <i>Separator</i>)."
)
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
public final class RadiusRolesAsReplyMessageConfiguration implements RadiusRolesConfiguration {

	private static final ELogger LOG = ELoggerFactory.getLogger(RadiusRolesAsReplyMessageConfiguration.class);
	
	@BooleanProperty(
			defaultValue = "true",
			description = "Add the user's granted roles to the list of returned roles. If disabled, only static roles are returned.",
			optional = true
	)
	private boolean returnGrantedUserRoles;
	
	/**
	 * Merged with the granted roles in a set, so a role listed here that is also granted appears
	 * only once.
	 */
	@StringListProperty(
			description = "Additional static roles that are added to the list of returned roles.",
			optional = true,
			exampleElements = {"role1", "role2", "admin"}
	)
	private List<String> staticRoles;

	@BooleanProperty(
			defaultValue = "true",
			description = "If this flag is enabled, the original human-readable reply message sent with ACCEPT messages is suppressed. "
			        + "That is, only the roles are returned. If the option is disabled, roles are added as additional attributes after the original message.",
			optional = true
	)
	private boolean suppressOriginalReplyMessage;
	

	/**
	 * null and the empty string both select one attribute per role; any non-empty value joins all
	 * roles into one attribute.
	 */
	@StringProperty(
	        description = "<p>If a separator is defined, all roles are concatenated using the defined separator. " 
	                + "The resulting list of roles is returned in a <i>single</i> ReplyMessage attribute. "
	                + "If no separator is defined, each role is returned in a <i>separate</i> ReplyMessage attribute.</p>"
	                + "<p>For example, assume a user has roles RA, RB and RC. Defining the separator to be \"--\" "
	                + "results in the ReplyMessage \"RA--RB--RC\"</p>",
	        exampleValues = {";", ",", "--"},
	        maxLength = 3,
	        optional = true
	)
	private String separator;

	
	@Override
	public void addRolesToRadiusResponse(String username, String[] grantedRoles, Optional<String> message,
			Consumer<IamRadiusServerAttribute> destination) {
		
		// Running this first places the original message ahead of the role attributes in the
		// response; an empty Optional adds nothing.
		if (!suppressOriginalReplyMessage) {
			addReplyMessage(destination, message);
		}
		
		// A HashSet removes duplicates but has no defined iteration order, so neither the order of
		// the per-role attributes nor the order inside the joined string is fixed. For example,
		// granted [RA, RB] plus static [RB, RC] gives the three roles RA, RB and RC in some order.
		Set<String> allRoles = new HashSet<>();
		// A null grantedRoles array is skipped, leaving only the static roles.
		if (returnGrantedUserRoles && grantedRoles != null) {
			allRoles.addAll(List.of(grantedRoles));
		}
		allRoles.addAll(staticRoles);

		if (StringUtils.isEmpty(separator)) {
		    allRoles.forEach(r -> addReplyMessage(destination, r));    
		} else {
		    // With no roles at all, this branch still sends one attribute holding the empty
		    // string, whereas the per-role branch sends none.
		    addReplyMessage(destination, StringUtils.join(allRoles, separator));
		}
		
		LOG.info(LogTypes.SERVER_INFO_SYS, "Returning the following roles for user " + LogUtil.quote(username) + " in response: " + StringUtils.join(allRoles, ", "));
	}
	
	
	/**
	 * Overload for the optional original message; it delegates to the String overload only when a
	 * value is present.
	 */
	private static void addReplyMessage(Consumer<IamRadiusServerAttribute> destination, Optional<String> message) {
		message.ifPresent(m -> addReplyMessage(destination, m));
	}

	private static void addReplyMessage(Consumer<IamRadiusServerAttribute> destination, String message) {
		destination.accept(IamRadiusServerContext.createReplyMessageAttribute(message));
	}
}

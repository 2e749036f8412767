/*
 * Reads one configured RADIUS attribute from an AccessAccept response and grants its
 * comma-separated contents to the authenticated user as role names. The static block runs once at
 * class load and pairs each suggested attribute label with its numeric type through
 * registerValidAttributeId. process hands the configured type to getRadiusAttribute and converts
 * the Optional result with convertRadiusAttributeValuesToRoles. It then logs the roles and adds
 * each trimmed name to the authentee. An absent attribute yields no roles. Any representation
 * other than the comma-separated one raises IllegalStateException.
 */
package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessAccept;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Add roles from the AccessAccept packet based on an arbitrary RADIUS attribute. The attribute type must be String.
 */
@Plugin(displayName = "Roles from Attribute",
		description = "Extracts user roles from a RADIUS AccessAccept response (from a RADIUS server) by examining " +
				"an arbitrary RADIUS attribute of the response. Adds the roles to the authenticated user.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class RadiusAttributeRoleExtractor extends AbstractAccessAcceptRule {

	private static final ELogger LOG = ELoggerFactory.getLogger(RadiusAttributeRoleExtractor.class);

	// Roles representation identifiers
	private static final String ROLE_REPRESENTATION_CSV = "Comma-separated";

	/**
	 * These labels are the suggested values of attributeType, and the number in parentheses
	 * matches the number registered for it below.
	 */
	private static final String ATTR_REPLY_MESSAGE = "Reply-Message (18)";
	private static final String ATTR_FILTER = "Filter-Id (11)";
	private static final String ATTR_CLASS = "Class (25)";
	private static final String ATTR_UNASSIGNED = "Unassigned (21)";
	private static final String ATTR_VENDOR = "Vendor Specific (26)";


	static {
		// Registering label and number together lets a configured label resolve to its numeric
		// attribute type; per the property description, any other attribute is configured by its
		// plain number.
		registerValidAttributeId(ATTR_REPLY_MESSAGE, 18L);
		registerValidAttributeId(ATTR_FILTER, 11L);
		registerValidAttributeId(ATTR_CLASS, 25L);
		registerValidAttributeId(ATTR_UNASSIGNED, 21L);
		registerValidAttributeId(ATTR_VENDOR, 26L);
	}

	/**
	 * Either one of the labels above or a bare attribute number, passed unchanged to
	 * getRadiusAttribute.
	 */
	@StringProperty(
			description = "<p>The RADIUS attribute type of the attribute to look at.</p>" +
					"<p>Either one of the suggested attributes or the number (not the name) of any other attribute " +
					"can be chosen. The attribute type must be String.</p>",
			suggestedValues = { ATTR_REPLY_MESSAGE, ATTR_VENDOR, ATTR_FILTER, ATTR_CLASS, ATTR_UNASSIGNED },
			optional = false)
	private String attributeType;

	/**
	 * Only the comma-separated form is allowed, so any other value reaching
	 * convertRadiusAttributeValuesToRoles makes it throw.
	 */
	@StringProperty(
			description = "Representation of the role(s) in the RADIUS attribute. Determines how the value read from the RADIUS attribute is interpreted.",
			optional = true,
			allowedValues = { ROLE_REPRESENTATION_CSV },
			defaultValue = ROLE_REPRESENTATION_CSV)
	private String representation;

	@Override
	public final AuthenticationResult process( IamAccessAccept accessAccept, AuthenticationSuccessful authResult) {
		// Only accessAccept is checked; authResult is dereferenced right below for the user name.
		Objects.requireNonNull(accessAccept, "accessAccept must not be null");

		// read roles which shall be added to the user from an arbitrary RADIUS attribute
		final Optional<IamRadiusAttribute> attribute =
				getRadiusAttribute(accessAccept, attributeType, authResult.getAuthentee().getName(), LOG);

		// An empty array when the attribute is absent, so the log prints [] and the loop adds
		// nothing.
		final String[] rolesToAdd = convertRadiusAttributeValuesToRoles(attribute);

		LOG.info(LogTypes.LOGIN_SUCCESSFUL_SAT, "uid:" + authResult.getAuthentee().getName() +
				": roles added from RADIUS AccessAccept response are: " + Arrays.toString(rolesToAdd));

		// Add role names to authentee
		for (String role : rolesToAdd) {
			// remove superfluous whitespace; mainly for the part after the split character
			authResult.getAuthentee().addGrantedRoleName(role.trim());
		}

		// The same authResult instance is returned, now carrying the added role names.
		return authResult;
	}

	/**
	 * Worked example: an attribute whose bytes decode to "admin, ops" splits into ["admin", "
	 * ops"], which process later trims to admin and ops.
	 */
	private String[] convertRadiusAttributeValuesToRoles(final Optional<IamRadiusAttribute> attribute) {
		// extract role names from the attribute's value
		return attribute.map(attr -> {
			final byte[] asBytes = attr.value().bytes();

			if (LOG.isDebugEnabled()) {
				// Hex encoding shows the raw bytes even when they are not printable text.
				LOG.info("Read RADIUS attribute " + attr.type() + " from AccessAccept response. " +
						"Value was (HEX): " + BaseEncoding.base16().encode(asBytes));
			}

			if (ROLE_REPRESENTATION_CSV.equals(representation)) {
				// StringUtils.split merges adjacent commas and drops empty tokens, so ",a,,b,"
				// gives [a, b] and an empty value gives an empty array.
				return org.apache.commons.lang3.StringUtils.split(new String(asBytes, StandardCharsets.UTF_8), ',');
			} else {
				// unknown representation -> fail!
				throw new IllegalStateException("Unsupported role representation identifier \"" + representation + "\".");
			}
		}).orElse(new String[0]);
	}

}

/*
 * Sets a response header whose value is one attribute of the authentee, chosen by the configured
 * value: the username, the comma-joined roles, or an entry in the authentee's context data.
 * getHeader dispatches on that value. Each branch fetches a raw string, and every branch goes
 * through headerWithEncodedValue, which runs the string through the configured StringEncoder. The
 * roles and context-data branches return empty when there is nothing usable, while the username
 * branch always returns a header.
 */
package com.taldezo.iam.core.application.configuration.header;

import com.taldezo.iam.core.application.configuration.encoding.StringEncoder;
import com.taldezo.iam.core.application.configuration.encoding.UrlEncoder;
import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.IdentityPropagatorUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Plugin(description = "HTTP header holding information about values from the authentee to be set on the response of "
					  + "the identity propagation.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlainUserDataResponseHeader implements IdentityPropagationResponseHeaderProvider {

	public static final String ROLES_REF = "@roles";
	public static final String USERNAME_REF = "@username";

	@StringProperty(description = "The name of the response header to be propagated to the HTTP client.",
					optional = false,
					exampleValues = { "Authorization", "X-Access-Token" })
	private String name;

	@StringProperty(description = "The value of the response header to be propagated to the HTTP client. " +
								  "<p>The value is based on the authentee including its context data container: " +
								  "<ul> " +
								  "<li>The value <code>" + USERNAME_REF + "</code> refers to the authentee's name.</li> " +
								  "<li>The value <code>" + ROLES_REF + "</code> refers to the authentee's roles. The roles are set as "+
								  "comma-separated string (e.g. role1,role2). If the authentee has no roles, the header is not set.</li> " +
								  "<li>All other values are used to reference a value in the context data container of the authentee. " +
								  "If the value is not present on the context data container, the header is not set.</li>" +
								  "</ul>" +
								  "</p>",
					suggestedValues = { USERNAME_REF,
							            ROLES_REF,
							            "givenname",
										"surname",
										"country",
										"email",
										"company",
										"language",
										"auth_method" },
					optional = false)
	private String value;

	/**
	 * UrlEncoder is the default only through the annotation. The field has no initializer, so a
	 * builder-made instance needs an encoder set explicitly.
	 */
	@PluginProperty(description = "Encodes the header value.",
					defaultValue = UrlEncoder.class,
					optional = true)
	private StringEncoder encoder;

	@Override
	public Optional<HttpHeader> getHeader(Authentee authentee,
										  List<KeyMultiValue> additionalInformationToPropagate,
										  Map<String, Object> parameters) {
		// Username is checked before roles, and both before context data. A context-data key
		// spelled like either reference, in any letter case, can never be looked up.
		if (USERNAME_REF.equalsIgnoreCase(this.value)) {
			return usernameHeader(authentee, parameters);
		}

		if (ROLES_REF.equalsIgnoreCase(this.value)) {
			return rolesHeader(authentee, parameters);
		}

		return contextDataHeader(authentee);
	}

	private Optional<HttpHeader> usernameHeader(Authentee authentee, Map<String, Object> parameters){
		// Unlike the other branches there is no blank check here, so this branch yields a header
		// whatever the resolved username is.
		String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
		return Optional.of(headerWithEncodedValue(username));
	}

	private Optional<HttpHeader> rolesHeader(Authentee authentee, Map<String, Object> parameters){
		String[] roles = IdentityPropagatorUtils.getRolesFromMap(authentee, parameters);
		// ArrayUtils.isEmpty is true for both a null array and a zero-length array, so either case
		// leaves the header unset.
		if(ArrayUtils.isEmpty(roles)){
			return Optional.empty();
		}
		// Roles are joined without spaces before encoding. Example: roles {"admin", "user"} become
		// "admin,user".
		return Optional.of(headerWithEncodedValue(StringUtils.join(roles, ',')));
	}

	private Optional<HttpHeader> contextDataHeader(Authentee authentee) {
		Map<String, Object> contextDataContainer = authentee.getContextDataContainer();
		Object contextDataValue = contextDataContainer.get(value);
		// The null default keeps a missing entry as null rather than the string "null", so the
		// blank check below catches it. Example: an absent key or a value of "  " gives an empty
		// Optional, while an Integer 42 gives "42".
		String contextDataStringValue = Objects.toString(contextDataValue, null);

		if (StringUtils.isBlank(contextDataStringValue)) {
			return Optional.empty();
		}
		return Optional.of(headerWithEncodedValue(contextDataStringValue));
	}

	/**
	 * Every present header from this class is built here, so the header value is always the
	 * encoded form and never the raw attribute.
	 */
	private HttpHeader headerWithEncodedValue(String headerValue){
		return new HttpHeader(name, encoder.encode(headerValue));
	}

}

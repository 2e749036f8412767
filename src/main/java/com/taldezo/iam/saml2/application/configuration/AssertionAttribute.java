/*
 * Produces the values of one extra SAML2 assertion attribute, either a fixed configured string or
 * values resolved per call from the user name, the roles, the propagated key/value list, the
 * parameter map or the user's context data. getAttributeValue picks the path by whether value is
 * null, and only resolved values are passed through the first matching value transformation.
 * validateConfiguration runs on the configuration and requires exactly one of value and
 * staticValue to be non-empty, which the static/dynamic choice relies on.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.impl.sso.AssertionAttributeSpec;
import com.taldezo.iam.core.misc.impl.sso.IdentityPropagatorUtils;
import com.taldezo.iam.core.misc.impl.sso.ValueTransformation;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Holds information about an attribute to put into the assertion.")
public final class AssertionAttribute implements AssertionAttributeSpec {

	/**
	 * Required attribute name, returned by getName and shown first by toString.
	 */
	@StringProperty(
					description = "The <i>name</i> of an additional <i>SAML2 Attribute</i> to be added to the Assertion. "
									+ "The value of the attribute is defined by the corresponding <code>value</code>"
									+ "-property or <code>static-value</code> property. One of <code>value</code>"
									+ "or <code>static-value</code> must be set, but not both at the same time.",
					exampleValues = {"username", "lang", "authentication-method"},
					optional = false)
	private String name;

	/**
	 * A null value selects the static path; otherwise it is trimmed, and its marker prefixes are
	 * matched without regard to case.
	 */
	@StringProperty(
					description = "The <i>value(s)</i> of an additional <i>SAML2 Attribute</i> to be " +
									"added to the Assertion. The specified value is interpreted as follows:" +
									"<ul>" +
									" <li>The value <code>@username</code> refers to the user's name.</li>" +
									" <li>The value <code>@roles</code> refers to the user's roles.</li>" +
									" <li>The value <code>@info:key</code> refers to the element of the additional " +
									"input data with the given key.</li>" +
									" <li>The value <code>@param:key</code> refers to the element of the parameter map " +
									"with the given key.</li>" +
									" <li>Any other value is retrieved from the user's context data container.</li>" +
									"</ul>",
					optional = true,
					exampleValues = {"@username", "language", "auth_method", "@info:authLevel" })
	private String value;
	/**
	 * Property key of value, used to read its effective setting in validateConfiguration and to
	 * name it in both error messages.
	 */
	private static final String VALUE_FIELD = "value";

	/**
	 * Order matters because only the first transformation whose doesMatch accepts a value is
	 * applied; static values are never transformed.
	 */
	@PluginListProperty(
					description = "A list of <i>Value Transformations</i> that is applied to the <i>Value</i>. " +
									"If multiple transformations are defined, the first matching one will " +
									"be executed and the later ones ignored.",
					optional = true)
	@Singular
	private List<ValueTransformation> valueTransformations;

	@StringProperty(
					description = "The static <i>value(s)</i> of an additional <i>SAML2 Attribute</i> to be added to " +
									"the Assertion. ",
					optional = true,
					exampleValues = {"security-level", "language", "Airlock" })
	private String staticValue;
	/**
	 * Property key of staticValue, read in validateConfiguration.
	 */
	private static final String STATIC_VALUE_FIELD = "staticValue";

	/**
	 * For example, a resolved result of {"de", "en"} is rewritten element by element, each one on
	 * its own through the transformation list, while a static value comes back as a one-element
	 * array untouched.
	 */
	@Override
	public String[] getAttributeValue(
					final Authentee authentee,
					final String userName,
					final List<KeyMultiValue> additionalInformationToPropagate,
					final Map<String, Object> parameter) {

		if (isStaticValue()) {
			return new String[] {staticValue};
		}

		final var dynamicValues = getDynamicAttributeValue(authentee, userName, additionalInformationToPropagate, parameter);

		// The array is written in place; the @info: and String[] branches hand back the array they
		// received without copying it here, so transformed values land in that same array.
		for (var i = 0; i < dynamicValues.length; i++) {
			dynamicValues[i] = transformValueIfNecessary(dynamicValues[i]);
		}

		return dynamicValues;
	}

	/**
	 * With no transformations or no match the value is returned as given.
	 */
	private String transformValueIfNecessary(final String originalValue) {
		for (final ValueTransformation transformation : valueTransformations) {
			if (transformation.doesMatch(originalValue)) {
				return transformation.transform(originalValue);
			}
		}

		return originalValue;
	}

	/**
	 * Relies on the validator having required staticValue when value is unset.
	 */
	private boolean isStaticValue() {
		return value == null;
	}

	private String[] getDynamicAttributeValue(
					final Authentee authentee,
					final String userName,
					final List<KeyMultiValue> additionalInformationToPropagate,
					final Map<String, Object> parameter) {
		// here, it is asserted that one of staticValue and value is *not* null
		// first test if the value is one of @username, @roles, @info:, @param:, otherwise try to get value from context
		final var key = value.trim();
		// Also matches "@USERNAME"; a null userName still gives a one-element array holding null.
		if ("@username".equalsIgnoreCase(key)) {
			return new String[] { userName };
		}
		if ("@roles".equalsIgnoreCase(key)) {
			return IdentityPropagatorUtils.getRolesFromMap(authentee, parameter);
		}
		// For " @Info:authLevel " the key is "@Info:authLevel" and the search key "authLevel"; the
		// prefix test ignores case but the search key is compared case-sensitively, and the first
		// entry with that key wins.
		if (Strings.CI.startsWith(key, "@info:")) {
			final var searchKey = StringUtils.substring(key, "@info:".length());
			for (final KeyMultiValue keyMultiValue : additionalInformationToPropagate) {
				if (Strings.CS.equals(searchKey, keyMultiValue.getKey())) {
					return keyMultiValue.getValues();
				}
			}
			return new String[0];
		}
		// For "@param:lang" the search key is "lang"; the cast requires the mapped value to be a
		// String.
		if (Strings.CI.startsWith(key, "@param:")) {
			final var searchKey = StringUtils.substring(key, "@param:".length());
			final var val = parameter.get(searchKey);
			if (val != null) {
				return new String[] { (String) val };
			}
			return new String[0];
		}

		final var v = authentee.getContextDataContainer().get(key);
		if (v == null) {
			return new String[0];
		}

		if (v instanceof String[]) {
			return (String[]) v;
		}

		// Null items are dropped and the rest turned into strings, so a list holding 1, null and
		// "x" gives {"1", "x"}.
		if (v instanceof Collection) {
			final List<String> valueList = new ArrayList<>(((Collection<?>) v).size());
			for (final var valueItem : (Collection<?>) v) {
				if (valueItem != null) {
					valueList.add(valueItem.toString());
				}
			}
			return valueList.toArray(String[]::new);
		}

		// Any other single object becomes a one-element array of its string form.
		return new String[] { Objects.toString(v) };
	}

	@Override
	public String toString() {
		// Shows value when set, otherwise the static value, as in "lang=language".
		return name + "=" + (value == null ? staticValue : value);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getValue() { return value; }

	/**
	 * A null or empty string counts as unset, so exactly one of the two properties must be
	 * non-empty; both failures are reported against the value property.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(
					final PluginConfiguration config,
					final ConfigurationEnvironment configEnv,
					final ConfigurationContext context,
					final Environment env)
					throws ConfigurationException {
		final var value = StringPropertyValueReader.effectiveStringConfigValue(config, VALUE_FIELD, configEnv, context);
		final var staticValue = StringPropertyValueReader.effectiveStringConfigValue(config, STATIC_VALUE_FIELD, configEnv, context);

		if (StringUtils.isEmpty(value) && StringUtils.isEmpty(staticValue)) {
			throw new PropertyConstraintViolationException(
				VALUE_FIELD,
				config,
				configEnv,
				context,
				"No value defined for \"Value\" nor \"Static Value\". One of both must be set."
			);
		}
		if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(staticValue)) {
			throw new PropertyConstraintViolationException(
				VALUE_FIELD,
				config,
				configEnv,
				context,
				"Values are defined for both \"Value\" and \"Static Value\". Only one of them may be set."
			);
		}
	}
}

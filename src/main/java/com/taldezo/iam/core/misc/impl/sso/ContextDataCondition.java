/*
 * Decides whether an authentee's context data holds a string value that fully matches a configured
 * regular expression, for use as a condition of a conditional identity propagator. isTrue looks up
 * the configured field name in the authentee's context data container and hands the value found to
 * checkContextData, which rejects values that are not strings and otherwise runs the pattern
 * against them. Both steps read the field name and the pattern through the protected getters,
 * while the builder and the constructors only fill the two fields.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Plugin(description = ("Condition that matches the value of a context data field against a configurable pattern."))
public class ContextDataCondition implements IdentityPropagatorCondition {
	private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataCondition.class);

	/**
	 * Key looked up in the context data map by exact match, so any difference in case or spelling
	 * makes isTrue return false.
	 */
	@StringProperty(optional = false, description = "The name of the context data field to check.")
	private String name;

	/**
	 * Used only when the field exists and holds a string, and it is matched against the whole
	 * value.
	 */
	@RegexProperty(optional = false, description = "The pattern to match the context data field with.")
	private Pattern pattern;

	@Override
	public boolean isTrue(Authentee authentee,
			List<KeyMultiValue> additionalInformationToPropagate,
			Map<String, Object> parameter) {
		// A missing container and a missing key are handled alike: both log at info level and
		// yield false instead of throwing.
		if ((authentee.getContextDataContainer() != null) && authentee.getContextDataContainer().containsKey(getName())) {
			return checkContextData(authentee.getContextDataContainer().get(getName()));
		}
		LOG.info(LogTypes.CONFIGURATION_ERROR,
				"A context data condition was configured in the conditional identity propagator, but the authentee is missing context data for \"" +
						getName() + "\". Condition check will fail.");
		return false;
	}

	/**
	 * Uses matches(), not find(), so the whole value must match: with pattern adm.* the value
	 * admin passes but xadmin fails. Any CharSequence, such as a StringBuilder, is accepted, while
	 * other types are logged at warn level and give false.
	 */
	private boolean checkContextData(Object contextData) {
		if (!CharSequence.class.isAssignableFrom(contextData.getClass())) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR,
					"The context data stored for \"" + getName() + "\" is not a string and can't be checked against a pattern. Condition configuration must be erroneous.");
			return false;
		}

		CharSequence valueString = (CharSequence) contextData;
		return getPattern().matcher(valueString).matches();
	}

	/**
	 * isTrue and checkContextData read through these getters, so a subclass that overrides them
	 * changes what is checked.
	 */
	protected String getName() {
		return name;
	}

	protected Pattern getPattern() {
		return pattern;
	}

	///// Lombok code

	/** Builder for {@code ContextDataCondition}. */
	@SuppressFBWarnings(justification = "generated code")
	public static ContextDataConditionBuilder builder() {
		return new ContextDataConditionBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	public ContextDataCondition() {
	}

	@SuppressFBWarnings(justification = "generated code")
	public ContextDataCondition(String name, Pattern pattern) {
		this.name = name;
		this.pattern = pattern;
	}

	/** Builder for {@code ContextDataCondition}. */
	@SuppressFBWarnings(justification = "generated code")
	public static class ContextDataConditionBuilder {
		@SuppressFBWarnings(justification = "generated code")
		private String name;
		@SuppressFBWarnings(justification = "generated code")
		private Pattern pattern;

		@SuppressFBWarnings(justification = "generated code")
		ContextDataConditionBuilder() {
		}

		@SuppressFBWarnings(justification = "generated code")
		public ContextDataConditionBuilder name(String name) {
			this.name = name;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public ContextDataConditionBuilder pattern(Pattern pattern) {
			this.pattern = pattern;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public ContextDataCondition build() {
			return new ContextDataCondition(name, pattern);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			return "ContextDataCondition.ContextDataConditionBuilder(name=" + name + ", pattern=" + pattern + ")";
		}
	}
}

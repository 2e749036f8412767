package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.ContextDataAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Builds a SAML attribute from a context data item.
 * Each value of the contextdata item is converted into a string and used as single attribute value.
 */
@LogicForConfig(ContextDataAttributeConfig.class)
public class Saml2ContextDataAttributeImpl implements Saml2AttributeProvider {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2ContextDataAttributeImpl.class);

	private final ContextDataAttributeConfig config;
	private final Provider<User> userProvider;

	@Inject
	public Saml2ContextDataAttributeImpl(ContextDataAttributeConfig config, Provider<User> userProvider) {
		this.config = config;
		this.userProvider = userProvider;
	}

	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		// The user is fetched through the provider on every call instead of being stored at
		// construction, so each call reads the context data present at that moment.
		Optional<ContextDataItem<Object>> value = userProvider.get().getContextData().find(config.getContextDataName());
		if (value.isEmpty()) {
			return Optional.empty();
		} else {
			List<String> valueList = getValueList(value.get().getValue(), config.getContextDataName());
			// An item whose value is null, an empty collection, or a collection holding only nulls
			// produces no attribute at all, not an attribute without values.
			if (valueList.isEmpty()) {
				return Optional.empty();
			} else {
				return Optional.of(new FlowSaml2Attribute(config.getSamlAttributeName(), valueList, config.getNameFormat()));
			}
		}
	}

	/**
	 * Get a list of values from the given context data object.
	 * The data is converted into strings; {@code null} values are filtered out
	 *
	 * @param contextDataValue of the value to convert, can be any object, or {@code null}, in which case an
	 *           							empty list is returned
	 * @param contextDataName of the value, allows for improved log messages
	 * @return an always non-null list of strings
	 */
	public static List<String> getValueList(Object contextDataValue, String contextDataName) {
		// Only collections and String arrays are split into several values. Any other object,
		// including other array types, becomes one value from its toString().
		if (contextDataValue instanceof Collection) {
			// For example, a list of "a", null and 3 gives "a" and "3", in the collection's
			// iteration order.
			return filterEmptyValues(((Collection<?>)contextDataValue).stream());
		} else if (contextDataValue instanceof String[]) {
			return filterEmptyValues(Stream.of((String[]) contextDataValue));
		} else if (contextDataValue != null) {
			return List.of(contextDataValue.toString());
		} else {
			LOG.info("No value found in context data for key " + LogUtil.quote(contextDataName) + ", ignoring SAML attribute.");
			return List.of();
		}
	}

	/**
	 * The second null filter drops elements whose toString() returns null. Empty strings are kept.
	 * The returned list cannot be modified.
	 */
	private static List<String> filterEmptyValues(Stream<?> stream) {
		return stream
			.filter(Objects::nonNull)
			.map(Object::toString)
			.filter(Objects::nonNull)
			.toList();
	}
}

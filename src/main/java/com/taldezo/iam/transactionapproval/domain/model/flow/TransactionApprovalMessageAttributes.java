/*
 * An immutable, flow-scoped holder of string key-value message attributes. Merging builds a new
 * instance from the combined maps and logs each overridden key at debug level. Mapify and demapify
 * round-trip the map under a single key, so the attribute can be stored and then restored.
 */
package com.taldezo.iam.transactionapproval.domain.model.flow;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Value;

/**<p>A container of the key-value pairs used in the transaction approval message.</p>
 *
 * <p>When merging, newer values replace older ones.</p>
 */
@Value
public class TransactionApprovalMessageAttributes implements SingleFlowScopedFlowAttribute<TransactionApprovalMessageAttributes>
{
	/**
	 * The single key under which mapify stores the whole attribute map and demapify reads it back.
	 */
	public static final String ATTRIBUTES_KEY = "attr";
	private static final ELogger LOG = ELoggerFactory.getLogger(TransactionApprovalMessageAttributes.class);

	Map<String, String> attributes;

	public static TransactionApprovalMessageAttributes transactionApprovalMessageAttributes(Map<String, String> messageParameters)
	{
		return new TransactionApprovalMessageAttributes(messageParameters);
	}

	private TransactionApprovalMessageAttributes(Map<String, String> messageParameters)
	{
		// Map.copyOf takes an unmodifiable snapshot and throws NullPointerException on a null map,
		// key or value, so a missing entry in demapify fails here.
		attributes = Map.copyOf(messageParameters);
	}

	@Override
	public TransactionApprovalMessageAttributes mergeWith(TransactionApprovalMessageAttributes newAttribute)
	{
		// Only the newer attribute's non-empty entries take part, so a key mapped to an empty
		// string there leaves the older value in place.
		Map<String, String> result = IamMaps.mergeMaps(attributes, newAttribute.attributeAsRawKeyValues(), this::logWhenOverriding);
		return transactionApprovalMessageAttributes(result);
	}

	public Map<String, String> attributeAsRawKeyValues()
	{
		// Guava's filterEntries returns a view over the stored map rather than a copy.
		return Maps.filterEntries(attributes, e -> e != null && !Strings.isNullOrEmpty(e.getKey()) && !Strings.isNullOrEmpty(e.getValue()));
	}

	private void logWhenOverriding(String key)
	{
		LOG.debug("Replacing messageAttribute for key [" + key + "]");
	}

	public MapifiedValues mapify()
	{
		return MapifiedValuesBuilder.mapifiedValues()
				.put(ATTRIBUTES_KEY, attributes)
				.build();
	}

	@SuppressWarnings("unchecked")
	public static TransactionApprovalMessageAttributes demapify(MapifiedValues values)
	{
		return new TransactionApprovalMessageAttributes((Map<String, String>) values.get(ATTRIBUTES_KEY));
	}
}

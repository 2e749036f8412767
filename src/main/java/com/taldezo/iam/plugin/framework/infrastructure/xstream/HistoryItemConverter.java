/*
 * Converts a ConfigHistoryMetaDataItem to one element whose author, comment and datetime
 * attributes hold the item's fields, and converts that element back. Writing opens and closes its
 * own element and leaves out attributes whose values are absent. Reading takes each attribute as
 * it is, so a missing author or comment reaches the item as null. Dates go through one shared
 * formatter in both directions.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Converter for xStream that allows to map an history entry to xml and vice-versa.
 */
class HistoryItemConverter implements Converter {
	/**
	 * Element name written and expected for one history entry; MedusaConfigXStream also registers
	 * it as an alias.
	 */
	static final String TAG_HISTORY_ITEM = "configHistoryMetaDataItem";
	private  static final String PROP_AUTHOR = "author";
	private  static final String PROP_COMMENT = "comment";
	private  static final String PROP_DATETIME = "datetime";
	/**
	 * The pattern stops at seconds, so milliseconds are lost on a write and read round trip.
	 * FastDateFormat is thread-safe, which lets one static instance serve every call, and it uses
	 * the JVM's default time zone.
	 */
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 *
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return ConfigHistoryMetaDataItem.class.equals( type );
	}


	/**
	 *
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
	 *      com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 *      com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		ConfigHistoryMetaDataItem item = (ConfigHistoryMetaDataItem) source;
		writer.startNode(TAG_HISTORY_ITEM);
		XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_AUTHOR, item.getAuthor());
		XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_COMMENT, item.getDescription());
		writeDateAttributeIfValueIsPresent(writer, PROP_DATETIME, item.getDate());
		writer.endNode();
	}

    /**
     * An empty Optional writes no attribute, and parseDate later reads that back as a null date.
     */
    private void writeDateAttributeIfValueIsPresent(HierarchicalStreamWriter writer, final String key, Optional<Date> date) {
        if (date.isPresent()) {
            final String dateString = DATE_FORMAT.format(date.get());
            writer.addAttribute(key, dateString);
        }
    }

	/**
	 *
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
	 *      com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	@Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		XStreamHelper.ensureInNode(TAG_HISTORY_ITEM, reader);

		ConfigHistoryMetaDataItem item = new ConfigHistoryMetaDataItem();
		item.setAuthor(reader.getAttribute(PROP_AUTHOR));
		item.setDescription(reader.getAttribute(PROP_COMMENT));
		item.setDate(parseDate(reader.getAttribute(PROP_DATETIME)));
		return item;
	}


	/**
	 * A null string means the attribute was absent and gives a null date rather than an error.
	 * Text that does not match the pattern ends the whole conversion with a ConversionException
	 * wrapping the ParseException.
	 */
	private Date parseDate(String dateAsString) {
		if (dateAsString == null)
			return null;
		try {
			return DATE_FORMAT.parse(dateAsString);
		} catch (ParseException e) {
			throw new ConversionException("The string " + dateAsString + " is not in the expected format", e);
		}
	}
}

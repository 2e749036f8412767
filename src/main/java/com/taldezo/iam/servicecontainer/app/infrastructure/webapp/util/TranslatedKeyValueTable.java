package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util;

import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.Table;

/**
 * <p>
 * A table that consists of two columns with the headers key and value. The key values are translated in order to work
 * in different languages.
 * </p>
 * 
 * @param <K> The type of the key.
 * @param <V> The type of the value.
 */
@SuppressWarnings("deprecation")
public class TranslatedKeyValueTable<K, V> extends Table {

	private final Updater updater = new Updater(this);

	/**
	 * Update a value field in the table.
	 * @param itemId the item Id of the value field to be updated
	 * @param newValue the new value
	 */
	public void update(final String itemId, final String newValue) {
		updater.update(itemId, newValue);
	}

	/**
	 * The untranslated key becomes the item id, so update() must pass the same key; only the
	 * displayed first column is translated. A null key or value throws.
	 */
	public void addKeyValuePair(final K key, final V value) {
		String translatedKey = ServiceContainerVaadinTranslator.translate(key.toString());
		super.addItem(new Object[] { translatedKey, value.toString() }, key);
	}

	private static class Updater {
		private final Table table;

		public Updater(final TranslatedKeyValueTable<?, ?> table) {
			this.table = table;
		}

		/**
		 * Writes only on change, so unchanged rows cause no client update. The item must already
		 * exist, otherwise this throws.
		 */
		public void update(final String itemId, final String newValue) {
			final Property<String> property = getPropertyForItemId(itemId);
			if (!property.getValue().equals(newValue)) {
				property.setValue(newValue);
			}
		}

		private Property<String> getPropertyForItemId(final String itemId) {
			//noinspection unchecked
			return table.getItem(itemId).getItemProperty("value");
		}
	}

	public static <K, V> TranslatedKeyValueTable<K, V> buildTable() {
		TranslatedKeyValueTable<K, V> table = new TranslatedKeyValueTable<>();
		table.setColumnHeaderMode(ColumnHeaderMode.HIDDEN);
		table.setSizeUndefined();
		table.setColumnCollapsingAllowed(true);
		// Page length 0 shows all rows without a scrollbar.
		table.setPageLength(0);
		table.setImmediate(true);
		// Updater looks up the "value" property by this exact id.
		table.addContainerProperty("key", String.class, "undefined");
		table.addContainerProperty("value", String.class, "undefined");
		return table;
	}

}

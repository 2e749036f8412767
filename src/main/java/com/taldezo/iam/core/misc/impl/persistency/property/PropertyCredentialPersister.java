/*
 * Stores one kind of credential per user in a properties file, reading and writing keys of the
 * form "selector.key" inside each user's entry through the element access of
 * PropertyPersisterBase. Loading builds a CredentialBeanImpl from the current and next credential
 * data, the ordering fields, the active flag, the context data columns and other credentials'
 * delivery dates. Saving writes the same keys back to an existing entry and then commits it with
 * updateDataElement. preprocessConfiguration must run first, because it hands the configured file
 * to the base class before any lookup.
 */
package com.taldezo.iam.core.misc.impl.persistency.property;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.configuration2.ex.ConfigurationException;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "<p>A credential persister plugin that uses a properties file as storage. " +
		"The plugin is intended for demo and testing.</p>\n" +
		"<p>It is fully functional and can be accessed concurrently, but it is not optimized for performance, " +
		"and it does\n" +
		"not scale to a large number of entries. It keeps everything in memory and reads and writes the whole data file." +
		"</p>\n" +
		"<p>The following keys are used:</p>\n" +
		"<ul>\n" +
		"<li>cred-active</li>\n" +
		"<li>cred-ordered</li>\n" +
		"<li>cred-ordered-user</li>\n" +
		"<li>cred-ordered-date</li>\n" +
		"<li>cred-binary-data</li>\n" +
		"<li>cred-string-data</li>\n" +
		"<li>cred-delivery-date</li>\n" +
		"<li>cred-generation-date</li>\n" +
		"<li>cred-serial</li>\n" +
		"<li>cred-next-binary-data</li>\n" +
		"<li>cred-next-string-data</li>\n" +
		"<li>cred-next-delivery-date</li>\n" +
		"<li>cred-next-generation-date</li>\n" +
		"<li>cred-next-serial</li>\n" +
		"</ul>\n" +
		"<p>The properties are stored in the following format: <code>userid.selector.key = value</code></p>")
public final class PropertyCredentialPersister extends PropertyPersisterBase
		implements CredentialPersister, CredentialIterator {

	/**
	 * Key suffixes that are always prefixed with the selector and a dot; the "next" keys mirror
	 * the current ones so both credential slots can be read and written by the same code.
	 */
	public static final String KEY_ACTIVE = "cred-active";
	public static final String KEY_ORDERED = "cred-ordered";
	public static final String KEY_ORDERED_USER = "cred-ordered-user";
	public static final String KEY_ORDERED_DATE = "cred-ordered-date";
	public static final String KEY_BINARY_CRED_DATA = "cred-binary-data";
	public static final String KEY_STRING_CRED_DATA = "cred-string-data";
	public static final String KEY_DELI_DATE = "cred-delivery-date";
	public static final String KEY_GEN_DATE = "cred-generation-date";
	public static final String KEY_SERIAL = "cred-serial";
	public static final String KEY_NEXT_BINARY_CRED_DATA = "cred-next-binary-data";
	public static final String KEY_NEXT_STRING_CRED_DATA = "cred-next-string-data";
	public static final String KEY_NEXT_DELI_DATE = "cred-next-delivery-date";
	public static final String KEY_NEXT_GEN_DATE = "cred-next-generation-date";
	public static final String KEY_NEXT_SERIAL = "cred-next-serial";

	@FileProperty(description = """
			<p>Path to the properties file used to store the credential data.</p>
			<p>This is either an absolute path, or a path relative to the config directory.
			If the file does not exist, it is created by the plugin.</p>""",
			optional = true, defaultValue = "users.properties", exampleValues = {"users.properties", "credentialdb.txt"},
			assureExistence = false, isFile = true)
	private File file;

	/**
	 * Decides whether the binary or the string data key is read and written; the other data key is
	 * ignored entirely.
	 */
	@BooleanProperty(description = "Set this property to true if the credential is stored as binary format instead of text.",
			optional = true, defaultValue = "false")
	private boolean isBinaryCredential;

	/**
	 * On load a null list is treated as empty, and on save it is passed unchanged to
	 * updateContextDataStringColumns; these keys are used without the selector prefix.
	 */
	@StringListProperty(description = "A list of property keys used for the context data container. " +
			"All context data columns are treated as strings.",
			optional = true, exampleElements = { "givenname", "surname", "addLine1", "addrLine2", "addrLine3" })
	private List<String> contextDataKeys;

	/**
	 * Handed as one raw string to addOtherCredentialDeliveryDates, which does the splitting; these
	 * keys also carry no selector.
	 */
	@StringProperty(description = """
			<p>Comma-separated list of secondary keys pointing to other credential's delivery dates.</p>
			<p>Note that if you intend to reference properties from other persisters, you need to store them in the same file.</p>""",
			optional = true,
			exampleValues = { "othercred.cred-delivery-date", "password-delivery-date" })
	private String otherCredentialsDeliveryDates;

	/**
	 * Namespaces this credential's keys, e.g. selector "otp" turns KEY_SERIAL into
	 * "otp.cred-serial" within the user's entry.
	 */
	@StringProperty(description = """
			<p>A selector string used in the key to store the values of this credential.
			This is needed to allow storing different credentials in the same file (e.g. the file with all user data).</p>
			<p>This selector is <i>not</i> used for context data and other credential delivery dates.</p>""",
			optional = false, exampleValues = { "otp", "mtan" })
	private String selector;


	/**
	 * Runs after configuration activation, so the file property is already set when the base class
	 * is initialized.
	 */
	@AfterConfigActivation
	void preprocessConfiguration() throws InitializeException {
		super.initialize(file);
	}

	@Override
	public CredentialBean getPersistentCredentialByUsername(final String name)
			throws NotUniqueException, NotFoundException, PersisterException {
		// A null element means the file has no entry for this name, which is reported as not found
		// rather than returning an empty bean.
		PropertyDataElement dataElement = super.getElement(name);
		if (dataElement == null) {
			throw new NotFoundException("Credential referenced by name/id \"" + name + "\" and selector \"" +
					this.selector + "\" not found.");
		}

		try {
			final String sel = this.selector + ".";
			CredentialBeanImpl credentialBean;
			if (isBinaryCredential) {
				credentialBean = new CredentialBeanImpl(dataElement.getBinaryDataElement(
						sel + KEY_BINARY_CRED_DATA, null));
			} else {
				credentialBean = new CredentialBeanImpl(dataElement.getStringDataElement(
						sel + KEY_STRING_CRED_DATA, null));
			}

			// The current slot always receives the dates and serial, each possibly null when its
			// key is absent.
			CredentialData current = credentialBean.getInitializedCurrent();
			current.setDeliveryDate(dataElement.getDateDataElement(sel + KEY_DELI_DATE, null));
			current.setGenerationDate(dataElement.getDateDataElement(sel + KEY_GEN_DATE, null));
			current.setSerialNumber(dataElement.getStringDataElement(sel + KEY_SERIAL, null));

			// The next slot is built in a separate object and attached only at the end, so absent
			// next keys do not create a next credential on the bean.
			CredentialData next = new CredentialData();
			if (isBinaryCredential) {
				byte[] data = dataElement.getBinaryDataElement(sel + KEY_NEXT_BINARY_CRED_DATA, null);
				if (data != null) {
					next.setData(data);
				}
			} else {
				String data = dataElement.getStringDataElement(sel + KEY_NEXT_STRING_CRED_DATA, null);
				if (data != null) {
					next.setData(data);
				}
			}
			Date delivery = dataElement.getDateDataElement(sel + KEY_NEXT_DELI_DATE, null);
			Date generation = dataElement.getDateDataElement(sel + KEY_NEXT_GEN_DATE, null);
			String sn = dataElement.getStringDataElement(sel + KEY_NEXT_SERIAL, null);
			// The next metadata is copied only if at least one of the three values exists, and
			// then all three are set together, leaving the missing ones null.
			if (delivery != null || generation != null || sn != null) {
				next.setDeliveryDate(delivery);
				next.setGenerationDate(generation);
				next.setSerialNumber(sn);
			}
			// Only a next slot that isDummy does not report as a dummy is attached; otherwise the
			// bean's next is not set by this method.
			if (!next.isDummy()) {
				credentialBean.setNext(next);
			}

			// Context values missing from the entry are skipped, so the bean holds context data
			// only for keys actually present.
			for (String key : contextDataKeys == null ? List.<String>of() : contextDataKeys) {
				String value = dataElement.getStringDataElement(key, null);
				if (value != null) {
					credentialBean.setValueToContextData(key, value);
				}
			}

			// Absent keys fall back to defaults: a credential counts as not ordered but active.
			credentialBean.setOrderCredentialFlag(dataElement.getBooleanDataElement(sel + KEY_ORDERED,
					false));
			credentialBean.setCredentialOrderUser(dataElement.getStringDataElement(sel + KEY_ORDERED_USER, null));
			credentialBean.setCredentialOrderDate(dataElement.getDateDataElement(sel + KEY_ORDERED_DATE, null));
			credentialBean.setActive(dataElement.getBooleanDataElement(sel + KEY_ACTIVE, true));

			// The bean's setter is passed as a callback, so the base class decides which delivery
			// dates are found and how they are set.
			super.addOtherCredentialDeliveryDates(dataElement, this.otherCredentialsDeliveryDates,
					credentialBean::setOtherCredentialsDeliveryDates);

			return credentialBean;
		} catch (ParseException e) {
			// Date and binary values are parsed from text, and a malformed value fails the whole
			// load with a PersisterException.
			throw new PersisterException("Error parsing data element from properties file.", e);
		}
	}

	@Override
	public void makeCredentialPersistent(final String username, final CredentialBean credential) throws NotFoundException,
			NotUniqueException, PersisterException {
		// Updating never creates an entry; a user missing from the file makes the save fail with
		// NotFoundException.
		PropertyDataElement dataElement = super.getElement(username);
		if (dataElement == null) {
			throw new NotFoundException("Credential referenced by name/id \"" + username + "\" and selector \"" +
					this.selector + "\" not found for updating.");
		}

		final String sel = this.selector + ".";
		// The current slot is written first, then the next slot; a null next leaves the stored
		// next keys as they are.
		updateCredentialDataOfEntry(dataElement, sel, credential.getCurrent(), KEY_BINARY_CRED_DATA,
				KEY_STRING_CRED_DATA, KEY_DELI_DATE, KEY_GEN_DATE, KEY_SERIAL);
		updateCredentialDataOfEntry(dataElement, sel, credential.getNext(), KEY_NEXT_BINARY_CRED_DATA,
				KEY_NEXT_STRING_CRED_DATA, KEY_NEXT_DELI_DATE, KEY_NEXT_GEN_DATE, KEY_NEXT_SERIAL);

		// The flags, ordering user and ordering date are written through the same update method
		// used for the credential data.
		dataElement.updateStringDataElement(sel + KEY_ACTIVE, credential.isActive());
		dataElement.updateStringDataElement(sel + KEY_ORDERED, credential.getOrderCredentialFlag());
		dataElement.updateStringDataElement(sel + KEY_ORDERED_USER, credential.getCredentialOrderUser());
		dataElement.updateStringDataElement(sel + KEY_ORDERED_DATE, credential.getCredentialOrderDate());

		// The bean's getter is passed so each configured context key is looked up and written by
		// the base class.
		updateContextDataStringColumns(dataElement, contextDataKeys, credential::getValueFromContextData);

		try {
			// Changes are only staged on the element until this call; a ConfigurationException
			// here is wrapped with the id and selector for context.
			dataElement.updateDataElement(false);
		} catch (ConfigurationException e) {
			throw new PersisterException("Error updating data element for name/id \"" + dataElement.getId() +
					"\" and selector \"" + this.selector + "\"", e);
		}
	}

	/**
	 * Writes one credential slot under the given key names, so current and next share this code; a
	 * null slot writes nothing.
	 */
	private void updateCredentialDataOfEntry(final PropertyDataElement dataElement, final String prefix,
			final CredentialData toUpdate, final String keyBinaryCredData, final String keyStringCredData,
			final String keyDeliDate, final String keyGenDate, final String keySerial) {
		if (toUpdate != null) {
			if (isBinaryCredential) {
				dataElement.updateStringDataElement(prefix + keyBinaryCredData, toUpdate.getBinaryData());
			} else {
				dataElement.updateStringDataElement(prefix + keyStringCredData, toUpdate.getStringData());
			}
			dataElement.updateStringDataElement(prefix + keyDeliDate, toUpdate.getDeliveryDate());
			dataElement.updateStringDataElement(prefix + keyGenDate, toUpdate.getGenerationDate());
			dataElement.updateStringDataElement(prefix + keySerial, toUpdate.getSerialNumber());
		}
	}

	/**
	 * Returns the IDs of all entries in the properties file.
	 *
	 * @return the list of user IDs
	 * @throws PersisterException if an error occurs while reading from the data storage
	 */
	@Override
	public List<String> getAllUserIds() throws PersisterException {
		// Maps every element from the base class to its id, in the order the base class returns
		// them; toList yields an unmodifiable list.
		return super.getAllElements().stream().map(PropertyDataElement::getId).toList();
	}
}

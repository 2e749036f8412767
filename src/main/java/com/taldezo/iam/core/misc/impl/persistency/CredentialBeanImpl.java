/*
 * Holds one credential as two CredentialData slots, current and next, plus bean-wide state: an
 * active flag, an order flag with its user and date, extra delivery dates and a free-form context
 * map. The encoding is fixed by the constructor and guards the deprecated string and binary
 * accessors, which read current or create it on demand. Deprecated date getters report the later
 * value across both slots, while serial number and data reads use only current. migrateToNext
 * promotes next to current, and cloneCredentialBean copies every field into a new instance.
 */
package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.core.misc.persistency.CredentialBean;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.time.FastDateFormat;

/** @see CredentialBean */
public class CredentialBeanImpl implements CredentialBean {

	private static final Date[] EMPTY_DATE_ARRAY = new Date[0];
	/**
	 * Never null: setContextDataContainer swaps null for a fresh empty map, so lookups and
	 * toString can iterate without checks.
	 */
	private Map<String, Object> contextDataContainer = new HashMap<>();
	/**
	 * Bean-level switch that starts true; isReallyActive also needs a slot whose validity range
	 * covers the present moment.
	 */
	private boolean isActive = true;
	/**
	 * Together with orderUser and orderDate, written as a unit by orderNewCredential and
	 * resetCredentialOrder.
	 */
	private boolean orderFlag;
	private String orderUser;
	private Date orderDate;
	/**
	 * Never null: the setter turns null into an empty list.
	 */
	private List<Date> otherCredentialsDeliveryDate = new ArrayList<>();

	/**
	 * Fixed at construction and decides which deprecated typed accessors succeed; it is not read
	 * from the CredentialData slots.
	 */
	private final CredentialBean.CredentialDataEncoding encoding;

	@Override
	public CredentialData getCurrent() {
		return current;
	}

	@Override
	public CredentialData getNext() {
		return next;
	}

	/**
	 * Wrapping lets the date, serial and activity getters map over an absent slot and fall back to
	 * null or false without explicit checks.
	 */
	public Optional<CredentialData> optionalCurrent() {
		return Optional.ofNullable(current);
	}

	public Optional<CredentialData> optionalNext() {
		return Optional.ofNullable(next);
	}

	@Override
	public void setCurrent(CredentialData current) {
		this.current = current;
	}

	@Override
	public void setNext(CredentialData next) {
		this.next = next;
	}

	/**
	 * Both slots start null unless a data constructor fills current; getInitializedCurrent creates
	 * current on demand, while next is only set through setNext.
	 */
	private CredentialData current;
	private CredentialData next;

	/**
	 * @param isCredentalDataTypeString whether it should store a string or binary credential data
	 */
	@Deprecated
	public CredentialBeanImpl(boolean isCredentalDataTypeString) {
		// true maps to STRING, false to BINARY.
		encoding = isCredentalDataTypeString ? CredentialBean.CredentialDataEncoding.STRING : CredentialBean.CredentialDataEncoding.BINARY;
	}

	public CredentialBeanImpl(CredentialBean.CredentialDataEncoding encoding) {
		// Fails fast with NullPointerException, so encoding is never null afterwards.
		Objects.requireNonNull(encoding);
		this.encoding = encoding;
	}

	/**
	 * Constructor for string credentials data
	 * @param credentialData the string to store.
	 */
	public CredentialBeanImpl(String credentialData) {
		encoding = CredentialBean.CredentialDataEncoding.STRING;
		// CredentialData.setData(String) also marks the slot as STRING and as no longer a dummy.
		current = new CredentialData();
		current.setData(credentialData);
	}

	/**
	 * Constructor for binary credentials data
	 * @param credentialData the byte[] to store.
	 */
	public CredentialBeanImpl(byte[] credentialData) {
		encoding = CredentialBean.CredentialDataEncoding.BINARY;
		// CredentialData.setData(byte[]) stores a copy of the array, so later changes to the
		// caller's array do not reach the bean.
		current = new CredentialData();
		current.setData(credentialData);
	}

	/**
	 * @return the binary data in the credential bean and <code>null</code> if no binary data is available.
	 * @throws IllegalStateException if <code>this.isCredentialDataStringType()</code> returns <code>true</code>
	 * @see #isCredentialDataStringType()
	 */
	@Override
	@Deprecated
	@Nullable
	@SuppressFBWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
	public byte[] getBinaryCredentialData() throws IllegalStateException {
		// Checked before the slot, so a wrong encoding throws even when no data exists.
		if (encoding != CredentialBean.CredentialDataEncoding.BINARY) {
			throw new IllegalStateException("credential data type is string and not binary");
		}
		// A bean built without data has no current slot; this yields null rather than creating
		// one.
		if (current == null) {
			return null;
		}
		return (byte[]) current.getData();
	}

	/**
	 * Null-tolerant maximum: one null argument yields the other, two nulls yield null.
	 */
	private static Date getLatestDate(Date date1, Date date2) {
		if (date1 == null) {
			return date2;
		}
		if (date2 == null) {
			return date1;
		}

		// date1 is not null and date2 is not null
		if (date1.after(date2)) {
			return date1;
		}

		// Equal instants also end here, since after is false for them; both objects then denote
		// the same time.
		return date2;
	}


	@Override
	@Deprecated
	public Date getDeliveryDate() {
		// Example: current delivered at T1 and next at a later T2 returns T2; with no next slot it
		// returns T1.
		Date currentDate = optionalCurrent().map(CredentialData::getDeliveryDate).orElse(null);
		Date nextDate = optionalNext().map(CredentialData::getDeliveryDate).orElse(null);
		return getLatestDate(currentDate, nextDate);
	}

	@Override
	@Deprecated
	public Date getGenerationDate() {
		Date currentDate = optionalCurrent().map(CredentialData::getGenerationDate).orElse(null);
		Date nextDate = optionalNext().map(CredentialData::getGenerationDate ).orElse(null);
		return getLatestDate(currentDate, nextDate);
	}

	@Override
	public Date[] getOtherCredentialsDeliveryDates() {
		// For a non-empty list toArray allocates a new Date[] of the list's size, while an empty
		// list returns the shared zero-length constant; the Date objects themselves are shared.
		return otherCredentialsDeliveryDate.toArray(EMPTY_DATE_ARRAY);
	}

	@Override
	public void setOtherCredentialsDeliveryDates(Date[] dates) {
		if (dates == null) {
			otherCredentialsDeliveryDate = new ArrayList<>();
		} else {
			// Arrays.asList wraps the given array without copying, giving a fixed-size list whose
			// entries change if the caller writes to that array later.
			otherCredentialsDeliveryDate = Arrays.asList(dates);
		}
	}
	
	@Override
	@Deprecated
	public String getSerialNumber() {
		// Reads only the current slot; a serial number set on next is not reported.
		return optionalCurrent().map(CredentialData::getSerialNumber).orElse(null);
	}

	/**
	 * @return the string data in the cred. bean and <code>null</code> if no string data is available.
	 * @throws IllegalStateException if <code>this.isCredentialDataStringType()</code> returns <code>false</code>
	 * @see #isCredentialDataStringType()
	 */
	@Override
	@Deprecated
	public String getStringCredentialData() throws IllegalStateException {
		if (encoding != CredentialBean.CredentialDataEncoding.STRING) {
			throw new IllegalStateException("credential data type is binary and not string");
		}
		// A missing slot and a slot without data both give null.
		if (current != null && current.getData() != null) {
			return (String) current.getData();
		}
		return null;
	}

	/**
	 * @return the value stored in context data under the given key
	 */
	@Override
	public Object getValueFromContextData(String key) {
		return contextDataContainer.get(key);
	}

	@Override
	public boolean isReallyActive() {
		// A missing slot counts as inactive; CredentialData.isActive checks its validity range
		// against the present moment, so the result can change over time.
		boolean currentIsActive = optionalCurrent().map(CredentialData::isActive).orElse(false);
		boolean nextIsActive = optionalNext().map(CredentialData::isActive).orElse(false);
		
		// Example: bean flag true, current range already ended, next range open gives true; with
		// the bean flag false it is false whatever the slots hold.
		return isActive && (currentIsActive || nextIsActive);
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	@Deprecated
	public boolean isCredentialDataStringType() {
		return encoding == CredentialBean.CredentialDataEncoding.STRING;
	}

	@Override
	public void setActive(boolean active) {
		isActive = active;
	}

	@Override
	public boolean deactivate() {
		// Returns the previous flag so callers can tell whether this call changed the state.
		boolean before = isActive;
		isActive = false;
		return before;
	}

	/**
	 * Sets the binary credential data for this credential bean.
	 * @param data byte[] with binary data to set
	 * @throws IllegalStateException if the credential bean is of <code>CredentialDataType.STRING</code>
	 * @see CredentialBean#isCredentialDataStringType()
	 * @see CredentialBeanImpl#CredentialBeanImpl(boolean)
	 */
	@Override
	@Deprecated
	public void setBinaryCredentialData(byte[] data) throws IllegalStateException {
		if (encoding == CredentialBean.CredentialDataEncoding.BINARY) {
			// Creates an empty current slot first if there is none, so setting data on a fresh
			// bean does not fail.
			getInitializedCurrent().setData(data);
		} else {
			throw new IllegalStateException("credential data type is string and not binary");
		}
	}

	@Override
	public CredentialData getInitializedCurrent() {
		// A newly created slot counts as a dummy until one of its setters runs.
		if (current == null) {
			current = new CredentialData();
		}
		return current;
	}

	/**
	 * Replaces the existing context data container with the specified container.
	 *
	 * <p>The {@code contextDataContainer} will NOT be copied. Therefore any changes in the given
	 * {@code container} will directly reflect in the {@code CredentialBean}.</p>
	 *
	 * @param container The new container as a map. CAN be null
	 * @see #getContextDataContainer()
	 */
	@Override
	public void setContextDataContainer(Map<String, Object> container) {
		if (container == null) {
			contextDataContainer = new HashMap<>();
		} else {
			// The given map is kept as is, so changes by the caller or the bean are seen by both.
			contextDataContainer = container;
		}
	}

	@Override
	@Deprecated
	public void setDeliveryDate(Date date) {
		// Dates set here land only on current, yet getDeliveryDate also looks at next.
		getInitializedCurrent().setDeliveryDate(date);
	}


	@Override
	@Deprecated
	public void setGenerationDate(Date date) {
		getInitializedCurrent().setGenerationDate(date);
	}


	@Override
	@Deprecated
	@SuppressFBWarnings("NM_CONFUSING")
	public void setSerialnumber(String serialNumberArg) {
		getInitializedCurrent().setSerialNumber(serialNumberArg);
	}


	@Override
	@Deprecated
	public void setStringCredentialData(String data) throws IllegalStateException {
		if (encoding == CredentialBean.CredentialDataEncoding.STRING) {
			getInitializedCurrent().setData(data);
		} else {
			throw new IllegalStateException("credential data type is binary and not string");
		}
	}

	@Override
	public Map<String, Object> getContextDataContainer() {
		return contextDataContainer;
	}

	@Override
	public void setValueToContextData(String name, Object value) {
		contextDataContainer.put(name, value);
	}

	@Override
	public boolean getOrderCredentialFlag() {
		return orderFlag;
	}

	@Override
	public void setOrderCredentialFlag(boolean value) {
		orderFlag = value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CredentialBean: ");
		// Binary data prints only its length and string data is masked, so the credential value
		// never appears in the text.
		if (current != null && current.getData() != null && current.getData() instanceof byte[]) {
			sb.append("[binaryCredentialData: [binary-data; length = ").append(((byte[]) current.getData()).length).append("]] ");
		} else if (current != null && current.getData() != null && current.getData() instanceof String) {
			sb.append("[stringCredentialData: [*********]] ");
		} else {
			sb.append(" [null] ");
		}
		sb.append("[isActive? ").append(isActive()).append("] ");
		if (current != null && current.getSerialNumber() != null) {
			sb.append("[serialNumber = \"").append(current.getSerialNumber()).append("\"] ");
		}
		if (current != null && current.getGenerationDate() != null) {
			sb.append("[generationDate = ").append(formatDate(current.getGenerationDate())).append("] ");
		}
		if (current != null && current.getDeliveryDate() != null) {
			sb.append("[deliveryDate = ").append(formatDate(current.getDeliveryDate())).append("] ");
		}
		// Entries are comma-separated; a null entry prints as [null] through formatDate.
		if (!otherCredentialsDeliveryDate.isEmpty()) {
			int otherDatesSize = otherCredentialsDeliveryDate.size();
			sb.append("[otherCredentialsDeliveryDates = ");
			for (int i = 0; i < otherDatesSize; i++) {
				sb.append(formatDate(otherCredentialsDeliveryDate.get(i)));
				if (i + 1 < otherDatesSize) {
					sb.append(',');
				}
			}
			sb.append("] ");
		}
		sb.append("[orderedFlag = ").append(orderFlag).append("] ");
		sb.append("[ContextDataContainer: ");
		// Uses the iterator so the separator is appended only when another entry follows.
		Iterator<Map.Entry<String, Object>> iter = contextDataContainer.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> e = iter.next();
			sb.append(e.getKey() == null ? "[null]" : e.getKey()).append(" = ").append(e.getValue() == null ? "[null]" : e.getValue());
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("] ");

		return sb.toString();
	}

	private static String formatDate(Date date) {
		// FastDateFormat.getInstance uses the default locale's pattern, so the output depends on
		// the JVM locale.
		return date == null ? "[null]" : FastDateFormat.getInstance().format(date);
	}

	@Override
	public CredentialBean.CredentialDataEncoding getDataEncoding() {
		return encoding;
	}

	@Override
	public boolean hasCurrent() {
		return current != null;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public void migrateToNext() {
		// If next is null, current becomes null too and the bean has no data slot left.
		current = next;
		next = null;
	}

	@Override
	public boolean hasCurrentData() {
		return current != null && current.getData() != null;
	}

	@Override
	public boolean hasNextData() {
		return next != null && next.getData() != null;
	}

	@Override
	public boolean hasData() {
		return hasCurrentData() || hasNextData();
	}

	@Override
	public boolean equals(Object other) {
		// null fails instanceof and gives false; an instance of a subclass can still be equal.
		if (!(other instanceof CredentialBeanImpl)) {
			return false;
		}
		CredentialBeanImpl o = (CredentialBeanImpl) other;
		EqualsBuilder eb = new EqualsBuilder();

		// Order user and order date are not compared, so beans differing only there are equal.
		eb.append(isActive(), o.isActive());
		eb.append(this.getDataEncoding(), o.getDataEncoding());
		eb.append(this.getOrderCredentialFlag(), o.getOrderCredentialFlag());
		eb.append(this.getContextDataContainer(), o.getContextDataContainer());
		eb.append(this.otherCredentialsDeliveryDate, o.otherCredentialsDeliveryDate);
		eb.append(this.getNext(), o.getNext());
		eb.append(this.getCurrent(), o.getCurrent());

		return eb.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields compared in equals, so equal beans get equal hashes.
		return Objects.hash(current, next, contextDataContainer, otherCredentialsDeliveryDate);
	}

	@Override
	public CredentialBean cloneCredentialBean() {
		CredentialBeanImpl c = new CredentialBeanImpl(this.getDataEncoding());
		// CredentialData.cloneCredentialData gives a new slot that shares the data object and the
		// Date objects with the original.
		c.current = current == null ? null : current.cloneCredentialData();
		c.next = next == null ? null : next.cloneCredentialData();
		// New map, but keys and values are the same objects as in this bean.
		c.contextDataContainer = new HashMap<>(this.contextDataContainer);
		c.isActive = this.isActive;
		c.orderFlag = this.orderFlag;
		c.orderUser = this.orderUser;
		c.orderDate = this.orderDate;
		// A resizable ArrayList, even when this bean's list came from Arrays.asList.
		c.otherCredentialsDeliveryDate = new ArrayList<>(this.otherCredentialsDeliveryDate);

		return c;
	}

	@Override
	public String getCredentialOrderUser() {
		return orderUser;
	}

	@Override
	public void setCredentialOrderUser(String orderedBy) {
		orderUser = orderedBy;
	}

	@Override
	public Date getCredentialOrderDate() {
		return orderDate;
	}

	@Override
	public void setCredentialOrderDate(Date orderedDate) {
		orderDate = orderedDate;
	}

	@Override
	public void orderNewCredential(String orderedBy) {
		orderFlag = true;
		orderUser = orderedBy;
		// Stamped with the time of the call.
		orderDate = new Date();
	}

	@Override
	public void resetCredentialOrder() {
		orderFlag = false;
		orderUser = null;
		orderDate = null;
	}

	@Override
	public boolean isAssigned() {
		// Data in either current or next, or a serial number on current, counts as assigned.
		return hasData() || (current != null && current.getSerialNumber() != null);
	}

	@Override
	public boolean isAvailableForAdministration() {
		// Example: a bean with only an order placed, or only a generation date on current, counts
		// as available even though isAssigned is false.
		return isAssigned() || getOrderCredentialFlag()
				|| (current != null && current.getDeliveryDate() != null) || (current != null && current.getGenerationDate() != null);
	}
}

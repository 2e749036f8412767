package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.util.DateRange;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Container for various properties of credential data, which can be binary or string type.
 * Most properties are optional.
 *
 * @see CredentialBean
 */
@lombok.EqualsAndHashCode
public class CredentialData {

	private Date deliveryDate;
	private Date generationDate;
	private String serialNumber;
	@lombok.EqualsAndHashCode.Exclude
	private Object data;
	private CredentialBean.CredentialDataEncoding encoding;
	@lombok.Getter
	private DateRange validityRange = DateRange.openRange();

	/** set on every modification, to be able to detect dummy instances that were never modified */
	@lombok.EqualsAndHashCode.Exclude
	private boolean everAccessed;

	/** @return either {@link String} or {@link byte[]} depending on the encoding */
	public Object getData() {
		return data;
	}

	/** @return the data in a form whose equals and hashCode compare content, also for byte[] */
	@lombok.EqualsAndHashCode.Include
	private Object dataForEquality() {
		return data instanceof byte[] ? ByteBuffer.wrap((byte[]) data) : data;
	}

	/**
	 * @return the stored credential data, which must be a String
	 * @throws IllegalStateException if the data is not a String
	 */
	public String getStringData() throws IllegalStateException {
		// Null data passes whatever the encoding. Non-null data only exists after a setData call,
		// and that call also set a matching encoding, so the cast holds.
		if (encoding != CredentialBean.CredentialDataEncoding.STRING && getData() != null) {
			throw new IllegalStateException("credential data type is not string.");
		}
		return (String) getData();
	}

	/**
	 * @return the stored credential data, which must be a byte[]
	 * @throws IllegalStateException if the data is not a byte[]
	 */
	public byte[] getBinaryData() throws IllegalStateException {
		if (encoding != CredentialBean.CredentialDataEncoding.BINARY && getData() != null) {
			throw new IllegalStateException("credential data type is not binary");
		}
		return (byte[]) getData();
	}

	public CredentialBean.CredentialDataEncoding getEncoding() {
		return encoding;
	}

	public void setData(byte[] data) {
		encoding = CredentialBean.CredentialDataEncoding.BINARY;
		// The input array is copied, so later changes by the caller do not alter the stored data.
		this.data = data == null ? null : data.clone();
		everAccessed = true;
	}

	public void setData(String data) {
		encoding = CredentialBean.CredentialDataEncoding.STRING;
		this.data = data;
		everAccessed = true;
	}

	/** makes {@link #getData()} return <code>null</code> again */
	public void deleteData() {
		// The encoding is kept, so the typed getters still check against the last type set.
		data = null;
		everAccessed = true;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		everAccessed = true;
	}

	public Date getGenerationDate() {
		return generationDate;
	}

	public void setGenerationDate(Date generationDate) {
		this.generationDate = generationDate;
		everAccessed = true;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		everAccessed = true;
	}

	public void setValidityRange(DateRange range) {
		validityRange = range;
		everAccessed = true;
	}

	/** @see DateRange#isInInclusiveRange(Date) DateRange.isInInclusiveRange(now) */
	public boolean isActive() {
		// Evaluated against the current time on each call, so the result can change without any
		// modification.
		return validityRange.isInInclusiveRange(new Date());
	}

	/** @return whether this instance has never been modified */
	public boolean isDummy() {
		return !everAccessed;
	}

	/**
	 * @return an independent copy of this; since the entries of {@link #getData() data} are immutable, these are shared
	 */
	public CredentialData cloneCredentialData() {
		CredentialData res = new CredentialData();
		res.deliveryDate = deliveryDate;
		res.generationDate = generationDate;
		res.serialNumber = serialNumber;
		res.data = data;
		res.encoding = encoding;
		res.validityRange = validityRange;
		// Copies the dummy state as well, so a clone of an unmodified instance is still a dummy.
		res.everAccessed = everAccessed;
		return res;
	}

}

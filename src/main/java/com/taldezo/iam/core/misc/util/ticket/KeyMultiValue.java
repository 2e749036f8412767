package com.taldezo.iam.core.misc.util.ticket;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.util.IamLogUtil;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Key-multivalue container for ticket parts.
 *
 */
public class KeyMultiValue implements Serializable {

	/**
	 * Encoded form is key=value1,value2; with key and values URL-encoded and the three tokens
	 * written raw, so parsing can split on them.
	 */
	private static final String ASSIGNMENT_TOKEN = "=";

	private static final String SEPARATION_TOKEN = ",";

	private static final String TERMINATION_TOKEN = ";";

	private static final Charset DEFAULT_URL_ENCODING = StandardCharsets.UTF_8;

	private final String key;

	private final List<String> values = new ArrayList<>();

	/**
	 * The value stays -1 unless the instance came from parseFromString.
	 */
	private int consumedChars = -1;

	public static KeyMultiValue kmv(String key, String... values) {
		return new KeyMultiValue(key, values);
	}

	/**
	 * Delegates to the varargs constructor with no values, then adds the single one; a null value
	 * is rejected with IllegalArgumentException.
	 */
	public KeyMultiValue(String key, String value) {
		this(key);
		Preconditions.checkArgument(value != null, "value is null");
		addValue(value);
	}

	public KeyMultiValue(String key, String... values) {
		this(key, Arrays.asList(values));
	}

	/**
	 * Key and every element must be non-null. The values are copied into this object's own list,
	 * so later changes to the argument list do not affect it.
	 */
	public KeyMultiValue(String key, List<String> values) {
		Objects.requireNonNull(key);
		Validate.noNullElements(values);
		this.key = key;
		this.values.addAll(values);
	}

	public final void addValue(String value) {
		Preconditions.checkArgument(value != null, "value is null");
		values.add(value);
	}

	/**
	 * Returns the key of the {@link KeyMultiValue}
	 *
	 * @return String
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the number of values associated with this {@link KeyMultiValue}
	 *
	 * @return int
	 */
	public int getNumberOfValues() {
		return values.size();
	}

	/**
	 * Return the first value added to this {@link KeyMultiValue}
	 *
	 * @return String
	 */
	@Nullable
	public String getFirstValue() {
		return values.isEmpty() ? null : values.getFirst();
	}

	/**
	 * Returns the values associated with this {@link KeyMultiValue}
	 *
	 * @return String[]
	 */
	public String[] getValues() {
		// Returns a new array each call; writing to it does not change this object.
		return values.toArray(String[]::new);
	}

	/**
	 * Returns the {@link KeyMultiValue} as an URL encoded String according to the following scheme: <code>&lt;key&gt;=&lt;value1&gt;[,&lt;valueN&gt;[, ...]];</code>
	 */
	public String getEncoded(@Nullable String urlEncodingScheme) {
		// A null scheme means UTF-8. An unknown charset name makes Charset.forName throw.
		return getEncoded(urlEncodingScheme == null ? DEFAULT_URL_ENCODING : Charset.forName(urlEncodingScheme), false);
	}

	private String getEncoded(Charset urlEncodingScheme, boolean maskSensitiveValues) {
		StringBuilder res = new StringBuilder();
		res.append(UrlUtils.urlEncodeCookie(key, urlEncodingScheme));
		res.append(ASSIGNMENT_TOKEN);
		for (Iterator<String> iter = values.iterator(); iter.hasNext(); ) {
			String value = iter.next();
			if (maskSensitiveValues) {
				// Masking is applied only on the toString path, so logs are masked while
				// getEncoded output is not.
				value = IamLogUtil.maskConfidentialValue(key, value);
			}
			res.append(UrlUtils.urlEncodeCookie(value, urlEncodingScheme));
			if (iter.hasNext()) {
				res.append(SEPARATION_TOKEN);
			}
		}
		res.append(TERMINATION_TOKEN);
		return res.toString();
	}

	/**
	 * Returns the {@link KeyMultiValue} as a String for logging
	 */
	@Override
	public String toString() {
		return getEncoded(DEFAULT_URL_ENCODING, true);
	}

	/**
	 * Returns the number of consumed characters (key, assignment token, values and termination token) from a string - normally returned after
	 * successfully parsing it.
	 *
	 * @return int
	 */
	public int getNoOfConsumedChars() {
		return consumedChars;
	}

	/**
	 * Returns a hash code based on the key and the values.
	 */
	@Override
	public int hashCode() {
		// consumedChars is not part of equality; value order is.
		return Objects.hash(key, values);
	}

	/**
	 * Returns true if the specified object is equal to this one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		KeyMultiValue other = (KeyMultiValue) obj;
		return Objects.equals(key, other.key) && Objects.equals(values, other.values);
	}

	public static KeyMultiValue parseFromString(String s) throws ParseException {
		return parseFromString(new StringBuffer(s), 0, null);
	}

	public static KeyMultiValue parseFromString(String s, String urlEncodingScheme) throws ParseException {
		return parseFromString(new StringBuffer(s), 0, urlEncodingScheme);
	}

	/**
	 * Constructs a {@link KeyMultiValue} object for a given string buffer, start offset and given encoding scheme.
	 *
	 * @param s                 StringBuffer
	 * @param offset            offset
	 * @param urlEncodingScheme String
	 * @return KeyMultiValue
	 * @throws ParseException           in case of any parse error
	 * @throws IllegalArgumentException if StringBuffer == null or offset is negative
	 */
	public static KeyMultiValue parseFromString(StringBuffer s, int offset, String urlEncodingScheme) throws ParseException, IllegalArgumentException {
		if (s == null) {
			throw new IllegalArgumentException("string buffer is null");
		} else if (offset < 0) {
			throw new IllegalArgumentException("offset is negative");
		} else if (s.length() < offset) {
			throw new ParseException("end of string buffer reached", offset);
		} else {
			// The first ';' bounds the entry, so an '=' is accepted only if it comes before that
			// ';'.
			int endPos = s.indexOf(TERMINATION_TOKEN, offset);
			if (endPos < 0) {
				throw new ParseException("termination token ';' not found", offset);
			}
			final int assPos = s.indexOf(ASSIGNMENT_TOKEN, offset);
			if (assPos < 0 || assPos >= endPos) {
				throw new ParseException("assignment token '=' not found", offset);
			}
			final Charset encScheme = urlEncodingScheme == null ? DEFAULT_URL_ENCODING : Charset.forName(urlEncodingScheme);
			final String key = s.substring(offset, assPos);
			// Only the key is trimmed after decoding; values keep surrounding spaces.
			final KeyMultiValue res = new KeyMultiValue(StringUtils.trim(UrlUtils.urlDecode(key, encScheme)));
			// Counts from offset through the ';'. For example, "a=1,2;b=3;" at offset 0 gives 6,
			// the offset of the next entry.
			res.consumedChars = endPos - offset + 1;
			int commaPos;
			// "k=;" yields no values, "k=,a;" yields "" and "a", and a trailing comma as in
			// "k=a,;" adds no empty value.
			for (int pos = assPos + 1; pos < endPos; pos = commaPos + 1) {
				commaPos = s.indexOf(SEPARATION_TOKEN, pos);
				// A comma after the ';' belongs to a later entry, so the value ends at the ';'.
				if (commaPos < 0 || commaPos > endPos) {
					commaPos = endPos;
				}
				final String value = s.substring(pos, commaPos);
				res.addValue(UrlUtils.urlDecode(value, encScheme));
			}
			return res;
		}
	}

}

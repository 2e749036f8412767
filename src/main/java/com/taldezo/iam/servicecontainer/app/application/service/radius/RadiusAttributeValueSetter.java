/*
 * Converts Java values into RADIUS attribute values and turns raw attribute bytes back into
 * display text, with one constant for each kind of attribute value. Each trySetAttributeValue
 * throws if the attribute is null. It returns false for a null value or for input it cannot
 * convert, and true once it has stored a value. NAMED_VALUE also needs the stored value to encode
 * to at least one byte. Each asReadableString returns an empty string for a null array, and most
 * also do so for an empty array or one of the wrong length. The function arguments map names to
 * numbers and numbers back to names for NAMED_VALUE; the other constants ignore them.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.NameValueResolved;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.time.DateFormatUtils;

public enum RadiusAttributeValueSetter {

    STRING_UTF8 {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            // Any non-null object is stored through its toString, so an Integer 5 becomes the text
            // "5".
            attribute.value(Objects.toString(value, ""));
            return true;
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> __) {
            if (attributeValue == null) {
                return "";
            }
            // Bytes that are not valid UTF-8 come out as replacement characters rather than
            // causing an error.
            return new String(attributeValue, StandardCharsets.UTF_8);
        }
    },

    INTEGER {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            if (value instanceof Number) {
                // Fractions are dropped by longValue, so 2.9 is stored as 2.
                attribute.value(((Number) value).longValue());
                return true;
            } else {
                try {
                    // Text must be a plain integer: "42" is accepted, while "4.2" or " 42" fails
                    // to parse and gives false.
                    attribute.value(Long.parseLong(Objects.toString(value, "")));
                    return true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> __) {
            if (attributeValue == null || attributeValue.length == 0) {
                return "";
            }

            // A ByteBuffer reads big-endian by default, and getInt takes only the first four
            // bytes, so this expects at least four. The value is signed, so FF FF FF FF reads as
            // "-1".
            ByteBuffer bb = ByteBuffer.allocate(attributeValue.length).put(attributeValue).flip();
            return String.valueOf(bb.getInt());
        }
    },

    OCTETS {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            if (value instanceof byte[]) {
                // Byte arrays are stored as they are, without any check on their length.
                attribute.value(value);
                return true;
            }
            String valueString = Objects.toString(value, "");
            // Any text made only of Base64 alphabet characters is decoded, so "AQID" becomes the
            // bytes 1, 2, 3. Plain words such as "abcd" are decoded too, while text containing "!"
            // gives false.
            if (Base64.isBase64(valueString.getBytes(StandardCharsets.UTF_8))) {
                attribute.value(Base64.decodeBase64(valueString));
                return true;
            }
            return false;
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> __) {
            if (attributeValue == null || attributeValue.length == 0) {
                return "";
            }
            // Uppercase hex with a prefix, so the bytes 0A FF read "0x0AFF".
            return "0x" + BaseEncoding.base16().encode(attributeValue);
        }
    },

    NAMED_VALUE {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            String stringValue = Objects.toString(value, "");

            // If the resolver did no work, the text is stored unchanged. If it did work but found
            // no number, the value counts as not set.
            NameValueResolved resolved = asNamedValue.apply(stringValue);
            if (!resolved.didSomeWork()) {
                attribute.value(stringValue);
            } else {
                Optional<Long> namedValue = resolved.resolvedValue();
                if (namedValue.isEmpty()) {
                    return false;
                }

                attribute.value(namedValue.get());
            }

            // a value that encoded to no bytes counts as not set
            return attribute.value().bytes().length != 0;
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> asNameFromValue) {
            if (attributeValue == null || attributeValue.length == 0) {
                return "";
            }

            ByteBuffer bb = ByteBuffer.allocate(attributeValue.length).put(attributeValue).flip();
            // The first four bytes are read as a signed int and widened to long, then looked up by
            // name, so 3 shows as "<name> (3)".
            long attrNumval = bb.getInt();
            String attrNamedVal = asNameFromValue.apply(attrNumval);
            return attrNamedVal + " (" + attrNumval + ")";
        }
    },

    DATE {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            if (value instanceof Date) {
                // Dates are stored as whole seconds since the epoch, so 1500 ms becomes 1. Numbers
                // are assumed to be in seconds already.
                attribute.value(((Date) value).getTime() / 1000L);
                return true;
            }
            if (value instanceof Number) {
                attribute.value(((Number) value).longValue());
                return true;
            }
            return false;
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> __) {
            if (attributeValue == null || attributeValue.length == 0) {
                return "";
            }

            ByteBuffer bb = ByteBuffer.allocate(attributeValue.length).put(attributeValue).flip();
            // The stored seconds are turned back into milliseconds and formatted in the JVM's
            // default time zone.
            long timestamp = 1000L * bb.getInt();
            return DateFormatUtils.format(timestamp, "yyyy.MM.dd HH:mm:ss");
        }
    },

    IPV4_ADDRESS {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            if (value instanceof InetAddress) {
                byte[] addressBytes = ((InetAddress) value).getAddress();
                if (addressBytes.length == 4) {
                    attribute.value(addressBytes);
                    return true;
                }
            } else if (value instanceof byte[] bVal) {
                if (bVal.length == 4) {
                    attribute.value(bVal);
                    return true;
                }
            } else {
                String ipAddress = Objects.toString(value, "");
                try {
                    // Literal addresses are parsed directly, but a host name may be looked up
                    // through name resolution. A result that is not four bytes long, such as an
                    // IPv6 address, gives false.
                    InetAddress inetAddress = InetAddress.getByName(ipAddress);
                    byte[] addressBytes = inetAddress.getAddress();
                    if (addressBytes.length == 4) {
                        attribute.value(addressBytes);
                        return true;
                    }
                } catch (UnknownHostException e) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> __) {
            // Only exactly four bytes are accepted; with that length getByAddress does not throw,
            // and the catch is there only because the exception is checked.
            if (attributeValue == null || attributeValue.length != 4) {
                return "";
            }
            try {
                InetAddress inetAddr = InetAddress.getByAddress(attributeValue);
                return inetAddr.getHostAddress();
            } catch (UnknownHostException e) {
                return "";
            }
        }
    },

    IPV6_ADDRESS {
        @Override
        public boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue) {
            Preconditions.checkNotNull(attribute);
            if (value == null) {
                return false;
            }
            if (value instanceof InetAddress) {
                byte[] addressBytes = ((InetAddress) value).getAddress();
                if (addressBytes.length == 16) {
                    attribute.value(addressBytes);
                    return true;
                }
            } else if (value instanceof byte[] bVal) {
                if (bVal.length == 16) {
                    attribute.value(bVal);
                    return true;
                }
            } else {
                String ipAddress = Objects.toString(value, "");
                try {
                    InetAddress inetAddress = InetAddress.getByName(ipAddress);
                    byte[] addressBytes = inetAddress.getAddress();
                    if (addressBytes.length == 16) {
                        attribute.value(addressBytes);
                        return true;
                    }
                } catch (UnknownHostException e) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public String asReadableString(byte[] attributeValue, Function<Long, String> __) {
            // Only exactly 16 bytes are shown, and getHostAddress writes them in IPv6 text form.
            if (attributeValue == null || attributeValue.length != 16) {
                return "";
            }
            try {
                InetAddress inetAddr = InetAddress.getByAddress(attributeValue);
                return inetAddr.getHostAddress();
            } catch (UnknownHostException e) {
                return "";
            }
        }
    };


    /**
     * Returns whether a value was stored on the attribute; on false the attribute may hold nothing
     * new or, for NAMED_VALUE, a value that encoded to no bytes.
     */
    public abstract boolean trySetAttributeValue(IamRadiusServerAttribute attribute, Object value, Function<String, NameValueResolved> asNamedValue);

    /**
     * Never returns null for the shown constants; input that cannot be shown yields an empty
     * string.
     */
    public abstract String asReadableString(byte[] attributeValue, Function<Long, String> asNameFromValue);
}

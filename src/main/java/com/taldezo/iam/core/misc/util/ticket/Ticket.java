package com.taldezo.iam.core.misc.util.ticket;

import com.google.common.primitives.Longs;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * Internal transfer object for multi valued tickets.
 */
public class Ticket {

    /** ticket key for the unique ID, returned by {@link #getTicketId()} if present */
    public static final String TICKET_KEY_UNIQUE_ID = "uniqueId";

    /**
     * Ticket key under which the GSID is carried.
     */
    public static final String TICKET_KEY_GSID = "GSID";

    /**
     * Empty GSID to simplify subsequent processings.
     * <p>
     * Returned in case no GSID is provided by upstream.
     */
    public static final String TICKET_EMPTY_GSID = "NONE";

    private static final Duration DEFAULT_VALIDITY_PERIOD = Duration.ofHours(8);

    /** maps the ticket keys to a KeyMultiValue objects representing their values */
    private final Map<String, KeyMultiValue> keyMultiValues;

    /** The expiry date of the ticket. */
    private Instant expiryDate;

    /**
     * Construct a ticket with the given values and expiry date.
     *
     * @param keyMultiValues the values of the ticket
     * @param expiryDate the expiry date
     */
    private Ticket(Map<String, KeyMultiValue> keyMultiValues, Instant expiryDate) {
        // The map is copied so later builder calls do not change a built ticket. The KeyMultiValue
        // instances themselves are shared.
        this.keyMultiValues = new LinkedHashMap<>(keyMultiValues);
        this.expiryDate = expiryDate;
    }

    /**
     * Construct a ticket with the given expiry date.
     *
     * @param expiryDate the expiry date
     */
    public Ticket(Instant expiryDate) {
        this.expiryDate = expiryDate;
        keyMultiValues = new LinkedHashMap<>();
    }

    /**
     * Construct a ticket with expiry date now + 8 hours
     */
    public Ticket() {
        this(Instant.now().plus(DEFAULT_VALIDITY_PERIOD));
    }

    public static TicketBuilder builder() {
        return new TicketBuilder();
    }

    public static class TicketBuilder {

        /**
         * A ticket built without an expiry date expires at the epoch and so counts as already
         * expired, unlike the no-argument constructor.
         */
        private Instant expiryDate = Instant.EPOCH;

        private final Map<String, KeyMultiValue> keyMultiValues = new LinkedHashMap<>();

        TicketBuilder() {
        }

        public TicketBuilder keyMultiValue(String key, String value) {
            // Each key holds one KeyMultiValue; repeating a key replaces the earlier entry.
            keyMultiValues.put(key, new KeyMultiValue(key, value));
            return this;
        }

        public TicketBuilder keyMultiValue(String key, String... values) {
            keyMultiValues.put(key, new KeyMultiValue(key, values));
            return this;
        }

        public TicketBuilder kmv(String key, String... values) {
            keyMultiValues.put(key, KeyMultiValue.kmv(key, values));
            return this;
        }

        public TicketBuilder keyMultiValue(String key, List<String> values) {
            keyMultiValues.put(key, new KeyMultiValue(key, values));
            return this;
        }

        public TicketBuilder keyMultiValue(KeyMultiValue keyMultiValue) {
            // Copies the values so later addValue calls on the argument do not reach the ticket.
            keyMultiValues.put(keyMultiValue.getKey(), new KeyMultiValue(keyMultiValue.getKey(), keyMultiValue.getValues()));
            return this;
        }

        public TicketBuilder keyMultiValues(Map<String, KeyMultiValue> kmvs) {
            // Instances are shared, and the map keys are used as given, even if they differ from
            // each value's own key.
            keyMultiValues.putAll(kmvs);
            return this;
        }

        public TicketBuilder expiryDate(long expiryDate) {
            return expiryDate(Instant.ofEpochMilli(expiryDate));
        }

        public TicketBuilder expiryDate(Instant expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public Ticket build() {
            return new Ticket(keyMultiValues, expiryDate);
        }

        @Override
        public String toString() {
            return "Ticket.TicketBuilder(expiryDate=" + this.expiryDate + ", keyMultiValues=" + this.keyMultiValues + ")";
        }
    }

    public Set<Map.Entry<String, KeyMultiValue>> entrySet() {
        return Collections.unmodifiableSet(keyMultiValues.entrySet());
    }

    /**
     * Returns an array of all keys inside the ticket.
     *
     * @return an array of all keys inside the ticket
     */
    public String[] getKeys() {
        return keyMultiValues.keySet().toArray(String[]::new);
    }

    /**
     * Returns the {@link KeyMultiValue} associated with a given key
     *
     * @param key the key to get the {@link KeyMultiValue} for
     * @return the {@link KeyMultiValue} if the key is contained in the {@link Ticket}, null otherwise.
     */
    @Nullable
    public KeyMultiValue getValueForName(String key) {
        // A null key is rejected instead of returning null like an absent key.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        return keyMultiValues.get(key);
    }

    public Optional<String> getFirstValueForName(String key) {
        KeyMultiValue kmv = getValueForName(key);
        if (kmv == null) {
            return Optional.empty();
        }
        // A present key with zero values also gives empty.
        return Optional.ofNullable(kmv.getFirstValue());
    }

    public Optional<String> findSingleValueForName(String key) {
        KeyMultiValue kmv = getValueForName(key);
        if (kmv == null) {
            return Optional.empty();
        }
        // An absent key gives empty, but zero or several values throw.
        if (kmv.getNumberOfValues() != 1) {
            throw new IllegalArgumentException("Expected only one value but was: "+Arrays.toString(kmv.getValues()));
        }
        return Optional.ofNullable(kmv.getFirstValue());
    }

    /**
     * Adds a {@link KeyMultiValue} to the {@link Ticket}
     *
     * @param kmv the {@link KeyMultiValue} to add
     */
    public void addKeyMultiValue(KeyMultiValue kmv) {
        // Replaces an entry with the same key. LinkedHashMap keeps the entry's original position.
        keyMultiValues.put(kmv.getKey(), kmv);
    }

    /**
     * Returns the expiry date of the ticket.
     *
     * @return the expiry date
     */
    public Date getExpiryDate() {
        return Date.from(expiryDate);
    }

    public Instant getExpiry() {
        return expiryDate;
    }

    /**
     * Sets the expiry date of the ticket.
     *
     * @param expiryDate the expiry date to be set
     */
    public void setExpiryDate(Instant expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Sets the expiry date of the ticket.
     *
     * @param expiryDate the expiry date to be set as UTC time in ms
     */
    @Deprecated
    public void setExpiryDate(long expiryDate) {
        this.setExpiryDate(Instant.ofEpochMilli(expiryDate));
    }

    public Optional<String> getUniqueId() {
        return getFirstValueForName(TICKET_KEY_UNIQUE_ID);
    }

    public void setUniqueId(String id) {
        addKeyMultiValue(new KeyMultiValue(TICKET_KEY_UNIQUE_ID, id));
    }

    public void generateUniqueId() {
        addKeyMultiValue(new KeyMultiValue(TICKET_KEY_UNIQUE_ID, UUID.randomUUID().toString()));
    }

    /**
     * Returns if the ticket has expired (which is indicated by the ticket's expiry date.)
     *
     * @return false if the ticket is not yet expired, true otherwise
     */
    public boolean hasTicketExpired() {
        // Expired only strictly before now.
        return expiryDate.isBefore(Instant.now());
    }

    /**
     * Returns the ticket as a String for logging
     * The returned string consists of the concatenated strings of the {@link KeyMultiValue} contained in the ticket obtained by calling
     * {@link KeyMultiValue#toString()} on each {@link KeyMultiValue}.
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("Ticket (expires ").append(getExpiryDate()).append(") - ");
        // Values are printed through KeyMultiValue.toString, which masks confidential values.
        if (hasTicketExpired()) {
            res.append("Ticket HAS EXPIRED !! - ");
        }
        for (Map.Entry<String, KeyMultiValue> entry : entrySet()) {
            res.append(entry.getValue().toString());
            res.append(' ');
        }
        return res.toString();
    }

    /**
     * Returns an ID for the ticket.
     * If the ticket contains a unique ID, that ID is returned. Otherwise the ID is the Base64 encoded SHA-1 digest of the expiry date
     * and the UTF-8 encoded {@link KeyMultiValue}s, sorted by key.
     *
     * @return the ID of the ticket
     */
    public String getTicketId() {

        // The unique ID is used only if the uniqueId key has at least one value.
        Optional<String> uniqueId = getUniqueId();
        if (uniqueId.isPresent()) {
            return uniqueId.get();
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The expiry enters as 8 bytes of epoch milliseconds; finer precision is ignored.
            // Sorting by key makes the ID independent of insertion order, while value order within
            // a key still counts. UTF-8 is always used, whatever scheme the ticket is sent with.
            digest.update(Longs.toByteArray(expiryDate.toEpochMilli()));
            keyMultiValues.values()
                    .stream()
                    .sorted(Comparator.comparing(KeyMultiValue::getKey))
                    .forEach(kmv -> digest.update(kmv.getEncoded("UTF-8").getBytes(StandardCharsets.UTF_8)));

            return Base64.encodeBase64String(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this is not expected at runtime.
            throw new IllegalStateException("MessageDigest SHA-1 not supported.", e);
        }
    }
}

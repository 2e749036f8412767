package com.taldezo.iam.core.misc.impl.sysmessage;

import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.Setter;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Bean to provide a central holding place for a MaintenanceMessage.
 */
public class MaintenanceMessageBean implements MaintenanceMessage {

    /**
     * FastDateFormat is thread-safe, so one static instance serves all toString calls. It formats
     * in the default time zone.
     */
    private static final FastDateFormat DATE_FORMATTER =
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private static final String DEFAULT_NAME = "";

    private String name;
    /**
     * All translation getters and setters copy in or out, so callers never hold a reference to
     * this map.
     */
    private final Map<String, String> translations = new HashMap<>();

    private boolean systemAvailable;
    private boolean active;
    private Date validFrom;
    private Date validTo;
    private String location; // null for all locations (full system)

    private long versionId;
    private Date accessDate;
    @Setter private Date modificationDate;

    /**
     * Both dates at the epoch. Equal dates pass the from-not-after-to check in the full
     * constructor.
     */
    public MaintenanceMessageBean() {
        this(DEFAULT_NAME, true, true, new Date(0), new Date(0), null);
    }

    /**
     * To be used to build a new maintenance message object.
     *
     * @param name unique [>0] by business identity
     * @param systemAvailable whether the system is available
     * @param active if <code>false</code>, then this message should not be shown even when in
     *     valid-Date-Range
     * @param validFromDate [not null] display from this Date on
     * @param validToDate [not null] until this Date will the Message be displayed
     * @param locationId the location id, or <code>null</code> for all locations
     */
    public MaintenanceMessageBean(
            String name,
            boolean systemAvailable,
            boolean active,
            Date validFromDate,
            Date validToDate,
            String locationId) {
        // A new message starts at version 0 with the creation time as access date.
        this(
                name,
                systemAvailable,
                active,
                validFromDate,
                validToDate,
                0L,
                new Date(),
                locationId);
    }

    /**
     * To be used to completely describe a maintenance message object.
     *
     * @param name unique [>0] by business identity
     * @param systemAvailable whether the system is available
     * @param active if <code>false</code>, then this message should not be shown even when in
     *     valid-Date-Range
     * @param validFrom [not null] display from this Date on
     * @param validTo [not null] until this Date the message-text will be shown
     * @param versionId [long >= 0]
     * @param accessDate e.g. the timestamp when this message-version was retrieved
     * @param location the location id, or <code>null</code> for all locations
     */
    @Builder
    public MaintenanceMessageBean(
            String name,
            boolean systemAvailable,
            boolean active,
            Date validFrom,
            Date validTo,
            long versionId,
            Date accessDate,
            String location) {
        // Lombok's builder routes through this constructor, so built objects get the same checks.
        // A builder call that leaves validFrom or validTo unset fails with NullPointerException.
        super();

        // Only name and the two dates are required; location and accessDate may be null here.
        Objects.requireNonNull(name, "name is null");
        Objects.requireNonNull(validFrom, "valid from is null");
        Objects.requireNonNull(validTo, "valid to is null");
        // Equal dates are allowed, giving a zero-length window. validTo before validFrom throws
        // IllegalArgumentException.
        Validate.isTrue(
                validFrom.equals(validTo) || validFrom.before(validTo),
                "valid to must be later than valid from");

        this.name = name;
        this.systemAvailable = systemAvailable;
        this.active = active;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.location = location;

        this.versionId = versionId;
        this.accessDate = accessDate;
        // Stays null until set through the Lombok setter, since no constructor takes it.
        this.modificationDate = null;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the business-key / Name of this MaintenanceMessage.
     *
     * @param name [not null] the name
     */
    public void setName(String name) {
        Objects.requireNonNull(name, "name null");
        this.name = name;
    }

    /**
     * Returns the set of languages for which the message has translations
     *
     * @return the set of languages for which the message has translations
     */
    @Override
    public Set<String> getLanguages() {
        // Returns a copy, so changing the set leaves the translations unchanged.
        return new HashSet<>(translations.keySet());
    }

    /**
     * Returns the translation of the specified language or <code>null</code> if no message
     * available for the language.
     *
     * @param language the language of the translation to be returned
     * @return the message of the requested translation
     */
    @Override
    public String getMessage(String language) {
        Objects.requireNonNull(language, "language null");
        return translations.get(language);
    }

    public Map<String, String> getTranslations() {
        // Copy; edits by the caller do not reach this bean.
        return new HashMap<>(translations);
    }

    /**
     * Replaces all translations of this Maintenance-Message with a copy of the given ones.
     *
     * @param translations - [not null]
     */
    public void setTranslations(Map<String, String> translations) {
        Objects.requireNonNull(translations, "translations null");
        // Clears first, so languages missing from the given map are dropped rather than kept.
        this.translations.clear();
        this.translations.putAll(translations);
    }

    /**
     * Sets the given message to the specified language. If message is null and a message exists for
     * the specified language, it is removed.
     *
     * @param language of which the translation message is to set
     * @param message message in specified language
     * @throws NullPointerException if language is null
     */
    public void setMessage(String language, String message) throws IllegalArgumentException {
        Objects.requireNonNull(language, "language null");
        // A null message means removal. A null message for an absent language changes nothing.
        if (message != null) {
            translations.put(language, message);
        } else if (translations.containsKey(language)) {
            translations.remove(language);
        }
    }

    /**
     * Returns the time at which showing this message begins.
     *
     * @return date this message is valid from
     */
    @Override
    public Date getValidFrom() {
        return validFrom;
    }

    /**
     * Sets the date when this message becomes valid.
     *
     * @param validFromDate this message is valid from
     */
    public void setValidFrom(Date validFromDate) {
        // Only a null check; the ordering against validTo is enforced only in the constructor.
        Objects.requireNonNull(validFromDate, "validFromDate null");
        this.validFrom = validFromDate;
    }

    /**
     * Returns the time at which showing the message ends.
     *
     * @return the date until this message is valid to
     * @see MaintenanceMessage#getValidTo()
     */
    @Override
    public Date getValidTo() {
        return validTo;
    }

    /**
     * Sets the date when the message should not be showing anymore.
     *
     * @param validToDate this message is valid until
     */
    public void setValidTo(Date validToDate) {
        // No check here that the new date is not before validFrom.
        Objects.requireNonNull(validToDate, "validToDate null");
        this.validTo = validToDate;
    }

    /**
     * Returns the location this message will be shown at or <code>null</code> if the message should
     * be shown at all locations.
     *
     * @return the location-Id
     */
    @Override
    public String getLocation() {
        return location;
    }

    /**
     * Sets the location where the message should be shown or <code>null</code> if the message
     * should be shown at all locations.
     *
     * @param locationId the location-Id
     */
    public void setLocation(String locationId) {
        this.location = locationId;
    }

    /**
     * Indicates whether or not the system is available.
     *
     * @return <code>true</code> if the system can be used, or <code>
     *         false</code> if the whole
     *         IDM system should not be used anymore.
     * @see MaintenanceMessage#isSystemAvailable()
     */
    @Override
    public boolean isSystemAvailable() {
        return systemAvailable;
    }

    /**
     * Toggles the 'system-available' flag.
     *
     * @param systemAvailable <code>true</code> to toggle the flag on or <code>false</code> to toggle
     *     it off
     * @see #isSystemAvailable()
     */
    public void setSystemAvailable(boolean systemAvailable) {
        this.systemAvailable = systemAvailable;
    }

    /**
     * Indicates whether this message is supposed to be shown or not.
     *
     * @return the visibility status for this message
     */
    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the version id of this message as counted by the persistence layer.
     */
    public long getVersionId() {
        return versionId;
    }

    /**
     * Sets the version id of this message as counted by the persistence layer.
     *
     * @param versionId the version id
     */
    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    /**
     * Returns the access date stored by the persistence layer.
     */
    public Date getAccessDate() {
        return accessDate;
    }

    /**
     * Sets the access date stored by the persistence layer.
     *
     * @param accessDate [not null]
     */
    public void setAccessDate(Date accessDate) {
        // Stricter than the constructors, which accept a null access date.
        Objects.requireNonNull(accessDate);
        this.accessDate = accessDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public String toString() {
        // Lists only the language codes, not the translation texts. The dates are never null for
        // objects built through the constructors and setters, so formatting them cannot fail on
        // null.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("name", getName())
                .append("languages", getLanguages())
                .append("active", isActive())
                .append("valid-from", DATE_FORMATTER.format(getValidFrom()))
                .append("valid-to", DATE_FORMATTER.format(getValidTo()))
                .append("system available", isSystemAvailable())
                .append("location", getLocation())
                .toString();
    }
}

/*
 * Stores maintenance messages in one properties file, each as a group of keys of the form
 * "<name>.<field>" that the base class gathers into a PropertyDataElement. Reads rebuild elements
 * from the in-memory configuration. getMaintenanceMessage scans all of them and picks the active
 * message for the location whose validity window contains the given date, preferring the latest
 * valid-from. Inserts, updates and deletes change the affected keys and then save the whole file.
 * preprocessConfiguration must run before any other method, because the base class methods require
 * the loaded configuration.
 */
package com.taldezo.iam.core.misc.impl.persistency.property;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.sysmessage.MaintenanceMessageBean;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageException;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessagePersister;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.File;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Plugin(description = """
        <p>A maintenance message persister plugin that uses a properties file as storage. The plugin is intended for demo and testing.</p>
        <p>It is fully functional and can be accessed concurrently, but it is not optimized for performance, and does
        not scale to a large number of entries. It keeps everything in memory and reads and writes the whole data file.</p>
        """)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class PropertyMaintenanceMessagePersister extends PropertyPersisterBase
        implements MaintenanceMessagePersister, MaintenanceMessageService {
    private static final ELogger LOG = ELoggerFactory.getLogger(PropertyMaintenanceMessagePersister.class);

    /**
     * Field names follow "<name>." in each key; translations use "message.<lang>", so German text
     * of a message named m1 is stored under "m1.message.de".
     */
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_ACTIVE = "active";
    private static final String FIELD_VALID_FROM = "valid-from";
    private static final String FIELD_VALID_TO = "valid-to";
    private static final String FIELD_SYSTEM_AVAILABLE = "system-available";
    private static final String FIELD_LOCATION = "location";

    /**
     * When the property is not set, maintenance-messages.properties is used, and initialize
     * creates the file if it is absent.
     */
    @FileProperty(description = """
        <p>Path to the properties file used to store the maintenance messages.</p>
        <p>This is either an absolute path, or a path relative to the IAM installation directory.
        If the file does not exist, it is created by the plugin.</p>""",
            optional = true, defaultValue = "maintenance-messages.properties",
            exampleValues = {"maintenance-messages.properties", "maintenance-messages.txt"},
            assureExistence = false, isFile = true)
    private File file;

    /**
     * Called by the framework after the configuration is activated.
     *
     * @throws InitializeException if the plugin cannot be initialized with the given configuration
     */
    @AfterConfigActivation
    void preprocessConfiguration() throws InitializeException {
        // Creates the file if needed and builds a reloading configuration over it; failure to
        // create or load it surfaces as InitializeException.
        super.initialize(file);
    }

    @Override
    public MaintenanceMessage getMaintenanceMessage(Date date, String location) throws MaintenanceMessageException {
        // Every call rebuilds all elements from the configuration, so the cost grows with the
        // number of stored messages.
        List<PropertyDataElement> messages = super.getAllElements();
        LOG.info("getMaintenanceMessage() - found msgs:" + messages.size());
        PropertyDataElement bestMessage = null;
        for (PropertyDataElement currentMessage : messages) {
            try {
                // A ParseException from any message's date field aborts the whole lookup, even if
                // another message would have matched.
                if (currentMessageMatchesBetterThanPreviousBest(currentMessage, bestMessage, date, location)) {
                    bestMessage = currentMessage;
                }
            } catch (ParseException e) {
                throw new MaintenanceMessageException("getMaintenanceMessage() - invalid date field in message: " + currentMessage.getId(), e);
            }
        }
        // Also reached when the file holds no messages at all.
        if (bestMessage == null) {
            return null;
        }
        return parseMessage(bestMessage);
    }

    /**
     * Checks if the current message is a better match for the given date than the best previously found message.
     *
     * @param currentMessage the current message
     * @param bestMessage    the best message found so far
     * @param date           the date to check against
     * @return true if the current message is a better match, false otherwise
     */
    private static boolean currentMessageMatchesBetterThanPreviousBest(PropertyDataElement currentMessage, PropertyDataElement bestMessage,
            Date date, String location) throws ParseException {
        // A message qualifies only if its active value is "true" (missing means inactive here).
        // Its location must equal the argument case-sensitively, so a null location matches only
        // messages without a location key. Both bounds are exclusive, with a missing valid-from
        // treated as epoch and a missing valid-to as Long.MAX_VALUE. Example: for messages with
        // valid-from 100 and 200 that both cover date 300, the one from 200 wins in either order.
        // On equal valid-from the one found first is kept.
        return currentMessage.getBooleanDataElement(FIELD_ACTIVE, false)
                && Strings.CS.equals(location, currentMessage.getStringDataElement(FIELD_LOCATION, null))
                && currentMessage.getDateDataElement(FIELD_VALID_FROM, new Date(0)).before(date)
                && currentMessage.getDateDataElement(FIELD_VALID_TO, new Date(Long.MAX_VALUE)).after(date)
                && (bestMessage == null || currentMessage.getDateDataElement(FIELD_VALID_FROM, new Date(0))
                .after(bestMessage.getDateDataElement(FIELD_VALID_FROM, new Date(0))));
    }

    /**
     * Parses a maintenance message from a {@link PropertyDataElement}.
     *
     * @param msgProps the properties data element
     * @return the parsed maintenance message
     * @throws MaintenanceMessageException if the message cannot be parsed
     */
    private MaintenanceMessage parseMessage(PropertyDataElement msgProps) throws MaintenanceMessageException {
        try {
            MaintenanceMessageBean message = new MaintenanceMessageBean();
            message.setName(msgProps.getId());
            // A missing active key defaults to true here, unlike the matching rule, which treats
            // it as inactive.
            message.setActive(msgProps.getBooleanDataElement(FIELD_ACTIVE, true));
            message.setSystemAvailable(msgProps.getBooleanDataElement(FIELD_SYSTEM_AVAILABLE, false));
            message.setLocation(msgProps.getStringDataElement(FIELD_LOCATION, null));
            message.setValidFrom(msgProps.getDateDataElement(FIELD_VALID_FROM, new Date(0)));
            message.setValidTo(msgProps.getDateDataElement(FIELD_VALID_TO, new Date(Long.MAX_VALUE)));
            Map<String, String> translations = new HashMap<>();
            // Keys in the data map are the parts after "<name>.", so "message.en" becomes
            // translation key "en".
            Set<String> keys = msgProps.getDataMap().keySet();
            for (String k : keys) {
                if (k != null && k.startsWith(FIELD_MESSAGE + ".")) {
                    // Only the first "message." is stripped, so a key "message.en.x" yields the
                    // language key "en.x".
                    translations.put(StringUtils.substringAfter(k, FIELD_MESSAGE + "."), msgProps.getStringDataElement(k, null));
                }
            }
            message.setTranslations(translations);
            return message;
        } catch (ParseException e) {
            throw new MaintenanceMessageException("parseMessage() - parse error on message: " + msgProps.getId(), e);
        }
    }

    @Override
    public void insertMaintenanceMessage(MaintenanceMessage message) throws NotUniqueException, PersisterException {
        // Duplicate names are rejected before anything is written.
        if (hasMaintenanceMessageByName(message.getName())) {
            throw new NotUniqueException("message with name " + message.getName() + " already exists.");
        }
        // A fresh, empty element with doInsert true makes updateDataElement compare against
        // nothing, so every non-null field is written.
        updatePropertyDataElement(new PropertyDataElement(message.getName()), message, true);
    }

    /**
     * Updates the property data element with the given maintenance message.
     *
     * @param dataElement      the data element to update
     * @param messageInMemory  the maintenance message in memory
     * @param doInsert         true if inserting a new data element, false if updating an existing one
     * @throws PersisterException if the data element cannot be updated
     */
    private void updatePropertyDataElement(PropertyDataElement dataElement, MaintenanceMessage messageInMemory, boolean doInsert)
            throws PersisterException {
        // Null values are put into the map too: on update they clear the stored key, and on insert
        // they are skipped. Booleans are written via Boolean.toString and dates in the
        // yyyyMMddHHmmssSSS format.
        dataElement.updateStringDataElement(FIELD_ACTIVE, messageInMemory.isActive());
        dataElement.updateStringDataElement(FIELD_SYSTEM_AVAILABLE, messageInMemory.isSystemAvailable());
        dataElement.updateStringDataElement(FIELD_LOCATION, messageInMemory.getLocation());
        dataElement.updateStringDataElement(FIELD_VALID_FROM, messageInMemory.getValidFrom());
        dataElement.updateStringDataElement(FIELD_VALID_TO, messageInMemory.getValidTo());
        // Only the languages the message reports are written, each under "message.<lang>".
        for (String langKey : messageInMemory.getLanguages()) {
            dataElement.updateStringDataElement(FIELD_MESSAGE + "." + langKey, messageInMemory.getMessage(langKey));
        }
        try {
            // Saves the entire file through the file handler; a ConfigurationException from saving
            // is wrapped in a PersisterException.
            dataElement.updateDataElement(doInsert);
        } catch (ConfigurationException e) {
            throw new PersisterException("Error updating data element for message id \"" + messageInMemory.getName() + "\"", e);
        }
    }

    @Override
    public void updateMaintenanceMessage(MaintenanceMessage message) throws NotFoundException, NotUniqueException, PersisterException {
        // getElement returns null when no key of the form "<name>.<field>" exists.
        PropertyDataElement prps = getElement(message.getName());
        if (prps == null) {
            throw new NotFoundException("Maintenance message with name \"" + message.getName() + "\" not found.");
        }
        // With doInsert false, updateDataElement reloads the stored element and writes only the
        // keys whose values differ or were removed.
        updatePropertyDataElement(prps, message, false);
    }

    @Override
    public void deleteMaintenanceMessage(MaintenanceMessage message) throws NotFoundException, NotUniqueException, PersisterException {
        // Deletion clears every key of the element as loaded now, then saves the file.
        final PropertyDataElement dataElement = super.getElement(message.getName());
        if (dataElement == null) {
            throw new NotFoundException("Maintenance message with name \"" + message.getName() + "\" not found.");
        }
        try {
            dataElement.delete();
        } catch (ConfigurationException e) {
            throw new PersisterException("Error deleting maintenance message with name \"" + message.getName() + "\": " + e.getMessage(), e);
        }
    }

    @Override
    public MaintenanceMessage getMaintenanceMessageByName(String name) throws NotFoundException, NotUniqueException, PersisterException {
        // The name is looked up twice, once for the existence check and once for parsing.
        if (!hasMaintenanceMessageByName(name)) {
            throw new NotFoundException("Maintenance message with name \"" + name + "\" not found.");
        }
        try {
            return parseMessage(getElement(name));
        } catch (MaintenanceMessageException e) {
            // Parse errors such as a malformed date are reported to callers as a
            // PersisterException.
            throw new PersisterException("Failed to parse the maintenance message with name \"" + name + "\".", e);
        }
    }

    /**
     * Checks if a maintenance message with the given name exists.
     *
     * @param name the name of the maintenance message
     * @return true if the message exists, false otherwise
     */
    private boolean hasMaintenanceMessageByName(String name) {
        // A message exists only if at least one "<name>.<field>" key exists; a bare "<name>" key
        // is skipped by getElement.
        return getElement(name) != null;
    }

    @Override
    public List<MaintenanceMessage> getAllMaintenanceMessages() throws PersisterException {
        List<MaintenanceMessage> res = new LinkedList<>();
        // One unparseable message makes the whole listing fail.
        try {
            for (PropertyDataElement prps : super.getAllElements()) {
                res.add(parseMessage(prps));
            }
        } catch (MaintenanceMessageException e) {
            throw new PersisterException(e);
        }
        // The list is sorted newest valid-from first. parseMessage defaults a missing valid-from
        // to epoch, so such messages sort last. Because List.sort is stable, messages with equal
        // dates keep their iteration order.
        res.sort(Collections.reverseOrder((o1, o2) -> {
            if (o1 != null && o2 != null && o1.getValidFrom() != null && o2.getValidFrom() != null) {
                return o1.getValidFrom().compareTo(o2.getValidFrom());
            }
            return 0;
        }));
        return res;
    }
}

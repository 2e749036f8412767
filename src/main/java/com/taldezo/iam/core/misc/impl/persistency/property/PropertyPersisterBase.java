package com.taldezo.iam.core.misc.impl.persistency.property;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * A persister for objects backed by a properties file. This helper class provides functionality to access properties in a properties file and
 * convert the returned String values in various data types.
 */
public class PropertyPersisterBase {
    /**
     * The configuration and handler stay null until initialize() succeeds. Every accessor checks
     * props first.
     */
    private Configuration props;
    private FileHandler handler;

    /**
     * Dates are stored as 17 digits, from year down to milliseconds, without any zone. They are
     * formatted and parsed in the JVM default time zone, so changing that zone shifts the stored
     * instants.
     */
    final static FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmssSSS");

    /**
     * Retrieves all property data elements.
     *
     * @return a list of all property data elements
     */
    protected List<PropertyDataElement> getAllElements() {
        // A null search term makes matches() return true, so every element is returned.
        return getAllMatchingElements(null, null, SearchStrategy.CONTAINS, false);
    }

    /**
     * Retrieves all matching elements based on the given search terms and strategy.
     *
     * @param searchTerm  the search term to match against
     * @param contextCols the columns to search in
     * @param strategy    the search strategy to use
     * @param includeId   whether the element ID itself is also matched against the search term
     * @return a list of matching property data elements
     */
    protected List<PropertyDataElement> getAllMatchingElements(String searchTerm, String[] contextCols,
                                                               SearchStrategy strategy, boolean includeId) {
        Objects.requireNonNull(props, "props must not be null");
        List<PropertyDataElement> res = new ArrayList<>();
        Iterator<String> keys = props.getKeys();
        Set<String> processedIds = new HashSet<>();
        while (keys.hasNext()) {
            String key = keys.next();
            String id;
            // The id is the text before the first dot. "alice.message.en" has the id "alice", so
            // ids cannot contain dots, while field names may.
            int dotPos = key.indexOf('.');
            if (dotPos < 0) {
                id = key;
            } else {
                id = key.substring(0, dotPos);
            }
            // Many keys share one id, so each element is built only once.
            if (!processedIds.contains(id)) {
                processedIds.add(id);
                PropertyDataElement element = getElement(id);
                // An id match takes precedence over field matches. The strategy is dereferenced
                // here only when includeId is true.
                if (element != null && includeId && strategy.matches(searchTerm, id)) {
                    res.add(element);
                } else if (element != null && element.matches(searchTerm, contextCols, strategy)) {
                    res.add(element);
                }
            }
        }
        return res;
    }

    /**
     * Retrieves property data element.
     *
     * @return the element or null if not present
     */
    protected PropertyDataElement getElement(String id) {
        Objects.requireNonNull(props, "props must not be null");
        PropertyDataElement res = null;
        // Uses the configuration's prefix lookup, so "alice" finds "alice.x" but not "alicex.y".
        Iterator<String> keys = props.getKeys(id);
        while (keys.hasNext()) {
            String key = keys.next();
            // The prefix lookup also returns a key equal to the id itself, which has no field part.
            if (key.length() <= id.length()) {
                continue;
            }
            if (res == null) {
                res = new PropertyDataElement(id);
            }
            // Strips "<id>." from the key, for example "alice.message.en" becomes "message.en".
            String elementKey = key.substring(id.length() + 1);
            // A key that appears several times in the file is returned as a List. The typed
            // getters below handle that case.
            Object elementValue = props.getProperty(key);
            res.setDataElement(elementKey, elementValue);
        }
        return res;
    }

    /**
     * Sets the configuration and file handler to the fields.
     *
     * @param configuration the configuration to set
     * @param fileHandler   the file handler to set
     */
    private void setConfigurationAndFileHandler(Configuration configuration, FileHandler fileHandler) {
        props = configuration;
        handler = fileHandler;
    }

    /**
     * Reads the dates stored under the given keys and passes them to the consumer.
     *
     * @param dataElement   the data element
     * @param deliveryDates comma-separated keys of the date data elements
     * @throws ParseException parse exception if the date is invalid
     */
    protected void addOtherCredentialDeliveryDates(PropertyDataElement dataElement, String deliveryDates,
                                                   Consumer<Date[]> setOtherCredentialsDeliveryDates)
            throws ParseException {
        // For blank input the consumer is never called, which is different from passing an empty
        // array. Keys without a stored value are skipped. An unparsable date throws
        // ParseException.
        if (StringUtils.isNotBlank(deliveryDates)) {
            List<String> keys = Splitter.on(',').trimResults().splitToList(deliveryDates);
            List<Date> dates = new ArrayList<>();
            for (String key : keys) {
                Date date = dataElement.getDateDataElement(key, null);
                if (date != null) {
                    dates.add(date);
                }
            }
            setOtherCredentialsDeliveryDates.accept(dates.toArray(new Date[0]));
        }
    }

    /**
     * Updates the context data string columns of the given data element.
     *
     * @param dataElement     the data element
     * @param contextDataKeys the column keys to update
     * @param contextDataSupplier function that returns the value for a column
     */
    protected void updateContextDataStringColumns(PropertyDataElement dataElement, List<String> contextDataKeys,
                                                  Function<String, Object> contextDataSupplier) {
        for (String key : contextDataKeys == null ? List.<String>of() : contextDataKeys) {
            Object value = contextDataSupplier.apply(key);
            // A null value stays null so that updateDataElement removes the stored key.
            if (value == null) {
                dataElement.updateStringDataElement(key, null);
            } else {
                dataElement.updateStringDataElement(key, value.toString());
            }
        }
    }

    /**
     * This class represents the attribute data of a naming object (subject, group, etc.).
     */
    public class PropertyDataElement {
        private final String id;
        private final Map<String, Object> dataMap;

        /**
         * Constructs a PropertyDataElement with the given ID.
         *
         * @param id the unique identifier of the data element
         */
        public PropertyDataElement(String id) {
            this.id = id;
            this.dataMap = new HashMap<>();
        }

        /**
         * Sets a data element with the given key and value.
         *
         * @param key   the key of the data element
         * @param value the value of the data element
         */
        public void setDataElement(String key, Object value) {
            dataMap.put(key, value);
        }

        /**
         * Retrieves the ID of the data element.
         *
         * @return the ID of the data element
         */
        public String getId() {
            return id;
        }

        /**
         * Retrieves the data map containing all data elements.
         *
         * @return the data map
         */
        public Map<String, Object> getDataMap() {
            // Returns the live map, so changes to it alter this element.
            return dataMap;
        }

        /**
         * Retrieves a data element by key.
         *
         * @param key the key of the data element
         * @return the value of the data element
         */
        public Object getDataElement(String key) {
            return dataMap.get(key);
        }

        /**
         * Checks if the data element matches the given search term and context columns.
         *
         * @param searchTerm  the search term to match against
         * @param keys    the context columns
         * @param strategy    the search strategy to use
         * @return true if the data element matches, false otherwise
         */
        public boolean matches(String searchTerm, String[] keys, SearchStrategy strategy) {
            // A null or empty search term matches every element. Otherwise, a null keys array
            // never matches.
            if (StringUtils.isEmpty(searchTerm)) {
                return true;
            }
            if (keys != null) {
                for (String key : keys) {
                    Object value = dataMap.get(key);
                    if (value != null && strategy.matches(searchTerm, value.toString())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Updates a string data element with the given key and new value.
         *
         * @param key      the key of the data element
         * @param newValue the new value of the data element
         */
        public void updateStringDataElement(String key, Object newValue) {
            dataMap.put(key, newValue);
        }

        /**
         * Retrieves a binary data element by key.
         *
         * @param key          the key of the data element
         * @param defaultValue the default value if the data element is not found
         * @return the binary data element
         */
        public byte[] getBinaryDataElement(String key, byte[] defaultValue) {
            Object o = getDataElement(key);
            if (o == null) {
                return defaultValue;
            }
            // For a repeated key, the last value wins.
            if (o instanceof List<?> values) {
                // this should not really happen (the array is typically normally contained as one element,
                // so if there is more than one element, this probably means that the user overwrites
                // a value in a properties file). In this case, take the last element.
                return Base64.decodeBase64(values.getLast().toString());
            } else {
                return Base64.decodeBase64(o.toString());
            }
        }

        /**
         * Retrieves a string data element by key.
         *
         * @param key          the key of the data element
         * @param defaultValue the default value if the data element is not found
         * @return the string data element
         */
        public String getStringDataElement(String key, String defaultValue) {
            Object o = getDataElement(key);
            if (o == null) {
                return defaultValue;
            }
            // Repeated values are joined with commas and nulls are skipped, so ["a", null, "b"]
            // becomes "a,b".
            if (o instanceof List<?> values) {
                StringBuilder sb = new StringBuilder();
                for (Object value : values) {
                    if (value != null) {
                        sb.append(value);
                        sb.append(',');
                    }
                }
                if (!sb.isEmpty()) {
                    sb.deleteCharAt(sb.length() - 1); // remove last comma
                }
                return sb.toString();
            } else {
                return o.toString();
            }
        }

        /**
         * Retrieves a string array data element by key.
         *
         * @param key          the key of the data element
         * @param defaultValue the default value if the data element is not found
         * @return the string array data element
         */
        public String[] getStringArrayDataElement(String key, String[] defaultValue) {
            Object o = getDataElement(key);
            if (o == null) {

                return defaultValue;
            } else if (o instanceof List<?> stringList) {
                // Throws ClassCastException if the list holds a non-String value. Any other
                // non-list type falls back to the default.
                return stringList.stream().map(String.class::cast).toArray(String[]::new);
            } else if (o instanceof String) {
                String[] res = new String[1];
                res[0] = (String) o;
                return res;
            }
            return defaultValue;
        }

        /**
         * Retrieves an integer data element by key.
         *
         * @param key          the key of the data element
         * @param defaultValue the default value if the data element is not found
         * @return the integer data element
         */
        public int getIntDataElement(String key, int defaultValue) {
            Object o = getDataElement(key);
            if (o == null) {
                return defaultValue;
            }
            if (o instanceof List<?> values) {
                // this should not really happen (an int value is typically normally contained as one element,
                // so if there is more than one element, this probably means that the user overwrites
                // a value in a properties file). In this case, take the last element.
                return Integer.parseInt(values.getLast().toString());
            } else {
                // Throws NumberFormatException for non-numeric text.
                return Integer.parseInt(o.toString());
            }
        }

        /**
         * Retrieves a boolean data element by key.
         *
         * @param key          the key of the data element
         * @param defaultValue the default value if the data element is not found
         * @return the boolean data element
         */
        public boolean getBooleanDataElement(String key, boolean defaultValue) {
            Objects.requireNonNull(key, "key must not be null");
            Object o = getDataElement(key);
            if (o == null) {
                return defaultValue;
            }
            if (o instanceof List<?> values) {
                // this should not really happen (a boolean value is typically normally contained as one element,
                // so if there is more than one element, this probably means that the user overwrites
                // a value in a properties file). In this case, take the last element.
                return Boolean.parseBoolean(values.getLast().toString());
            } else {
                // Any text other than "true" (case-insensitive) yields false, so "yes" becomes
                // false.
                return Boolean.parseBoolean(o.toString());
            }
        }

        /**
         * Retrieves a date data element by key.
         *
         * @param key          the key of the data element
         * @param defaultValue the default value if the data element is not found
         * @return the date data element
         * @throws ParseException if the date cannot be parsed
         */
        public Date getDateDataElement(String key, Date defaultValue) throws ParseException {
            Objects.requireNonNull(key, "key must not be null");
            Object o = getDataElement(key);
            if (o == null) {
                return defaultValue;
            }
            if (o instanceof List<?> values) {
                // this should not really happen (a date value is typically normally contained as one element,
                // so if there is more than one element, this probably means that the user overwrites
                // a value in a properties file). In this case, take the last element.
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.parse(values.getLast().toString());
                }
            } else {
                synchronized (DATE_FORMAT) {
                    // Throws ParseException unless the text starts with the 17-digit DATE_FORMAT
                    // layout.
                    return DATE_FORMAT.parse(o.toString());
                }
            }
        }

        /**
         * Updates the data element in the configuration.
         *
         * @param insertNewData true if inserting new data, false if reloading for update
         * @throws PersisterException if there is an error during the update
         * @throws ConfigurationException if the changes cannot be saved
         */
        public void updateDataElement(boolean insertNewData) throws PersisterException, ConfigurationException {
            Objects.requireNonNull(props, "props must not be null");
            // when preparing for insert, reload not needed
            // when preparing for update, we need to reload the data element
            PropertyDataElement oldData = (insertNewData ? new PropertyDataElement(id) : getElement(getId()));

            // Reached on update when no key for this id is stored any more.
            if (oldData == null) {
                throw new NotFoundException("data element not found when reloading for update");
            }
            PropertyDataElement newData = this;
            Set<String> processedKeys = new HashSet<>();
            // first do everything for keys that already have old values (i.e., we should either set the new values or
            // remove old values)
            for (Map.Entry<String, Object> e : oldData.dataMap.entrySet()) {
                String key = e.getKey();
                Object oldValue = e.getValue();
                Object newValue = newData.getDataElement(key);
                // Stored values are Strings while new values may be typed. Boolean.TRUE does not
                // equal "true", so such fields are always rewritten.
                if (oldValue == null && newValue != null) {
                    setValue(id + "." + key, newValue);
                } else if (oldValue != null && newValue == null) {
                    // A null new value removes the key from the file.
                    props.clearProperty(id + "." + key);
                } else if (oldValue != null && !oldValue.equals(newValue)) {
                    setValue(id + "." + key, newValue);
                }
                processedKeys.add(key);
            }
            // now write all keys that do not have old values
            for (Map.Entry<String, Object> e : newData.dataMap.entrySet()) {
                // Null values for keys that were never stored are not written.
                if (e.getValue() != null && !processedKeys.contains(e.getKey())) {
                    setValue(id + "." + e.getKey(), e.getValue());
                }
            }

            // save the changes
            handler.save();
        }

        /**
         * Deletes the data element from the configuration.
         *
         * @throws ConfigurationException if there is an error during deletion
         */
        public void delete() throws ConfigurationException {
            Objects.requireNonNull(props, "props must not be null");
            // Only the keys held in this element's map are removed. An element obtained from
            // getElement holds every stored key of its id.
            for (String key : dataMap.keySet()) {
                props.clearProperty(id + "." + key);
            }
            handler.save();
        }

        /**
         * Sets a value in the configuration.
         *
         * @param key  the key of the value
         * @param valueArg the value to set
         */
        private void setValue(String key, Object valueArg) {
            Objects.requireNonNull(props, "props must not be null");
            // Encoding rules: byte[] becomes Base64. Date and Date[] use DATE_FORMAT, with arrays
            // joined by commas. String[] is stored as one value per element. A Set must contain
            // only Role values, otherwise ClassCastException
            // is thrown. Anything else is written via toString(). updateDataElement never passes
            // null here.
            if (valueArg instanceof byte[] bytes) {
                props.setProperty(key, Base64.encodeBase64String(bytes));
            } else if (valueArg instanceof Boolean bool) {
                props.setProperty(key, Boolean.toString(bool));
            } else if (valueArg instanceof Date[] dates) {
                String[] dateStrings = new String[dates.length];
                for (int i = 0; i < dateStrings.length; i++) {
                    synchronized (DATE_FORMAT) {
                        dateStrings[i] = DATE_FORMAT.format(dates[i]);
                    }
                }
                props.setProperty(key, StringUtils.join(dateStrings, ','));
            } else if (valueArg instanceof Date date) {
                synchronized (DATE_FORMAT) {
                    props.setProperty(key, DATE_FORMAT.format(date));
                }
            } else if (valueArg instanceof Integer integer) {
                props.setProperty(key, integer.toString());
            } else if (valueArg instanceof String[] stringArray) {
                props.setProperty(key, stringArray);
            } else if (valueArg instanceof Set<?> roleSet) {
                props.setProperty(key,
                        roleSet.stream().map(role -> ((Role) role).formatRole()).collect(Collectors.joining(",")));
            } else {
                props.setProperty(key, valueArg.toString());
            }
        }

    }

    /**
     * Initializes the properties file and loads it into memory.
     *
     * @param file the properties file
     * @throws InitializeException if the properties file cannot be initialized
     */
    void initialize(File file) throws InitializeException {
        // Creates an empty file when none exists. A false return, for example when the file
        // appeared in the meantime, and an IOException, for example when the parent directory is
        // missing, both abort initialization.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    throw new InitializeException("Cannot create properties file \"" + file + "\" (return value was 'false')");
                }
            } catch (IOException e) {
                throw new InitializeException("Cannot create properties file \"" + file + "\": " + e.getMessage(), e);
            }
        }
        try {
            ReloadingFileBasedConfigurationBuilder<FileBasedConfiguration> builder = new ReloadingFileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class
                    ).configure(
                    new Parameters()
                            .fileBased()
                            .setFile(file)
                            .setReloadingRefreshDelay(1L)
                            );
            // The configuration is obtained once and kept. The builder's file handler saves back
            // to the same file.
            setConfigurationAndFileHandler(builder.getConfiguration(), builder.getFileHandler());
        } catch (ConfigurationException e) {
            throw new InitializeException("Cannot load properties file \"" + file.getAbsolutePath() + "\": " + e.getMessage(), e);
        }
    }
}

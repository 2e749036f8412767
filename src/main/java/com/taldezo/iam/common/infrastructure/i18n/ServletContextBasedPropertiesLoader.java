/*
 * Serves the same loader contract as the JSON loader but reads a Java properties file instead. The
 * trailing ".json" of the requested path is replaced by ".properties", and the file is parsed as
 * UTF-8 into a flat string map. ResourceBundleToJson then turns that map into the returned object
 * map. loadJson creates the map and loadProperties fills it. A missing file or an IOException
 * leaves the map empty, and the empty map still goes through the conversion.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.common.infrastructure.json.ResourceBundleToJson;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.ServletContext;

import lombok.AllArgsConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/** Load properties resources (key-value store) from the servlet context. */
@AllArgsConstructor
public class ServletContextBasedPropertiesLoader implements I18nJsonLoader {

    /**
     * The dot is escaped and the match is anchored at the end, so "a/b.json" becomes
     * "a/b.properties". A path that does not end in ".json" is used unchanged.
     */
    private static final Pattern JSON = Pattern.compile("(\\.json)$");
    private static final ELogger LOG =
            ELoggerFactory.getLogger(ServletContextBasedPropertiesLoader.class);

    private final ServletContext servletContext;
    private final ResourceBundleToJson bundleToJson = new ResourceBundleToJson();

    @Override
    @SuppressFBWarnings({"NP_LOAD_OF_KNOWN_NULL_VALUE", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"})
    public Map<String, Object> loadJson(String pathToJsonResource) {
        // the values JSON file is a Properties file in disguise
        String pathToPropertyResource =
                JSON.matcher(pathToJsonResource).replaceFirst(".properties");

        Map<String, String> result = new HashMap<>();
        // A null stream means no properties file exists at the rewritten path, so the map stays
        // empty.
        try (InputStream resource = servletContext.getResourceAsStream(pathToPropertyResource)) {
            if (resource != null) {
                loadProperties(result, resource);
            }
        } catch (IOException e) {
            LOG.error(
                    LogTypes.SERVER_INFO_SYS,
                    "Failed to load Properties resource at " + pathToPropertyResource,
                    e);
        }
        // Runs for the empty map too, so a missing or unreadable file yields whatever the
        // converter makes of no entries.
        return bundleToJson.toJsonObject(result);
    }

    /**
     * Loads properties (key-value store) from the given UTF-8 stream.
     *
     * @param result mutable map the loaded properties are added to
     */
    private void loadProperties(Map<String, String> result, InputStream resource)
            throws IOException {
        // The explicit UTF-8 reader matters because Properties.load(InputStream) decodes as
        // ISO-8859-1. Closing the reader also closes the underlying stream.
        try (InputStreamReader reader =
                new InputStreamReader(resource, StandardCharsets.UTF_8)) {

            Properties properties = new Properties();
            properties.load(reader);
            // stringPropertyNames lists only keys whose key and value are both strings, which
            // holds for every entry produced by load.
            for (String name : properties.stringPropertyNames()) {
                result.put(name, properties.getProperty(name));
            }
        }
    }
}

/*
 * Reads a JSON resource from the servlet context as UTF-8 text and decodes it into a map through
 * JsonCoding. A missing resource gives a new empty HashMap. An IOException while opening, reading
 * or closing is logged and also gives an empty map, so a caller gets a map back in both cases.
 */
package com.taldezo.iam.common.infrastructure.i18n;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.ServletContext;

import lombok.AllArgsConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads JSON resources from the Servlet context. Returns an empty map if the resource can't be
 * found or an I/O error occurs while reading it.
 */
@AllArgsConstructor
public class ServletContextBasedJsonLoader implements I18nJsonLoader {

    private static final ELogger LOG =
            ELoggerFactory.getLogger(ServletContextBasedJsonLoader.class);

    private final ServletContext servletContext;

    @Override
    @SuppressFBWarnings({"NP_LOAD_OF_KNOWN_NULL_VALUE", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"})
    public Map<String, Object> loadJson(String pathToJsonResource) {
        // getResourceAsStream returns null when nothing exists at the path. try-with-resources
        // accepts a null resource and simply skips closing it.
        try (InputStream resource = servletContext.getResourceAsStream(pathToJsonResource)) {
            if (resource != null) {
                // The stream is read fully into bytes and then decoded as UTF-8, so the platform
                // default charset plays no part.
                String text =
                        ByteSource.wrap(ByteStreams.toByteArray(resource))
                                .asCharSource(StandardCharsets.UTF_8)
                                .read();
                return JsonCoding.fromJson(text);
            }
        } catch (IOException e) {
            LOG.error(
                    LogTypes.SERVER_INFO_SYS,
                    "Failed to load JSON resource at " + pathToJsonResource,
                    e);
        }
        // Reached for a missing resource or after a logged IOException. Each such call returns a
        // fresh mutable map.
        return new HashMap<>();
    }
}

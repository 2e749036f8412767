/*
 * Reads a single user-management-extensions.js file from the web application root through the
 * servlet context and returns its text, decoded as UTF-8. Nothing is cached, so the file is read
 * again on every call. A missing file or a read error is logged and yields an empty Optional.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@SuppressFBWarnings({"NP_LOAD_OF_KNOWN_NULL_VALUE", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"})
public class UserManagementExtensionLayoutLoader {
    private static final ELogger LOG = ELoggerFactory.getLogger(UserManagementExtensionLayoutLoader.class);

    private final Provider<ServletContext> servletContext;

    @Inject
    public UserManagementExtensionLayoutLoader(Provider<ServletContext> servletContext) {
        this.servletContext = servletContext;
    }

    public Optional<UserManagementExtensionResourceContent> loadUserManagementExtensions() {
        // UriBuilder joins the root and the file name into /user-management-extensions.js, a path
        // starting with a slash as the servlet context lookup expects.
        String umePath =
                UriBuilder.fromPath("/").path("user-management-extensions.js").build().getPath();
        try (InputStream inputStream = servletContext.get().getResourceAsStream(umePath)) {
            // ServletContext.getResourceAsStream returns null when nothing exists at the path, and
            // that case is logged like a failed read.
            if (inputStream != null) {
                String content = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                // Empty or blank file text is still returned as present content here; the
                // combining service later drops blank totals.
                return Optional.of(new UserManagementExtensionResourceContent(content));
            } else {
                LOG.error(
                        LogTypes.RESOURCE_NOT_FOUND,
                        "Failed to load JavaScript resource from Classpath: No resource found in path");
            }
        } catch (IOException e) {
            LOG.error(
                    LogTypes.RESOURCE_NOT_FOUND,
                    "Failed to load JavaScript resource from layout directory" + umePath,
                    e);
        }
        return Optional.empty();
    }
}

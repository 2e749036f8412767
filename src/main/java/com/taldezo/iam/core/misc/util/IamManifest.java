package com.taldezo.iam.core.misc.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.jar.Manifest;

/** Offers the actual attributes of the iam manifest. */
public abstract class IamManifest {
    /**
     * Reads the manifest from the servlet context.
     *
     * @return the manifest. Empty is returned when no manifest could be loaded from the resource stream.
     */
    @SuppressFBWarnings({"RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE", "NP_LOAD_OF_KNOWN_NULL_VALUE"})
    public static Optional<Manifest> readFromMetaInf(ServletContext context) {
        try {
            try (InputStream is = context.getResourceAsStream("/META-INF/MANIFEST.MF")) {
                // getResourceAsStream returns null when the resource is absent. Both that and a
                // read error yield an empty Optional instead of an exception.
                if (is != null) {
                    return Optional.of(new Manifest(is));
                }
            }
        } catch (IOException e) {
            // ignored
        }
        return Optional.empty();
    }
}

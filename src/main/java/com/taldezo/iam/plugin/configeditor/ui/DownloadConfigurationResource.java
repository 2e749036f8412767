/*
 * Serves the edited configuration as a Vaadin download. The constructor fixes the file name from
 * the system's base name and extension, and the MIME type from the active config format. The bytes
 * are written fresh on every download: the container and translation filter are pulled from their
 * suppliers, and the configuration is saved into memory.
 */
package com.taldezo.iam.plugin.configeditor.ui;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.util.ConfigMimeTypes;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.application.service.TranslationFilter;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.Supplier;

/**
 * The edited configuration as a download in the active config format. Container and filter are
 * taken from their suppliers on each download.
 */
public class DownloadConfigurationResource extends StreamResource {

    private static final ELogger LOG = ELoggerFactory.getLogger(DownloadConfigurationResource.class);

    public DownloadConfigurationResource(Supplier<ConfigContainer> configContainer,
                                         Supplier<TranslationFilter> translationFilter) {
        // The suppliers are read inside the stream source, so each download reflects the
        // configuration at that moment, not at construction.
        super((StreamSource) () -> write(configContainer.get(), translationFilter.get()), fileName());
        // The YAML format gives the YAML MIME type; every other format gets the XML one.
        setMIMEType(IamSystemProperties.activeConfigFormat() == ConfigFormat.YAML_FORMAT
                ? ConfigMimeTypes.MIME_TYPE_YAML : ConfigMimeTypes.MIME_TYPE_XML);
        // A cache time of zero keeps the browser from reusing an earlier download after the
        // configuration has changed.
        setCacheTime(0);
    }

    private static String fileName() {
        return IamSystemProperties.getPluginConfigBaseName() + IamSystemProperties.getPluginConfigExtension();
    }

    /**
     * Returns null (no download) when no configuration is loaded or writing fails.
     */
    private static ByteArrayInputStream write(ConfigContainer container, TranslationFilter filter) {
        if (container == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            container.saveConfiguration(IamSystemProperties.activeConfigFormat(), out, filter);
        } catch (ConfigWriter.ConfigWriterException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, "Could not write the configuration for download: " + e.getMessage(), e);
            return null;
        }
        // The whole configuration is buffered in memory before the stream is handed out.
        return new ByteArrayInputStream(out.toByteArray());
    }
}

/*
 * Parses UTF-8 XML into a MedusaConfigurationElement with the injected XStream. The whole stream
 * is read into a string before XStream parses it. Parse errors are logged and turned into
 * ConfigLoaderException with a readable message.
 */
package com.taldezo.iam.plugin.framework.infrastructure.io;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.google.common.io.CharStreams;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Reader of IAM configuration file using XStream library.
 */
public class XStreamConfigReader implements ConfigReader {

	private static final ELogger LOG = ELoggerFactory.getLogger(XStreamConfigReader.class);

	private final XStream xStream;

	public XStreamConfigReader(XStream xStream) {
		this.xStream = xStream;
	}

	@Override
	public MedusaConfigurationElement read(InputStream input) throws ConfigLoaderException {
		// Closing this reader also closes the caller's input stream.
		try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
			String fileContent = CharStreams.toString(reader);
			// The cast expects the XML root to map to MedusaConfigurationElement, and a
			// ClassCastException from another root type is not caught here.
			return (MedusaConfigurationElement) xStream.fromXML(fileContent);
		} catch (XStreamException e) {
			String errorMessage = extractMessageFromXStreamException(e);
			LOG.warn(LogTypes.CONFIGURATION_ERROR,"Error parsing configuration file; " + errorMessage, e);
			throw new ConfigLoaderException(errorMessage, e);
		} catch (IOException e) {
			throw new ConfigLoaderException("Unable to read config: " + e.getMessage(), e);
		}
	}

	private String extractMessageFromXStreamException(XStreamException e) {
		// A blank message is replaced by a generic one. Otherwise the simple class name is
		// prefixed, e.g. "ConversionException: " followed by the message.
		return StringUtils.isBlank(e.getMessage()) ? "Provided file is not a valid XML document." :
				e.getClass().getSimpleName() + ": " + e.getMessage();
	}
}

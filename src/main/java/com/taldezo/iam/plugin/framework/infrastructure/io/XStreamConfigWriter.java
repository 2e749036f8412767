/*
 * Serializes a MedusaConfigurationElement as pretty-printed UTF-8 XML through the injected
 * XStream. The public method wraps the stream in a UTF-8 writer. The private one writes the
 * declaration, the marshalled element and a trailing newline, mapping XStream and IO failures to
 * ConfigWriterException.
 */
package com.taldezo.iam.plugin.framework.infrastructure.io;

import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Write IAM configuration into a file format using XStream library.
 */
public class XStreamConfigWriter implements ConfigWriter {

	private final XStream xStream;

	public XStreamConfigWriter(XStream xStream) {
		this.xStream = xStream;
	}

	@Override
	public void write(MedusaConfigurationElement config, OutputStream out) throws ConfigWriterException {
		// Closing this writer also closes the caller's stream.
		try (OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
			write(config, writer);
		} catch (IOException e) {
			throw new ConfigWriterException("Cannot write config: " + e.getMessage(), e);
		}
	}

	private void write(MedusaConfigurationElement configToWrite, Writer writer) throws ConfigWriterException {
		PrettyPrintWriter xwriter = new PrettyPrintWriter(writer);
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xStream.marshal(configToWrite, xwriter);
			writer.write('\n');
		} catch (XStreamException e) {
			String errorMsg = "Failed to write XML configuration: " + e.getMessage();
			throw new ConfigWriterException(errorMsg, e);
		} catch (IOException e) {
			throw new ConfigWriterException("Unable to write config: " + e.getMessage(), e);
		} finally {
			// Closing the PrettyPrintWriter in finally also closes the underlying writer, even
			// after a failure.
			xwriter.close();
		}
	}
}

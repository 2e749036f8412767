/*
 * Dumps a MedusaConfigurationElement as UTF-8 YAML with snakeyaml-engine, using
 * IamConfigurationRepresenter to map the element to nodes and the settings from dumpSettings. IO
 * errors raised inside the stream writer are rethrown as FailureException, so they escape the dump
 * call. There they are caught, together with IO and YAML errors, as one ConfigWriterException.
 */
package com.taldezo.iam.plugin.framework.infrastructure.io;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.IamConfigurationRepresenter;
import com.taldezo.iam.system.config.IamYamlSchema;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.YamlOutputStreamWriter;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;
import org.snakeyaml.engine.v2.nodes.Tag;

/**
 * Write IAM plugin configuration into yaml format.
 */
public class YamlConfigWriter implements ConfigWriter {

	private static final ELogger LOG = ELoggerFactory.getLogger(YamlConfigWriter.class);

	@Override
	public void write(MedusaConfigurationElement config, OutputStream out) throws ConfigWriterException {
		LOG.debug("Exporting configuration to YAML format.");
		DumpSettings dumpSettings = dumpSettings();
		// try-with-resources closes the YAML writer, and with it the caller's stream, after the
		// dump.
		try (YamlOutputStreamWriter writer = yamlOutputStreamWriter(out)) {
			Dump yamlWriter = new Dump(dumpSettings, new IamConfigurationRepresenter(dumpSettings, config));
			yamlWriter.dump(config, writer);
		} catch (IOException | YamlEngineException | FailureException e) {
			throw new ConfigWriterException("Failed to write plugin configuration file in YAML format: " +
					e.getMessage(), e);
		}
	}

	/**
	 * Block style, an explicit map root tag, no line splitting, keys up to 1024 characters kept as
	 * simple keys, and the IAM schema. It is public and static, so other code can dump with the
	 * same settings without an instance.
	 */
	public static DumpSettings dumpSettings() {
		return DumpSettings.builder()
				.setDefaultFlowStyle(FlowStyle.BLOCK)
				.setExplicitRootTag(Optional.of(Tag.MAP))
				.setSplitLines(false)
				.setMaxSimpleKeyLength(1024)
				.setSchema(new IamYamlSchema())
				.build();
	}

	private static YamlOutputStreamWriter yamlOutputStreamWriter(OutputStream out) {
		return new YamlOutputStreamWriter(out, StandardCharsets.UTF_8) {
			@Override
			public void processIOException(IOException e) {
				throw new FailureException(e);
			}
		};
	}
}

/*
 * Parses a YAML stream into plain objects with a freshly built loader that uses the IAM schema,
 * allows no aliases and caps input at 20 × 1024 × 1024 code points.
 */
package com.taldezo.iam.system.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/**
 * Factory for the snakeYaml loader, which is created anew depending on the stream size.
 */
public class YamlLoaderFactory {
	private static final int MAX_FILESIZE_FOR_USING_MARKS = (1024 * 1024) * 10;// 10MB
	private static final int MAX_FILESIZE = (1024 * 1024) * 20;// 20MB

	public static Object loadFromInputStream(InputStream yamlStream) {
		long fileSize = getFileSize(yamlStream);
		return yamlLoader(fileSize).loadFromInputStream(yamlStream);
	}

	private static long getFileSize(InputStream yamlStream) {
		try {
			return yamlStream.available();
		} catch (IOException e) {
			// available() is only an estimate; on IOException the size 1 falls below the 10 MB
			// threshold, so marks stay on.
			return 1;
		}
	}

	private static Load yamlLoader(long size) {
		// Marks, which give error positions, are turned off only for streams reporting 10 MB or
		// more.
		return new Load(
				LoadSettings.builder()
						.setMaxAliasesForCollections(0)
						.setLabel("IAM Configuration")
						.setUseMarks(size < MAX_FILESIZE_FOR_USING_MARKS)
						.setCodePointLimit(MAX_FILESIZE)
						.setEnvConfig(Optional.empty())
						.setSchema(new IamYamlSchema())
						.build()
		);
	}
}

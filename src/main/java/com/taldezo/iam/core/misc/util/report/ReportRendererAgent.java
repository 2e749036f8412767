/*
 * Renders one report into a file in the output directory, naming it from the given base name plus
 * the renderer's suffix. When a working directory is configured, the renderer writes there first
 * and the finished file is then moved into the output directory. The language passed to the
 * renderer is read from the parameter map under an optional attribute name. IO and rendering
 * failures are wrapped in FailureException.
 */
package com.taldezo.iam.core.misc.util.report;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Renders a single report for a single user and provides created report file path.
 */
public class ReportRendererAgent {

	private static final ELogger LOG = ELoggerFactory.getLogger(ReportRendererAgent.class);

	private final ReportRenderer renderer;
	private final Optional<Path> workingDir;
	private final Path outputDir;

	public ReportRendererAgent(ReportRenderer renderer, Path outputDir, Optional<Path> workingDir) {
		this.renderer = renderer;
		this.outputDir = outputDir;
		this.workingDir = workingDir;
	}

	/**
	 * Render and returns path of created report file.
	 */
	public Path render(Map<String, Object> templateParameters, Optional<String> languageAttributeName, FileName fileNameWithoutExtension) {

		FileName fileName = fileNameWithoutExtension.append(renderer.fileNameSuffix());
		Path outputFile = outputDir.resolve(fileName.value());
		Optional<Path> workingFile = workingFile(fileName.value());

		try {
			// Writes to the working file when one is configured, otherwise directly to the final
			// output file.
			try (OutputStream os = Files.newOutputStream(workingFile.orElse(outputFile))) {
				renderer.renderReport(language(templateParameters, languageAttributeName), templateParameters, os);
				if (workingFile.isPresent()) {
					// The move runs only after renderReport returns normally, so a failed render
					// leaves its partial file in the working directory. Files.move without options
					// fails if the output file already exists, and that error surfaces as a
					// FailureException.
					Files.move(workingFile.get(), outputFile);
				}
				LOG.debug("Rendered new file: " + outputFile);
				return outputFile;
			}
		} catch (IOException | ReportRendererException e) {
			throw new FailureException("Failed to render: " + outputFile, e);
		}
	}

	private Optional<Path> workingFile(String fileName) {
		if (workingDir.isPresent()) {
			try {
				// Runs on every call, and Files.createDirectories does nothing when the directory
				// already exists.
				Files.createDirectories(workingDir.get());
			} catch (IOException e) {
				throw new FailureException(e);
			}
		}
		return workingDir.map(d -> d.resolve(fileName));
	}

	private String language(Map<String, Object> templateParameters, Optional<String> languageAttributeName) {
		// Yields null when no attribute name is given, the key is absent, or the value is not a
		// String. For example, name "lang" mapped to "de" yields "de", while a non-String value
		// yields null.
		return languageAttributeName.flatMap(n -> Optional.ofNullable(templateParameters.get(n)))
				.filter(String.class::isInstance)
				.map(String.class::cast)
				.orElse(null);
	}

}

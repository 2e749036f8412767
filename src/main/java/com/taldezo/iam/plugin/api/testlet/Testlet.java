/*
 * Defines a runnable check of a plugin configuration together with the result it returns. A caller
 * first asks areRequiredPropertiesConfigured; when that is false it shows
 * getRequiredPropertiesMissingMessage instead of calling performTest, and close is the hook for
 * releasing resources afterwards. A result holds one of three outcomes, a title and an HTML
 * message, and a failed result may also hold the exception, which getStacktraceAsHtml can render.
 */
package com.taldezo.iam.plugin.api.testlet;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A test of a plugin configuration that an administrator can run from the config editor (for
 * example a connection test), named by a {@code @TestletProperty}. Implementations need a public
 * no-argument constructor; fields annotated with {@code @TestletInput} are asked from the user
 * before the test runs when the type is {@link TestletType#INPUT}.
 */
public interface Testlet {

	/**
	 * Runs the test on the configuration as it is in the given environment and context.
	 */
	TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConfigurationException;

	/**
	 * Defaults to RESULT, so an implementation that asks the user for input must override this and
	 * return INPUT.
	 */
	default TestletType getType() {
		return TestletType.RESULT;
	}

	/**
	 * False when the configuration lacks what the test needs; the test is then not run.
	 */
	default boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) {
		// The default accepts any configuration, so performTest always runs unless an
		// implementation overrides this check.
		return true;
	}

	default String getRequiredPropertiesMissingMessage() {
		return "Please configure all mandatory properties.";
	}

	/**
	 * Releases what the test holds; called when its result is no longer shown.
	 */
	default void close() {
	}

	/**
	 * Whether the test just shows a result or first asks for input.
	 */
	enum TestletType {
		RESULT,
		INPUT
	}

	/**
	 * The outcome of a test: its type, a title and an HTML message, and the exception that made it fail, if any.
	 */
	final class TestletResult {

		public enum TestResult {
			SUCCESSFUL("success"),
			WARNING("warning"),
			FAILED("failure");

			private final String color;

			TestResult(String color) {
				this.color = color;
			}

			/**
			 * The style name with which the result is shown.
			 */
			public String getColor() {
				return color;
			}
		}

		private final TestResult resultType;
		private final String testletTitle;
		private final String htmlMessage;
		private final Throwable throwable;

		public TestletResult(TestResult resultType, String testletTitle, String htmlMessage) {
			this.resultType = resultType;
			this.testletTitle = testletTitle;
			this.htmlMessage = htmlMessage;
			// A result built this way never holds an exception, so getThrowable is empty even when
			// the type is FAILED.
			this.throwable = null;
		}

		/**
		 * A failed result caused by the given exception.
		 */
		public TestletResult(String testletTitle, String htmlMessage, Throwable throwable) {
			// This constructor always sets FAILED, so an exception can only be attached to a
			// failed result.
			this.resultType = TestResult.FAILED;
			this.testletTitle = testletTitle;
			this.htmlMessage = htmlMessage;
			this.throwable = throwable;
		}

		public TestResult getResultType() {
			return resultType;
		}

		public String getTestletTitle() {
			return testletTitle;
		}

		public String getHtmlMessage() {
			return htmlMessage;
		}

		public Optional<Throwable> getThrowable() {
			// Wraps the field, which may be null, so callers never receive null.
			return Optional.ofNullable(throwable);
		}

		/**
		 * The stack trace of the throwable, escaped for HTML, one line per frame.
		 */
		public static String getStacktraceAsHtml(Throwable throwable) {
			StringWriter trace = new StringWriter();
			// Writes the whole trace, including its causes, into an in-memory writer; a null
			// throwable fails here with NullPointerException.
			throwable.printStackTrace(new PrintWriter(trace));
			// Escaping keeps characters such as < in exception messages from being read as markup,
			// and the pre element keeps the trace's line breaks and indentation.
			return "<pre>" + StringEscapeUtils.escapeHtml4(trace.toString()) + "</pre>";
		}
	}
}

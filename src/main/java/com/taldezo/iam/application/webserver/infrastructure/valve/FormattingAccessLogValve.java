/*
 * Tomcat access-log valve that writes either Tomcat's pattern-based lines (SIMPLE) or one JSON
 * line per request (STRUCTURED). In structured mode the constructor builds a fixed list of
 * appenders and installs it as the parent's logElements and cachedElements. Each appender is a
 * Tomcat access-log element that can also parse its own text into a StructuredAccessLog field. For
 * each request, structuredLog runs every appender into one shared buffer, parses the text into the
 * builder, adds the log label, serializes the result and passes the JSON to log(CharArrayWriter),
 * where subclasses write it out. setPattern is ignored in structured mode, because Tomcat's
 * setPattern would rebuild the installed elements from the pattern.
 */
package com.taldezo.iam.application.webserver.infrastructure.valve;

import com.taldezo.iam.application.parameters.domain.model.LogFormat;
import com.taldezo.iam.application.webserver.infrastructure.logs.StructuredAccessLog;
import com.taldezo.iam.application.webserver.infrastructure.logs.WebserverLogSerializer;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.annotation.Nullable;

import java.io.CharArrayWriter;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.AbstractAccessLogValve;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides access-log formatting for the webserver. Output streaming is implemented by the subclasses.
 */
public abstract class FormattingAccessLogValve extends AccessLogValve {

	private static final ELogger LOG = ELoggerFactory.getLogger(FormattingAccessLogValve.class);
	private static final String ACCESS_LOG_PROGRAM = "access";

	/**
	 * Empty in SIMPLE mode; in STRUCTURED mode it is fixed at construction and iterated in list
	 * order for every request.
	 */
	private final List<AccessLogAppender> accessLogAppenders;
	private final LogFormat formatterType;

	protected FormattingAccessLogValve(LogFormat formatterType) {
		this.formatterType = formatterType;
		// The mode is decided once here; log, setPattern and the element arrays all follow this
		// same value.
		if (formatterType == LogFormat.STRUCTURED) {
			accessLogAppenders = createStructuredLogAppenderList();
			// Tomcat uses two types of access log elements. These super fields are read by Tomcat for building
			// access log lines, hence we need to fill them in with our appenders.
			super.logElements = accessLogAppenders.toArray(AbstractAccessLogValve.AccessLogElement[]::new);
			// Only the appenders whose Tomcat base class implements CachedElement are placed in
			// this array.
			super.cachedElements = accessLogAppenders
				.stream().filter(appender -> appender instanceof AbstractAccessLogValve.CachedElement)
				.toArray(AbstractAccessLogValve.CachedElement[]::new);
		} else {
			// In SIMPLE mode the parent's elements come from the pattern passed to setPattern.
			accessLogAppenders = List.of();
		}
	}

	public LogFormat getFormatterType() {
		return formatterType;
	}

	@Override
	public void log(Request request, Response response, long processingTimeNanos) {
		// Any LogFormat value other than SIMPLE and STRUCTURED throws IllegalStateException on
		// every request.
		switch(formatterType) {
			case SIMPLE:
				super.log(request, response, processingTimeNanos);
				break;
			case STRUCTURED:
				structuredLog(request, response, processingTimeNanos);
				break;
			default:
				throw new IllegalStateException("Unhandled formatter type: " + formatterType);
		}
	}

	private void structuredLog(@NonNull Request request, @NonNull Response response, long processingTimeNanos) {
		// Structured mode skips the parent's log method, so the enable, state and condition
		// filtering is repeated here.
		if (!shouldLogRequest(request)) {
			return;
		}
		var accessLogBuilder = StructuredAccessLog.builder().program(ACCESS_LOG_PROGRAM);

		// Closing a CharArrayWriter releases nothing; the try block only limits the buffer's
		// scope, and 1024 is an initial capacity that grows as needed.
		try (CharArrayWriter resultWriter = new CharArrayWriter(1024)) {
			for(var appender : accessLogAppenders) {
				appender.addElement(resultWriter, request, response, processingTimeNanos);
				// Parsing happens right after each element writes, so the builder receives exactly
				// that element's text.
				appendElementToBuilder(appender, accessLogBuilder, resultWriter.toString());
				// Without the reset, text would build up, and the second appender would parse the
				// timestamp followed by the local address.
				resultWriter.reset();
			}

            // Not part of the elements, but we need to set it explicitly
			IamSystemProperties.getLogLabel().ifPresent(accessLogBuilder::label);

			// An empty Optional means no line is written for this request.
			var jsonString = WebserverLogSerializer.writeLogAsJsonString(accessLogBuilder.build());
			jsonString.ifPresent(json -> {
				// Reuse the writer for the serialized JSON line
				resultWriter.reset();
				resultWriter.append(json);

				// Calls the overload that subclasses override, for example to print to the
				// console.
				log(resultWriter);
			});
		}
	}

	@Override
	public void setPattern(String pattern) {
		// For simple formatter log, we need to pass the pattern to tomcat
		// For structured logs we parse the access-log contents explicitly, hence we ignore the pattern
		if (formatterType == LogFormat.SIMPLE) {
			super.setPattern(pattern);
		}
	}

	private static void appendElementToBuilder(AccessLogAppender appender,
		StructuredAccessLog.StructuredAccessLogBuilder accessLogBuilder, String content) {
		// Throwable is caught, so one bad field (such as a NumberFormatException for a port of
		// "abc") only leaves that field out, and the remaining appenders still run.
		try {
			appender.appendElementToBuilder(accessLogBuilder, content);
		} catch (Throwable e) {
			LOG.error(EDefaultLogType.GENERIC_LOG_TYPE,
				String.format("Failed to parse generated access log content for appender type %s. Cause: %s",
					appender.getClass(), e.getMessage()));
			// The raw text appears only at debug level; the error line carries just the appender
			// class and the message.
			LOG.debug("Unparseable access log content: " + content, e);
		}
	}

	/**
	 * Allow or deny logging a request based on attributes set on the request. Similar to a simplified version
	 * of what the parent class does.
	 */
	private boolean shouldLogRequest(Request request) {
		// A request is logged only if the valve is enabled, its state is available, the
		// conditionIf attribute (when configured) is present and the condition attribute (when
		// configured) is absent. For example, with conditionIf "x", a request without attribute x
		// is skipped.
		return getEnabled() && getState().isAvailable() && isRequestOnAllowList(request, getConditionIf()) && !isRequestOnDenyList(request, getCondition());
	}

	/**
	 * With no attribute name configured, every request passes.
	 */
	private static boolean isRequestOnAllowList(Request request, @Nullable String conditionAttribute) {
		return Optional.ofNullable(conditionAttribute)
			.map(c -> request.getRequest().getAttribute(c) != null).orElse(true);
	}

	/**
	 * With no attribute name configured, no request is denied.
	 */
	private static boolean isRequestOnDenyList(Request request, @Nullable String conditionAttribute) {
		return Optional.ofNullable(conditionAttribute)
			.map(c -> request.getRequest().getAttribute(c) != null).orElse(false);
	}

	/**
	 * Each appender fills its own builder fields, so the order only sets the sequence of parsing
	 * and of error messages.
	 */
	private List<AccessLogAppender> createStructuredLogAppenderList() {
		return List.of(
			new DateAndTimeElementAppender(),
			new LocalAddressElementAppender(),
			new RemoteAddressElementAppender(),
			new PeerAddressElementAppender(),
			new RemotePortElementAppender(),
			new LocalPortElementAppender(),
			new HostElementAppender(),
			new ProtocolElementAppender(),
			new LocalServerNameElementAppender(),
			new ElapsedTimeElementAppender(),
			new FirstByteTimeElementAppender(),
			new ByteSentElementAppender(),
			new MethodElementAppender(),
			// Response info
			new HttpStatusCodeElementAppender(),
			// Request info
			new PathElementAppender(),
			new QueryElementAppender(),
			new SessionIdElementAppender(),
			// User and auth info
			new UserElementAppender(),
			// Connection related info
			new ThreadNameElementAppender(),
			new ConnectionStatusElementAppender(),
			// Headers
			new HeaderElementAppender(AccessLogHeaderType.REFERER),
			new HeaderElementAppender(AccessLogHeaderType.USER_AGENT),
			new HeaderElementAppender(AccessLogHeaderType.ACCEPT_LANGUAGE)
			);
	}

	/**
	 * Built directly on AccessLogElement, not on a Tomcat element, because it computes its own end
	 * time.
	 */
	private static final class DateAndTimeElementAppender implements AccessLogAppender {

		@Override
		public void addElement(CharArrayWriter buf, Request request, Response response,
			long processingTimeNanos) {
			// The request end time is derived from the request's start time plus the processing time
			long requestEndTime = request.getCoyoteRequest().getStartTime() +
				TimeUnit.NANOSECONDS.toMillis(processingTimeNanos);
			buf.append(
				WebserverLogSerializer.instantToIso8601Timestamp(Instant.ofEpochMilli(requestEndTime)));
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// The same ISO-8601 string fills both the timestamp field and the time field.
			builder.timestamp(content)
				.time(content);
		}
	}

	/**
	 * The "remote" and "peer" arguments select which of Tomcat's two remote-address forms each of
	 * the two appenders reports.
	 */
	private final class RemoteAddressElementAppender extends AbstractAccessLogValve.RemoteAddrElement implements
		AccessLogAppender {
		private RemoteAddressElementAppender() {
			super("remote");
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// filterEmptyContent turns "", "-" or "null" into null, so a placeholder is never
			// stored as an address.
			builder.remoteAddress(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private final class PeerAddressElementAppender extends AbstractAccessLogValve.RemoteAddrElement implements
		AccessLogAppender {

		private PeerAddressElementAppender() {
			super("peer");
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.peerAddress(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private final class RemotePortElementAppender extends AbstractAccessLogValve.PortElement implements
		AccessLogAppender {

		private RemotePortElementAppender() {
			super("remote");
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// For example "8443" becomes 8443, and "-" or a blank becomes 0.
			builder.remotePort(AccessLogAppender.safeParseInteger(content));
		}
	}

	private final class LocalPortElementAppender extends AbstractAccessLogValve.PortElement implements
		AccessLogAppender {

		private LocalPortElementAppender() {
			super("local");
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// Uses the same parsing as the remote port, so a missing local port is reported as 0.
			builder.localPort(AccessLogAppender.safeParseInteger(content));
		}
	}

	private final class HostElementAppender extends AbstractAccessLogValve.HostElement implements AccessLogAppender {

		private HostElementAppender() {
			super();
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.remoteHostName(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private final class ProtocolElementAppender extends AbstractAccessLogValve.ProtocolElement implements
		AccessLogAppender {

		private ProtocolElementAppender() {
			super();
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.requestProtocol(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private final class LocalServerNameElementAppender extends AbstractAccessLogValve.LocalServerNameElement implements
		AccessLogAppender {

		private LocalServerNameElementAppender() {
			super();
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.localServerName(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class ElapsedTimeElementAppender extends AbstractAccessLogValve.ElapsedTimeElement implements
		AccessLogAppender {

		private ElapsedTimeElementAppender() {
			// Report elapsed time in millis
			super(AbstractAccessLogValve.ElapsedTimeElement.Style.MILLISECONDS);
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.elapsedTimeMillis(AccessLogAppender.safeParseLong(content));
		}
	}

	private static final class LocalAddressElementAppender extends AbstractAccessLogValve.LocalAddrElement implements
		AccessLogAppender {

		private LocalAddressElementAppender() {
			super(false);
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.localAddress(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class ByteSentElementAppender extends AbstractAccessLogValve.ByteSentElement implements
		AccessLogAppender {

		private ByteSentElementAppender() {
			super(/*conversion*/false);
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// safeParseLong turns "-" or a blank into 0, so a response with no body is reported as
			// 0 bytes.
			builder.bytesSent(AccessLogAppender.safeParseLong(content));
		}
	}

	private static final class FirstByteTimeElementAppender extends AbstractAccessLogValve.FirstByteTimeElement implements
		AccessLogAppender {

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// Use -1 if no first byte time is available
			var filteredContent = AccessLogAppender.filterEmptyContent(content);
			// Unlike the other numeric fields, which turn a placeholder into 0, this field uses
			// -1, so a missing value differs from zero.
			if (filteredContent == null) {
				builder.firstByteTime(-1L);
			} else {
				builder.firstByteTime(AccessLogAppender.safeParseLong(filteredContent));
			}
		}
	}

	private static final class MethodElementAppender extends AbstractAccessLogValve.MethodElement implements
		AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.requestMethod(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class HttpStatusCodeElementAppender extends AbstractAccessLogValve.HttpStatusCodeElement implements
		AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.httpStatusCode(AccessLogAppender.safeParseInteger(content));
		}
	}

	private static final class PathElementAppender extends AbstractAccessLogValve.RequestURIElement implements
		AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.requestPath(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class QueryElementAppender extends AbstractAccessLogValve.QueryElement implements
		AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.queryString(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class SessionIdElementAppender extends AbstractAccessLogValve.SessionIdElement implements
		AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.sessionId(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class UserElementAppender extends AbstractAccessLogValve.UserElement implements AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.remoteUser(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class ThreadNameElementAppender extends AbstractAccessLogValve.ThreadNameElement implements
		AccessLogAppender {
		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			builder.threadName(AccessLogAppender.filterEmptyContent(content));
		}
	}

	private static final class ConnectionStatusElementAppender extends AbstractAccessLogValve.ConnectionStatusElement implements
		AccessLogAppender {

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			// The raw text is stored without filtering, so a "-" placeholder is kept as it is.
			builder.connectionStatus(content);
		}
	}

	private static final class HeaderElementAppender extends AbstractAccessLogValve.HeaderElement implements
		AccessLogAppender {
		/**
		 * Selects both the header that Tomcat reads and the builder field that receives its value.
		 */
		private final AccessLogHeaderType type;

		private HeaderElementAppender(final AccessLogHeaderType type) {
			// The identifier is the HTTP header name, for example "User-Agent".
			super(type.getIdentifier());
			this.type = type;
		}

		@Override
		public void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) {
			var filteredContent = AccessLogAppender.filterEmptyContent(content);
			switch (type) {
					case REFERER:
						builder.referrer(filteredContent);
						break;
					case USER_AGENT:
						builder.userAgent(filteredContent);
						break;
					case ACCEPT_LANGUAGE:
						builder.acceptLanguage(filteredContent);
						break;
					default:
						// Reached only if a constant is added to AccessLogHeaderType without a
						// case here; the exception is caught and logged by the outer
						// appendElementToBuilder.
						throw new IllegalStateException(
							"Unhandled header type; " + type);
			}
		}
	}

	/**
	 * Lombok generates the constructor that takes the identifier and a getIdentifier accessor.
	 */
	@RequiredArgsConstructor
	@Getter
	protected enum AccessLogHeaderType {
		REFERER("Referer"),
		USER_AGENT("User-Agent"),
		ACCEPT_LANGUAGE("Accept-Language");

		private final String identifier;
	}

	/**
	 * Combines Tomcat's addElement, which writes the element's text, with a parser that moves that
	 * text into the builder.
	 */
	public interface AccessLogAppender extends AbstractAccessLogValve.AccessLogElement {
		/**
		 * May throw any exception; FormattingAccessLogValve.appendElementToBuilder catches it and
		 * logs it.
		 */
		void appendElementToBuilder(StructuredAccessLog.StructuredAccessLogBuilder builder, String content) throws Exception;

		static String filterEmptyContent(String content) {
			// Blank text, "null" and "-" become null, while anything else such as "GET" is
			// returned unchanged.
			return (StringUtils.isBlank(content) || "null".equals(content) || "-".equals(content)) ? null : content;
		}

		static int safeParseInteger(String content) throws NumberFormatException {
			var filteredString = filterEmptyContent(content);
			// Parses the unfiltered text, which is the same as the filtered text whenever it is
			// non-null; text with surrounding spaces, such as " 80", is not blank, so parseInt
			// throws.
			return filteredString == null ? 0 : Integer.parseInt(content);
		}

		static long safeParseLong(String content) throws NumberFormatException {
			var filteredString = filterEmptyContent(content);
			// Values outside the long range, or text that is not a number, throw
			// NumberFormatException, which the caller logs.
			return filteredString == null ? 0 : Long.parseLong(content);
		}
	}
}

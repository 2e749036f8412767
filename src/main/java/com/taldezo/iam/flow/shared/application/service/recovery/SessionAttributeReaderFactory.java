/*
 * Turns a ticket's indexed session attribute entries into a lazy, sequential stream of
 * SessionAttributeReader objects, one per index starting at 0. Each hasNext call reads the class
 * name stored under the class key plus the current index and loads that class. It checks that the
 * class is a UserSessionScopedFlowAttribute, finds its public deserializeSessionAttribute(Map)
 * method, checks the return type and wraps the method together with the index. The stream ends at
 * the first index where any step fails. A missing entry ends it silently, while every other
 * failure is reported through the warning consumers.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig.TICKET_KEY_SESSION_ATTRIBUTE_CLASS;

/**
 * The iterator is single-use: index and next are mutable state that hasNext advances, so each
 * instance belongs to exactly one stream.
 */
final class SessionAttributeReaderFactory implements Iterator<SessionAttributeReader> {

    private static final ELogger LOG = ELoggerFactory.getLogger(SessionAttributeReaderFactory.class);
    private static final String IGNORING = "Ignoring session attribute: ";

    private final Ticket ticket;
    private final Consumer<String> warnLogger;
    private final BiConsumer<String, Exception> warnLoggerWithException;

    /**
     * Zero-based position of the ticket entry to read. It grows by one on every hasNext call,
     * whether or not a reader was built.
     */
    private int index;
    /**
     * Holds the reader loaded by the latest hasNext call, which next hands out.
     */
    private Optional<SessionAttributeReader> next = Optional.empty();

    private SessionAttributeReaderFactory(Ticket ticket, Consumer<String> warnLogger, BiConsumer<String, Exception> warnLoggerWithException) {
        this.ticket = ticket;
        this.warnLogger = warnLogger;
        this.warnLoggerWithException = warnLoggerWithException;
    }

    /**
     * Production entry point, where both warning consumers write to the class logger at the
     * generic log type.
     */
    static Stream<SessionAttributeReader> sessionAttributeReaderFactory(Ticket ticket) {
        Consumer<String> warnLogger = SessionAttributeReaderFactory::logWarn;
        BiConsumer<String, Exception> warnLoggerWithException = SessionAttributeReaderFactory::logWarn;
        return sessionAttributeReaderFactory(ticket, warnLogger, warnLoggerWithException);
    }

    // package-private for testing
    @VisibleForTesting
    static Stream<SessionAttributeReader> sessionAttributeReaderFactory(Ticket ticket, Consumer<String> warnLogger, BiConsumer<String, Exception> warnLoggerWithException) {
        // Each iterator() call builds a fresh factory at index 0. The stream is sequential because
        // readers come from one mutable iterator in index order.
        Iterable<SessionAttributeReader> iterable = () -> new SessionAttributeReaderFactory(ticket, warnLogger, warnLoggerWithException);
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    @Override
    public boolean hasNext() {
        // Loading happens here, not in next, and it advances index. Calling hasNext twice without
        // next therefore reads indices 0 and 1 and keeps only the reader for 1.
        next = loadAttributeReader();
        return next.isPresent();
    }

    @Override
    public SessionAttributeReader next() {

        // Returns whatever the last hasNext loaded without advancing or clearing it, so repeated
        // next calls return the same reader.
        if (next.isPresent()) {
            return next.get();
        }

        throw new NoSuchElementException("Check with hasNext() before calling next()");
    }

    private Optional<SessionAttributeReader> loadAttributeReader() {

        // An empty result at any step short-circuits the chain, so an unreadable entry ends the
        // stream instead of being skipped.
        Optional<SessionAttributeReader> reader = loadAndCheckClass().flatMap(this::findCreatorMethod)
            .map(creatorMethod -> SessionAttributeReader.sessionAttributeReader(creatorMethod, index));

        // The increment comes after the reader captured the index, so the reader and any warning
        // logged during this load refer to the same entry.
        index++;

        return reader;
    }

    private Optional<String> tryExtractClassName(KeyMultiValue classAttribute) {
        // A class name that is null or empty gives a warning and an empty result.
        return notEmptyStringOrLog(classAttribute.getFirstValue(), IGNORING + "Class name was empty for index [" + index + "]");
    }

    private Optional<Class<?>> loadAndCheckClass() {
        return nextClassAttribute()
            .flatMap(this::tryExtractClassName)
            .flatMap(this::loadClass)
            .filter(this::isFlowAttributeClass);
    }

    private Optional<Method> findCreatorMethod(Class<?> clazz) {
        return loadMethod(clazz).filter(this::checkCreatorMethod);
    }

    private boolean checkCreatorMethod(Method method) {

        Class<?> creatorMethodReturnType = method.getReturnType();

        // This check guarantees that invoking the method yields a UserSessionScopedFlowAttribute.
        if (!flowAttributeClass().isAssignableFrom(creatorMethodReturnType)) {
            warning(IGNORING + "Creator method has a return type which is not assignable to [" + flowAttributeClass().getName() + "]: " +
                creatorMethodReturnType);
            return false;
        }

        return true;
    }

    private Optional<Method> loadMethod(Class<?> clazz) {

        try {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is exactly Map.
            return Optional.of(clazz.getMethod("deserializeSessionAttribute", Map.class));
        } catch (NoSuchMethodException | SecurityException e) {
            warning(IGNORING + "Creator method not found or not accessible:", e);
            return Optional.empty();
        }
    }

    private boolean isFlowAttributeClass(Class<?> clazz) {

        if (!flowAttributeClass().isAssignableFrom(clazz)) {
            warning(IGNORING + "Class is not assignable to [" + flowAttributeClass().getName() + "]: " + clazz);
            return false;
        }

        return true;
    }

    private static Class<UserSessionScopedFlowAttribute> flowAttributeClass() {
        return UserSessionScopedFlowAttribute.class;
    }

    private Optional<Class<?>> loadClass(String className) {

        try {
            // Class.forName resolves the name through this class's loader and initializes the
            // class.
            return Optional.of(Class.forName(className));
        } catch (ClassNotFoundException e) {
            warning(IGNORING + "Could not restore session attribute for unknown class: [" + className + "]", e);
            return Optional.empty();
        }
    }

    private Optional<KeyMultiValue> nextClassAttribute() {
        // For example, index 2 reads the key "sessionAttributeClass2". An absent key yields empty
        // with no warning, which is the normal end of the stream.
        KeyMultiValue classAttribute = ticket.getValueForName(TICKET_KEY_SESSION_ATTRIBUTE_CLASS + index);
        return Optional.ofNullable(classAttribute);
    }

    private Optional<String> notEmptyStringOrLog(String string, String logMessage) {

        if (Strings.isNullOrEmpty(string)) {
            warning(logMessage);
            return Optional.empty();
        }

        return Optional.of(string);
    }

    /**
     * Warnings go through the injected consumers so tests can capture them instead of the logger.
     */
    private void warning(String message) {
        warnLogger.accept(message);
    }

    private void warning(String message, Exception e) {
        warnLoggerWithException.accept(message, e);
    }

    private static void logWarn(String message) {
        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message);
    }

    private static void logWarn(String message, Exception e) {
        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message, e);
    }
}

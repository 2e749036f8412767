/*
 * Reads the key/value pairs of one numbered session attribute out of a Ticket as a lazy,
 * sequential stream. Each iterator probes the names sessionAttribute<attributeIndex>_<n> for n =
 * 0, 1, 2 and so on. It keeps entries with exactly two non-empty values as RawSessionAttributeItem
 * and stops at the first name that is missing or whose entry is rejected. Rejections go to a
 * warning consumer, which is the class logger unless a test supplies one.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

final class RawSessionAttributeFactory implements Iterator<RawSessionAttributeItem> {

    private static final ELogger LOG = ELoggerFactory.getLogger(RawSessionAttributeFactory.class);

    private final Consumer<String> warningLogger;
    private final Ticket ticket;
    private final int attributeIndex;
    /**
     * Next suffix to probe; it advances on every lookup, whether or not the name exists.
     */
    private int perAttributeIndex;
    private Optional<RawSessionAttributeItem> next = Optional.empty();

    static Stream<RawSessionAttributeItem> rawSessionAttributes(final Ticket ticket, final int attributeIndex) {
        return rawSessionAttributes(ticket, attributeIndex, m -> LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, m));
    }

    @VisibleForTesting
    static Stream<RawSessionAttributeItem> rawSessionAttributes(final Ticket ticket,
                                                                final int attributeIndex,
                                                                final Consumer<String> warningLogger) {
        final Iterable<RawSessionAttributeItem> iterable =
            () -> new RawSessionAttributeFactory(ticket, attributeIndex, warningLogger);
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    private RawSessionAttributeFactory(final Ticket ticket,
                                       final int attributeIndex,
                                       final Consumer<String> warningLogger) {
        this.ticket = ticket;
        this.warningLogger = warningLogger;
        this.attributeIndex = attributeIndex;
        perAttributeIndex = 0;
    }

    @Override
    public boolean hasNext() {
        // Each hasNext call reads and consumes one ticket entry, so hasNext and next must
        // alternate. The stream calls hasNext once before each next.
        next = loadNext();
        return next.isPresent();
    }

    @Override
    public RawSessionAttributeItem next() {
        // Returns the item cached by the last hasNext without advancing, so two next calls in a
        // row return the same item.
        if (next.isPresent()) {
            return next.get();
        }
        throw new NoSuchElementException("Check with hasNext() before calling next()");
    }

    private Optional<RawSessionAttributeItem> loadNext() {
        // An entry that fails the count or emptiness check yields empty, which hasNext reports as
        // the end, so later suffixes are not read.
        return loadNextKeyMultiValue()
            .filter(this::hasTwoValues)
            .flatMap(kmv -> RawSessionAttributeItem.rawSessionAttributeItem(extractKey(kmv), extractValue(kmv)));
    }

    private Optional<KeyMultiValue> loadNextKeyMultiValue() {
        // Example: attributeIndex 3 and perAttributeIndex 0 give sessionAttribute3_0; the next
        // probe is sessionAttribute3_1.
        final Optional<KeyMultiValue> kmv =
            Optional.ofNullable(ticket.getValueForName("sessionAttribute" + attributeIndex + "_" + perAttributeIndex));
        perAttributeIndex++;
        return kmv;
    }

    private boolean hasTwoValues(final KeyMultiValue kmv) {
        final int numberOfValues = kmv.getNumberOfValues();
        final int expectedNumberOfValues = 2;
        if (numberOfValues != expectedNumberOfValues) {
            warning("Ignoring Value: wrong number of values, expecting " + expectedNumberOfValues
                + " values but got " + numberOfValues + ": " + kmv);
            return false;
        }
        return true;
    }

    private Optional<String> extractKey(final KeyMultiValue kmv) {
        return notEmptyStringOrLog(kmv.getValues()[0], "ignoring session attribute key which is empty: " + kmv);
    }

    private Optional<String> extractValue(final KeyMultiValue kmv) {
        return notEmptyStringOrLog(kmv.getValues()[1], "ignoring session attribute value which is empty: " + kmv);
    }

    private Optional<String> notEmptyStringOrLog(final String string,
                                                 final String logMessage) {
        if (Strings.isNullOrEmpty(string)) {
            warning(logMessage);
            return Optional.empty();
        }
        return Optional.of(string);
    }

    private void warning(final String message) {
        warningLogger.accept(message);
    }
}

/*
 * Keeps an outbox of events in the EVENT_OUTBOX table through jOOQ: events are inserted with a
 * JSON payload, read back oldest first in batches, and deleted by id once handled. Every query and
 * insert is bound to the configured tenant. Timestamps are stored as nanoseconds since the epoch
 * through DbInstantConverter and turned back into Instants on read. Failures surface as
 * FailureException via wrapException.
 */
package com.taldezo.iam.common.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.api.domain.model.event.EventData.EventPayload;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.common.infrastructure.jackson.IamJsonSerialiser;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.DSLContext;
import org.jooq.Record;

import static com.taldezo.iam.base.api.domain.model.event.EventId.eventId;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.EVENT_OUTBOX;
import static java.time.Instant.now;

public final class EventOutboxRepositoryImpl implements EventOutboxRepository {

    /**
     * Called on every db() use, so each operation asks jooqProvider for a context.
     */
    private final Supplier<DSLContext> jooqDslProvider;

    /**
     * Written on insert and added to every filter, so tenants only see their own events.
     */
    private final TenantId tenantId;

    @Inject
    public EventOutboxRepositoryImpl(JooqConfig jooqConfig) {
        jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        tenantId = jooqConfig.tenantId();
    }

    @Override
    public void insert(EventOutboxInsertData insertData) {
        // Inserts run directly on the context, not inside jooqTransaction.
        wrapException(() -> insertEventsInternal(insertData),
                e -> new FailureException("Failed to insert event for " + insertData, e));
    }

    /**
     * Both event id and tenant must match, so an id from another tenant yields empty.
     */
    @VisibleForTesting
    Optional<EventData> findByEventId(EventId eventId) {
        return wrapException(() -> db().select()
                .from(EVENT_OUTBOX)
                .where(EVENT_OUTBOX.EVENT_ID.eq(eventId.value()))
                .and(EVENT_OUTBOX.TENANT_ID.eq(tenantId.tenantId()))
                .fetchOptional(this::toEventData),
                e -> new FailureException("Failed to find event with ID " + eventId, e));
    }

    @Override
    public void deleteByEventIds(Collection<EventId> eventIds) {
        // An empty collection returns without touching the database, which also avoids an empty IN
        // list.
        if (eventIds.isEmpty()) {
            return;
        }
        wrapException(() -> jooqTransaction(db()).execute(db -> deleteEvents(db, eventIds)),
                e -> new FailureException("Failed to delete event with IDs " + eventIds, e));
    }

    @Override
    public List<EventData> getNext(int limit) {
        // Zero or negative limits are refused before any query; for example limit 3 returns at
        // most the three oldest events.
        ViolationException.checkTrue(limit > 0, "event limit must be positive");
        // Ordering by creation time and then TIE_BREAKER keeps the order stable when two events
        // share a timestamp.
        return wrapException(() -> db().select()
                .from(EVENT_OUTBOX)
                .where(EVENT_OUTBOX.TENANT_ID.eq(tenantId.tenantId()))
                .orderBy(EVENT_OUTBOX.CREATED_AT.asc(), EVENT_OUTBOX.TIE_BREAKER.asc())
                .limit(limit)
                .fetch(this::toEventData),
                e -> new FailureException("Failed to fetch next " + limit + " events from outbox", e));
    }

    @Override
    public int count() {
        // Counts only this tenant's rows.
        return wrapException(() -> db().fetchCount(EVENT_OUTBOX, EVENT_OUTBOX.TENANT_ID.eq(tenantId.tenantId())),
                e -> new FailureException("Failed to count events in outbox", e));
    }

    private void deleteEvents(DSLContext db, Collection<EventId> eventIds) {
        // Ids are reduced to their string values for the IN condition; ids that match no row are
        // ignored.
        List<String> ids = eventIds.stream()
                .map(EventId::value)
                .toList();
        db.deleteFrom(EVENT_OUTBOX)
                .where(EVENT_OUTBOX.EVENT_ID.in(ids))
                .and(EVENT_OUTBOX.TENANT_ID.eq(tenantId.tenantId()))
                .execute();
    }

    private EventData toEventData(Record record) {
        // The event type comes back as a lambda over the stored name and the payload is parsed
        // from its JSON column.
        return EventData.builder()
                .eventId(eventId(record.get(EVENT_OUTBOX.EVENT_ID)))
                .eventType(() -> record.get(EVENT_OUTBOX.EVENT_TYPE))
                .payload(new EventPayload(IamJsonSerialiser.fromJson(record.get(EVENT_OUTBOX.PAYLOAD))))
                .createdAt(DbInstantConverter.toInstant(record.get(EVENT_OUTBOX.CREATED_AT)))
                .build();
    }

    private void insertEventsInternal(EventOutboxInsertData data) {
        // CREATED_AT is taken from the application clock at insert time and is the primary sort
        // key for getNext.
        db().insertInto(EVENT_OUTBOX)
                .set(EVENT_OUTBOX.EVENT_ID, data.eventId().value())
                .set(EVENT_OUTBOX.EVENT_TYPE, data.eventType().name())
                .set(EVENT_OUTBOX.PAYLOAD, IamJsonSerialiser.toJson(data.payload().value()))
                .set(EVENT_OUTBOX.TIE_BREAKER, data.tieBreaker())
                .set(EVENT_OUTBOX.TENANT_ID, tenantId.tenantId())
                .set(EVENT_OUTBOX.CREATED_AT, DbInstantConverter.toNanoSecondsSinceEpoch(now()))
                .execute();
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}

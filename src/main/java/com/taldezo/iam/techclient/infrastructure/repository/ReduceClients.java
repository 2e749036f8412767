/*
 * A stream Collector that folds database records into a HashMap keyed by Integer and turns that
 * map into the result. The caller supplies both steps: the accumulator decides which key a record
 * goes to and how repeated keys merge, and the finisher maps the full map to the result.
 * SupplyInstances and SupplySingleInstance match the finisher type.
 */
package com.taldezo.iam.techclient.infrastructure.repository;

import org.jooq.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import static java.util.stream.Collector.Characteristics.UNORDERED;

/**
 * A JOOQ record collector that accumulates records into a map keyed by primary key and finishes it into a result.
 */
public final class ReduceClients<S, R> implements Collector<Record, Map<Integer, S>, R> {

    /**
     * Gets a fresh, empty HashMap for each collect and must add or merge entries itself.
     */
    private final BiConsumer<Map<Integer, S>, Record> accumulator;

    private final Function<Map<Integer, S>, R> finisher;

    public ReduceClients(BiConsumer<Map<Integer, S>, Record> accumulator, Function<Map<Integer, S>, R> finisher) {
        this.accumulator = accumulator;
        this.finisher =  finisher;
    }

    @Override
    public Supplier<Map<Integer, S>> supplier() {
        return HashMap::new;
    }

    @Override
    public BiConsumer<Map<Integer, S>, Record> accumulator() {
        return accumulator;
    }

    /**
     * The combiner throws, so this collector works only on sequential streams.
     */
    @Override
    public BinaryOperator<Map<Integer, S>> combiner() {
        return (a, b) -> {
            throw new UnsupportedOperationException("parallel streams are not supported");
        };
    }

    @Override
    public Function<Map<Integer, S>, R> finisher() {
        return finisher;
    }

    /**
     * IDENTITY_FINISH is absent, so the stream always calls the finisher on the filled map.
     */
    @Override
    public Set<Characteristics> characteristics() {
        return Set.of(UNORDERED);
    }
}

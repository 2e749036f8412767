/*
 * Wraps a DSLContext so callers can run work inside a jOOQ transaction. The work receives a
 * DSLContext derived from the transaction's own configuration. It must issue its statements
 * through that context rather than the outer one for them to join the transaction.
 */
package com.taldezo.iam.database.infrastructure;

import java.util.function.Consumer;
import java.util.function.Function;

import org.jooq.DSLContext;

/**
 * Runs work in one database transaction: committed when the work returns, rolled back when it throws.
 */
public final class JooqTransaction {

    private final DSLContext db;

    private JooqTransaction(DSLContext db) {
        this.db = db;
    }

    public static JooqTransaction jooqTransaction(DSLContext db) {
        return new JooqTransaction(db);
    }

    public <T> T executeAndReturn(Function<DSLContext, T> work) {
        return db.transactionResult(configuration -> work.apply(configuration.dsl()));
    }

    public void execute(Consumer<DSLContext> work) {
        db.transaction(configuration -> work.accept(configuration.dsl()));
    }
}

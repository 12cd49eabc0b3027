package com.mirilor.mc.calculator.free.memory;

import java.io.Serializable;

/**
 * Immutable history row; id is the database _id and is ignored when the entry is passed to
 * HistoryStore.addEntry.
 */
public class HistoryEntry implements Serializable {
    private final long id;
    private final String expression;
    private final String result;
    private final String data;

    HistoryEntry(long id, String expression, String result, String data) {
        this.id = id;
        this.expression = expression;
        this.result = result;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getExpression() {
        return expression;
    }

    long getId() {
        return id;
    }

    public String getResult() {
        return result;
    }
}

/*
 * Holds one immutable history record of database id, expression, result and date strings, all
 * fixed at construction; Serializable lets the record be written to object streams, and the id
 * getter stays package-private.
 */
package com.mirilor.mc.calculator.free.memory;

import java.io.Serializable;

public class HistoryEntry implements Serializable {
    private final long id;
    private final String expression;
    private final String result;
    private final String date;

    HistoryEntry(long id, String expression, String result, String date) {
        this.id = id;
        this.expression = expression;
        this.result = result;
        this.date = date;
    }

    public String getDate() {
        return date;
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

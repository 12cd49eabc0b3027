package com.mirilor.mc.calculator.free.rpn;

import java.io.Serializable;

/**
 * All fields are final, so an entry never changes after construction; getId is visible only
 * inside this package.
 */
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

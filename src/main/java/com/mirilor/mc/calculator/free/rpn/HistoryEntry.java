package com.mirilor.mc.calculator.free.rpn;

import java.io.Serializable;

/**
 * All fields are final, so an entry never changes after construction; getTime is visible only
 * inside this package.
 */
public class HistoryEntry implements Serializable {
    private final long time;
    private final String expression;
    private final String result;
    private final String date;

    HistoryEntry(long time, String expression, String result, String date) {
        this.time = time;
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

    long getTime() {
        return time;
    }

    public String getResult() {
        return result;
    }
}

/*
 * Immutable value for one history row as HistoryStore reads and writes it: id, expression text,
 * result text and date string, set once in the constructor and only read afterwards.
 */
package app.timeconvert;

/**
 * One row of the time calculator's history; id is the database _id.
 */
public class HistoryEntry {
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

    long getId() {
        return id;
    }

    public String getExpression() {
        return expression;
    }

    public String getResult() {
        return result;
    }

    public String getDate() {
        return date;
    }
}

/*
 * Fills each history row with an entry's date, expression and result, read by position from the
 * list passed to the constructor. Rows are inflated once and then recycled, and their text views
 * are cached in a holder stored as the row's tag. The date shows a localized "today" string when
 * it equals today's date, and the expression and result both go through the shared NumberFormatter
 * before display.
 */
package com.mirilor.mc.calculator.free.memory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorText;
import com.mirilor.mc.calculator.free.general.LightText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import app.ui.NumberFormatter;

public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
    private final List<HistoryEntry> entries;
    private final NumberFormatter formatter;

    /**
     * The same list object goes to ArrayAdapter and into entries, so getView and the base adapter
     * always read the same data.
     */
    HistoryAdapter(Context context, int resource, List<HistoryEntry> objects, NumberFormatter formatter) {
        super(context, resource, objects);
        this.entries = objects;
        this.formatter = formatter;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        HistoryAdapter.ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are looked up once. The holder is stored as the tag so recycled rows skip
        // findViewById.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.history_row, null);
            viewHolder = new HistoryAdapter.ViewHolder();
            viewHolder.expressionView = row.findViewById(R.id.history_expr);
            viewHolder.resultView = row.findViewById(R.id.history_result);
            viewHolder.dateView = row.findViewById(R.id.history_data);
            row.setTag(viewHolder);
        } else {
            viewHolder = (HistoryAdapter.ViewHolder) row.getTag();
        }
        // Dates are compared by exact string equality with today's date in the default date
        // format. Any RuntimeException while filling the row is swallowed, and the row is returned
        // with whatever text it already had.
        try {
            DateFormat dateFormat = DateFormat.getDateInstance();
            String date = dateFormat.format(Calendar.getInstance().getTime());
            if (date.equals(entries.get(position).getDate())) {
                viewHolder.dateView.setText(R.string.history_today);
            } else {
                viewHolder.dateView.setText(entries.get(position).getDate());
            }
            viewHolder.expressionView.setText(formatter.localizeNumbers(entries.get(position).getExpression(), false));
            viewHolder.resultView.setText(formatter.localizeNumbers(entries.get(position).getResult(), false));
        } catch (RuntimeException ignored) {
        }
        return row;
    }

    private static class ViewHolder {
        CalculatorText expressionView;
        CalculatorText resultView;
        LightText dateView;
    }
}

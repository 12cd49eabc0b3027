/*
 * Binds HistoryEntry rows to the time calculator's history list. getView inflates a row only when
 * the list offers no view to reuse. It keeps the row's three text views in a ViewHolder stored as
 * the view's tag, then fills them from the entry at that position. Expression and result pass
 * through the NumberFormatter so they show in the user's number format, and the date string is
 * compared with today's.
 */
package app.timeconvert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.ui.NumberFormatter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.CalculatorText;
import com.mirilor.mc.calculator.free.general.LightText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Fills the time calculator's history rows: expression, result and the date, shown as "today"
 * when it is today's.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {

    private final int layout;
    private final List<HistoryEntry> items;
    private final NumberFormatter formatter;

    HistoryAdapter(Context context, int layoutResourceId, List<HistoryEntry> items, NumberFormatter formatter) {
        super(context, layoutResourceId, items);
        this.layout = layoutResourceId;
        this.items = items;
        this.formatter = formatter;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder, so the findViewById lookups run once per
        // inflated row, not once per bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.expressionView = convertView.findViewById(R.id.history_expr);
            holder.resultView = convertView.findViewById(R.id.history_result);
            holder.dateView = convertView.findViewById(R.id.history_data);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        try {
            // Stored dates use the same default date format, so a plain compare finds today's.
            String date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
            // Today's date string is built again for every bound row, so rows drawn after the date
            // changes compare against the new day.
            if (date.equals(items.get(position).getDate()))
                holder.dateView.setText(R.string.history_today);
            else
                holder.dateView.setText(items.get(position).getDate());

            holder.expressionView.setText(formatter.localizeNumbers(items.get(position).getExpression(), false));
            holder.resultView.setText(formatter.localizeNumbers(items.get(position).getResult(), false));
        } catch (RuntimeException e) {
        }

        return convertView;
    }

    private static class ViewHolder {
        CalculatorText expressionView;
        CalculatorText resultView;
        LightText dateView;
    }
}

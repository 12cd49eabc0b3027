/*
 * Binds a list of MemoryEntry objects to memory_row views, showing each entry's name and its
 * result after passing it through the NumberFormatter. Row views are recycled through a ViewHolder
 * stored in the view tag, so findViewById runs only when a row is first inflated.
 */
package com.mirilor.mc.calculator.free.memory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.LightText;
import app.ui.NumberFormatter;

import java.util.List;

public class MemoryAdapter extends ArrayAdapter<MemoryEntry> {
    private final List<MemoryEntry> items;
    private final NumberFormatter formatter;

    MemoryAdapter(Context context, int resourceId, List<MemoryEntry> items, NumberFormatter formatter) {
        super(context, resourceId, items);
        this.items = items;
        this.formatter = formatter;
    }

    private static class ViewHolder {
        LightText nameView;
        LightText resultView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the parent's layout parameters; the lint warning
            // about this is suppressed above.
            view = inflater.inflate(R.layout.memory_row, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = view.findViewById(R.id.memory_name);
            viewHolder.resultView = view.findViewById(R.id.memory_result);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Any RuntimeException while binding, such as a bad position or a formatter failure, is
        // swallowed, so a recycled row keeps whatever text it showed before.
        try {
            viewHolder.nameView.setText(items.get(position).getName());
            viewHolder.resultView.setText(formatter.localizeNumbers(items.get(position).getResult(), false));
        } catch (RuntimeException ignored) {
            // Do nothing
        }
        return view;
    }
}

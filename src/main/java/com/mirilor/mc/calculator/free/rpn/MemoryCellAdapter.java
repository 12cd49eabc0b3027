/*
 * Shows each memory cell as a row with its name as stored and its value passed through the
 * NumberFormatter. Rows are read by position from the list given to the constructor. A row is
 * inflated once, and its two text views are cached in a holder stored as the row's tag so recycled
 * rows reuse them.
 */
package com.mirilor.mc.calculator.free.rpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirilor.mc.calculator.free.R;
import com.mirilor.mc.calculator.free.general.LightText;

import java.util.List;

import app.ui.NumberFormatter;

public class MemoryCellAdapter extends ArrayAdapter<MemoryCell> {
    private final List<MemoryCell> cells;
    private final NumberFormatter formatter;

    /**
     * Both ArrayAdapter and cells hold the same list object, so getView reads exactly what the
     * base adapter counts.
     */
    MemoryCellAdapter(Context context, int resource, List<MemoryCell> objects, NumberFormatter formatter) {
        super(context, resource, objects);
        this.cells = objects;
        this.formatter = formatter;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MemoryCellAdapter.ViewHolder viewHolder;
        // With no recycled row, the layout is inflated and both views are looked up once. The
        // holder is then attached as the tag so a recycled row skips findViewById.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.memory_row, null);
            viewHolder = new MemoryCellAdapter.ViewHolder();
            viewHolder.nameView = row.findViewById(R.id.memory_name);
            viewHolder.valueView = row.findViewById(R.id.memory_result);
            row.setTag(viewHolder);
        } else {
            viewHolder = (MemoryCellAdapter.ViewHolder) row.getTag();
        }
        // Any RuntimeException while setting the text is swallowed, so the row is still returned,
        // possibly with the text it showed before.
        try {
            viewHolder.nameView.setText(cells.get(position).getName());
            viewHolder.valueView.setText(formatter.localizeNumbers(cells.get(position).getValue(), false));
        } catch (RuntimeException ignored) {
        }
        return row;
    }

    private static class ViewHolder {
        LightText nameView;
        LightText valueView;
    }
}

/*
 * Adapter that fills a list row for each calculator history entry, showing its date, expression
 * and result. getView inflates the history_row layout once per recycled row and caches its three
 * text views in a ViewHolder stored as the view tag. On each call it fills them from the entry at
 * the given position. The expression and result go through the shared NumberFormatter.
 */
package com.mirilor.mc.calculator.free.rpn;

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

public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
	
	/**
	 * Same list handed to the ArrayAdapter superclass, so getView reads the entries the adapter
	 * was built with.
	 */
	private final List<HistoryEntry> items;
	private final NumberFormatter formatter;
	
	HistoryAdapter(Context context, int layoutResourceId, List<HistoryEntry> items, NumberFormatter formatter) {
        super(context, layoutResourceId, items);
        
        this.items = items;
        this.formatter = formatter;
    }
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Rows are reused: a new view is inflated only when none is offered for recycling, and a
		// reused view gets its holder back from the tag.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.history_row, null);
			
			holder = new ViewHolder();
			
			holder.expressionView = convertView.findViewById(R.id.history_expr);
			holder.resultView = convertView.findViewById(R.id.history_result);
			holder.dateView = convertView.findViewById(R.id.history_data);

			convertView.setTag(holder);

		} else
			holder = (ViewHolder)convertView.getTag();
		
		try {
		      // The entry's date string is compared with today's date formatted by the
		      // default-locale DateFormat, so only entries stored in that same format show the
		      // "today" label.
		      String date = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
		      if (date.equals(items.get(position).getDate()))
				  holder.dateView.setText(R.string.history_today);
		      else
				  holder.dateView.setText(items.get(position).getDate());

			  String expression = items.get(position).getExpression();
			  holder.expressionView.setText(formatter.localizeNumbers(expression, false));

			  String result = items.get(position).getResult();
			  holder.resultView.setText(formatter.localizeNumbers(result, false));

		} catch (RuntimeException e1) {
		}			

		return convertView;
	}
	
	/**
	 * Holds the row's text views so a recycled row is filled without calling findViewById again.
	 */
	private static class ViewHolder {
	     CalculatorText expressionView;
         CalculatorText resultView;
         LightText dateView;
	}
}

/*
 * Shows a list of strings in a spinner using the spinner_text layout, which ArrayAdapter requires
 * to be a TextView.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirilor.mc.calculator.free.R;

import java.util.List;

public class SpinnerTextAdapter extends ArrayAdapter<String> {

	public SpinnerTextAdapter(Context context, List<String> list) {
		super(context, R.layout.spinner_text, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only defers to ArrayAdapter's default view.
		return super.getView(position, convertView, parent);
	}
}

/*
 * Preference row that shows a Spinner in its widget area and persists the chosen option as a
 * string. Labels and optional stored values come from the android:entries and android:entryValues
 * attributes or from the setters. The persisted string is the entry value at the chosen index, or
 * the index itself in decimal when no values are set. onSetInitialValue turns the stored string
 * back into an index, onBindViewHolder lays out the row, wires the adapter and writes each new
 * selection back, and an optional listener hears of picks from the drop-down with the old and new
 * index.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.quameto.android.solitaire.strategy.R;

class SpinnerPreference extends Preference 
{
	/**
	 * Starts empty so the adapter count is 0 until entries are set.
	 */
	private String[] mEntries = new String[0];
	/**
	 * When null, the selected index itself is stored.
	 */
	private String[] mEntryValues;

	/**
	 * Selected index, shared by the adapter callbacks and the persistence code; it stays at its
	 * earlier value if the stored string matches no entry value.
	 */
	private int mSelection = 0;

	interface OnOptionSelectedListener {
		/**
		 * pre is the index selected before the click, option the index just picked.
		 */
		void onOptionSelected(int pre, int option);
	}

	private OnOptionSelectedListener listener;
	private final LayoutInflater mLayoutInflater;

	public SpinnerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.preferenceStyle);
	}

	private SpinnerPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, defStyle);
	}

	private SpinnerPreference(Context ctxt, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(ctxt, attrs, defStyle, defStyleRes);

		setWidgetLayoutResource(R.layout.preference_spinner);

		init(ctxt, attrs);

		mLayoutInflater = LayoutInflater.from(getContext());
	}

	public void setOnItemClickListener(@NonNull OnOptionSelectedListener l) {
		listener = l;
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPreference);

		final int entriesResId = a.getResourceId(R.styleable.SpinnerPreference_android_entries, 0);
		// A missing attribute yields resource id 0, leaving the current array untouched.
		if (entriesResId != 0) {
			mEntries = context.getResources().getStringArray(entriesResId);
		}

		final int entryValuesResId = a.getResourceId(R.styleable.SpinnerPreference_android_entryValues, 0);
		if (entryValuesResId != 0) {
			mEntryValues = context.getResources().getStringArray(entryValuesResId);
		}

		a.recycle();
	}

	public void setEntries(String[] options) {
		mEntries = options;
	}

	public void setEntryValues(String[] values) {
		mEntryValues = values;
	}

	@Override
	protected Object onGetDefaultValue(@NonNull TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// Without entry values, the string must be a decimal index, such as "2" for the third
		// entry, or parseInt throws.
		String value = restoreValue ? getPersistedString(null) : (String) defaultValue;
		if (mEntryValues == null)
			mSelection = Integer.parseInt(value);
		else for (int i = 0; i < mEntryValues.length; i++) {
			if (TextUtils.equals(mEntryValues[i], value)) {
				mSelection = i;
				break;
			}
		}
	}

	@Override
	public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The layout changes rely on the view types in the preference layout; any failed lookup or
		// cast just leaves the default layout.
		try
		{
			TextView title = (TextView)holder.findViewById(android.R.id.title);
			title.setSingleLine(false);
			RelativeLayout titleLayout = (RelativeLayout)title.getParent();
			// Title and widget frame both get zero width with weights 1.1 and 1, so the title
			// takes 1.1/2.1, about 52%, of the row and may wrap onto several lines.
			titleLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f));
			LinearLayout layout = (LinearLayout)holder.findViewById(android.R.id.widget_frame);
			layout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout.setPadding(0, layout.getPaddingTop(), 0, layout.getPaddingBottom());
		}
		catch (Throwable ignored) {
		}
		final Spinner spinner = (Spinner)holder.findViewById(R.id.spinner);
		// A tap anywhere on the row opens the spinner's drop-down.
		holder.itemView.setOnClickListener(v -> {
			try {
				spinner.performClick();
			} catch (Exception ignored) {
			}
		});
		// Minimal adapter over mEntries: observers are ignored, so a change to the entries shows
		// only on the next bind.
		spinner.setAdapter(new SpinnerAdapter(){

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {}
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {}
			@Override
			public int getCount() {
				return mEntries.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Clamps the position into 0..length-1 before indexing, so an out-of-range
				// selection shows the last or the first label.
				if (position > mEntries.length - 1)
					position = mEntries.length - 1;
				if (position < 0)
					position = 0;
				TextView text = (TextView)mLayoutInflater.inflate(R.layout.collapsed_spinner, null);
				text.setText(mEntries[position]);
				return text;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
				// Recycled rows get the new label and a fresh click listener each time.
				if (convertView == null) {
					convertView = createDropDownView(parent);
				}

				bindDropDownView(position, convertView);
				convertView.setOnClickListener(view -> {
					// Captured before setSelection, which leads to onItemSelected updating
					// mSelection, so the listener receives the old index.
					int pre = mSelection;
					spinner.setSelection(position);
					View root = parent.getRootView();
					// A synthetic back-key press and release on the root view closes the drop-down
					// after the pick.
					root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					if (listener != null) {
						// Posting defers the callback until the current click handling has
						// finished.
						view.post(()->listener.onOptionSelected(pre, position));
					}
				});

				return convertView;
			}
		});
		// Restores the stored index without animation.
		spinner.setSelection(mSelection, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
				mSelection = position;
				// Stores the entry value for the index, or the index as text, matching the mapping
				// read back in onSetInitialValue.
				persistString(mEntryValues != null ? mEntryValues[position] : Integer.toString(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}

	private View createDropDownView(ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
	}

	private void bindDropDownView(int position, View dropDownView) {
		TextView view = (TextView) dropDownView.findViewById(android.R.id.text1);
		view.setText(mEntries[position]);
	}

}

/*
 * A labelled property row pairs a name label with one value, shown as read-only text, an
 * autocomplete edit field or a spinner, and the mode is chosen only by which widget is visible.
 * Construction inflates the layout and applies styled attributes, then forwards typing and spinner
 * selections to a single value-change callback. The value setter writes the same text to all three
 * widgets, while the getter reads from whichever one is visible. The mode setters only show or
 * hide widgets, so later calls can override earlier ones.
 */
package com.rallabex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallabex.library.R;

public class PropertyView extends LinearLayout {

	private TextView mNameView;
	private TextView mValueView;
	private AutoCompleteTextView mValueEdit;
	private CustomFontSpinner mValueSpinner;
	private ImageView mPickerButton;
	/**
	 * Single receiver for both edit-field typing and spinner selections; null means changes are
	 * ignored.
	 */
	private OnValueTextChanged mOnValueChangeListener;

	public enum Type {
		SPINNER, EDIT, TEXT, NUMBER
	}

	public interface OnValueTextChanged {
		public void onValueChanged(String s);
	}

	public PropertyView(Context context) {
		super(context);
		init(context, null);
	}

	public PropertyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Attributes are skipped in the layout editor, so the preview shows the inflated layout's
	 * defaults.
	 */
	private void init(Context context, AttributeSet attrs) {
		View.inflate(context, R.layout.view_property, this);

		mNameView = findViewById(android.R.id.text1);
		mValueView = findViewById(android.R.id.text2);
		mValueEdit = findViewById(R.id.property_value_edit);
		mValueSpinner = findViewById(R.id.property_value_spinner);
		mPickerButton = findViewById(R.id.property_picker_button);

		if (attrs != null && !isInEditMode()) {
			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PropertyView);

			final String title = ta.getString(R.styleable.PropertyView_nameText);
			if (title != null) {
				setName(title);
			}
			final String value = ta.getString(R.styleable.PropertyView_valueText);
			if (value != null) {
				setValue(value);
			}
			final String nameFont = ta.getString(R.styleable.PropertyView_nameFont);
			if (nameFont != null && !isInEditMode()) {
				Typeface tf = CustomFontManager.getInstance().getFont(context.getAssets(), nameFont);
				mNameView.setTypeface(tf);
			}
			final String valueFont = ta.getString(R.styleable.PropertyView_valueFont);
			if (valueFont != null && !isInEditMode()) {
				Typeface tf = CustomFontManager.getInstance().getFont(context.getAssets(), valueFont);
				mValueView.setTypeface(tf);
				mValueEdit.setTypeface(tf);
				mValueSpinner.setTypeface(tf);
			}

			// Integer.MAX_VALUE serves as the "attribute absent" default, so only colors and sizes
			// given in XML override the layout's own.
			final int nameColor = ta.getColor(R.styleable.PropertyView_nameColor, Integer.MAX_VALUE);
			if (nameColor != Integer.MAX_VALUE) {
				mNameView.setTextColor(nameColor);
			}

			final int valueColor = ta.getColor(R.styleable.PropertyView_valueColor, Integer.MAX_VALUE);
			if (valueColor != Integer.MAX_VALUE) {
				mValueView.setTextColor(valueColor);
				mValueEdit.setTextColor(valueColor);
				mValueSpinner.setTextColor(valueColor);
			}
			// The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
			// scaling it a second time.
			final int nameTextSize = ta.getDimensionPixelSize(R.styleable.PropertyView_nameTextSize, Integer.MAX_VALUE);
			if (nameTextSize != Integer.MAX_VALUE) {
				mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			}
			final int valueTextSize = ta.getDimensionPixelSize(R.styleable.PropertyView_valueTextSize, Integer.MAX_VALUE);
			if (valueTextSize != Integer.MAX_VALUE) {
				setValueTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
			}
			final boolean isEdit = ta.getBoolean(R.styleable.PropertyView_isEdit, false);
			setEditable(isEdit);

			// Applied after the edit flag, so if both flags are true the spinner wins, because
			// setIsSpinner hides the edit field again.
			final boolean isSpinner = ta.getBoolean(R.styleable.PropertyView_isSpinner, false);
			setIsSpinner(isSpinner);

			// Entries are applied after the value was set from attributes, so the value is set
			// again to select it among these entries.
			final CharSequence[] entries = ta.getTextArray(R.styleable.PropertyView_valueEntries);
			setValueEntries(entries);
			if (value != null) {
				setValue(value);
			}

			ta.recycle();
		}
		// Listeners are attached only after the attribute values were set, so the initial value
		// does not notify a listener; later setValue calls do fire onTextChanged through the edit
		// field.
		mValueEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mOnValueChangeListener != null) {
					mOnValueChangeListener.onValueChanged(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mValueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mOnValueChangeListener != null) {
					// The cast requires the spinner adapter's items to be Strings.
					mOnValueChangeListener.onValueChanged((String) mValueSpinner.getAdapter().getItem(position));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	public void setName(int resId) {
		mNameView.setText(resId);
	}

	/**
	 * An empty or null name hides the label entirely instead of leaving a blank row.
	 */
	public void setName(CharSequence text) {
		mNameView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		mNameView.setText(text);
	}

	/**
	 * All three widgets get the same value so switching modes later keeps it; the spinner selects
	 * the entry position its adapter reports for this text.
	 */
	public void setValue(String text) {
		mValueView.setText(text);
		mValueEdit.setText(text);
		mValueSpinner.setSelection(mValueSpinner.getCustomAdapter().findItemPosition(text));
	}

	/**
	 * Only the two text views change; the edit field and spinner keep their typeface, unlike the
	 * valueFont attribute which sets all three.
	 */
	public void setTypeface(Typeface tf) {
		mNameView.setTypeface(tf);
		mValueView.setTypeface(tf);
	}

	/**
	 * Visibility decides the source: the edit field first, then the spinner's selected item, and
	 * otherwise the plain text view.
	 */
	public String getValue() {
		return mValueEdit.getVisibility() == View.VISIBLE ? mValueEdit.getText().toString() : mValueSpinner.getVisibility() == View.VISIBLE ? mValueSpinner.getSelectedItem()
				.toString() : mValueView.getText().toString();
	}

	/**
	 * Turning editing off only hides the edit field; it does not show the text view again, which
	 * setType TEXT does.
	 */
	public void setEditable(boolean isEditable) {
		if (isEditable) {
			mValueEdit.setVisibility(View.VISIBLE);
			mValueView.setVisibility(View.GONE);
			mValueSpinner.setVisibility(View.GONE);
		} else {
			mValueEdit.setVisibility(View.GONE);
		}
	}

	private void setIsSpinner(boolean isSpinner) {
		if (isSpinner) {
			mValueEdit.setVisibility(View.GONE);
			mValueView.setVisibility(View.GONE);
			mValueSpinner.setVisibility(View.VISIBLE);
		} else {
			mValueSpinner.setVisibility(View.GONE);
		}

	}

	/**
	 * Only the right padding of the edit field is replaced, with a dimension resource, while the
	 * other three sides keep their current padding.
	 */
	public void setPickerButtonImage(int resId) {
		mPickerButton.setImageResource(resId);
		mPickerButton.setVisibility(View.VISIBLE);
		int left = mValueEdit.getPaddingLeft();
		int top = mValueEdit.getPaddingTop();
		int right = (int) getResources().getDimension(R.dimen.property_edit_picker_right_padding);
		int bottom = mValueEdit.getPaddingBottom();
		mValueEdit.setPadding(left, top, right, bottom);
	}

	public void setOnValueChangeListener(OnValueTextChanged onValueChangeListener) {
		mOnValueChangeListener = onValueChangeListener;
	}

	public void setOnPickerButtonClickListener(OnClickListener onClickListener) {
		mPickerButton.setOnClickListener(onClickListener);
	}

	public void setValueAutocompleteAdapter(ArrayAdapter<String> adapter) {
		mValueEdit.setAdapter(adapter);
		// A threshold of 1 makes suggestions appear after the first typed character.
		mValueEdit.setThreshold(1);
	}

	/**
	 * NUMBER has no case and leaves visibility unchanged. SPINNER only shows the spinner; EDIT
	 * hides it; TEXT shows only the text view.
	 */
	public void setType(Type type) {
		switch (type) {
		case EDIT:
			setEditable(true);
			break;
		case SPINNER:
			setIsSpinner(true);
			break;
		case TEXT:
			setEditable(false);
			setIsSpinner(false);
			mValueView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * A null array is ignored, leaving any entries already on the spinner in place.
	 */
	public void setValueEntries(CharSequence[] entries) {
		if (entries != null) {
			mValueSpinner.setEntries(entries);
		}
	}

	/**
	 * Size goes to all three value widgets so the value looks the same in every mode.
	 */
	public void setValueTextSize(int complexUnit, int size) {
		mValueView.setTextSize(complexUnit, size);
		mValueEdit.setTextSize(complexUnit, size);
		mValueSpinner.setTextSize(complexUnit, size);
	}

	/**
	 * Exposes the inner field directly, so callers can change it without going through this view's
	 * setters.
	 */
	public EditText getValueEdit() {
		return mValueEdit;
	}
}

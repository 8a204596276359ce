package callara.client.android.uilibrary.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.List;

/**
 * A wheel picker of text options in one column, or in two linked columns where the second column's
 * options depend on the first's choice (e.g. province and city).
 */
public class CharacterPickerView extends LinearLayout {

    private final NumberPicker mFirstPicker;
    private final NumberPicker mSecondPicker;
    private List<List<String>> mSecondItems;

    public CharacterPickerView(Context context) {
        this(context, null);
    }

    public CharacterPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mFirstPicker = new NumberPicker(context);
        mSecondPicker = new NumberPicker(context);
        mFirstPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mSecondPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(mFirstPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mSecondPicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mSecondPicker.setVisibility(GONE);
        mFirstPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mSecondItems != null) {
                    setItems(mSecondPicker, mSecondItems.get(newVal));
                }
            }
        });
    }

    public void setPicker(List<String> items) {
        mSecondItems = null;
        setItems(mFirstPicker, items);
        mSecondPicker.setVisibility(GONE);
    }

    public void setPicker(List<String> firstItems, List<List<String>> secondItems) {
        mSecondItems = secondItems;
        setItems(mFirstPicker, firstItems);
        mFirstPicker.setValue(0);
        setItems(mSecondPicker, secondItems.isEmpty() ? null : secondItems.get(0));
        mSecondPicker.setVisibility(VISIBLE);
    }

    public void setSelectOptions(int first) {
        mFirstPicker.setValue(first);
        if (mSecondItems != null) {
            setItems(mSecondPicker, mSecondItems.get(mFirstPicker.getValue()));
        }
    }

    public void setSelectOptions(int first, int second) {
        mFirstPicker.setValue(first);
        if (mSecondItems != null) {
            setItems(mSecondPicker, mSecondItems.get(mFirstPicker.getValue()));
        }
        mSecondPicker.setValue(second);
    }

    /**
     * The chosen index of each column: {first, second}; second is 0 with one column.
     */
    public int[] getCurrentItems() {
        return new int[]{mFirstPicker.getValue(), mSecondItems == null ? 0 : mSecondPicker.getValue()};
    }

    private static void setItems(NumberPicker picker, List<String> items) {
        String[] values = items == null || items.isEmpty() ? new String[]{""} : items.toArray(new String[0]);
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
    }
}

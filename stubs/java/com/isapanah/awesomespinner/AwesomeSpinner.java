/*
 * Stand-in for com.isapanah.awesomespinner.AwesomeSpinner, a library that no registry serves.
 * Written from this app's callers only: a field that shows its hint until an item is chosen,
 * lists its adapter's items when tapped, keeps the chosen position and reports it, with the
 * item's text, to its listener.
 */
package com.isapanah.awesomespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

public class AwesomeSpinner extends TextView {

    public interface onSpinnerItemClickListener<T> {
        void onItemSelected(int position, T itemAtPosition);
    }

    private ArrayAdapter<?> adapter;
    private onSpinnerItemClickListener<String> listener;
    private int selectedPosition = -1;

    public AwesomeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showItems();
            }
        });
    }

    public void setAdapter(ArrayAdapter<String> adapter) {
        this.adapter = adapter;
        selectedPosition = -1;
        setText(null);
        setSelected(false);
    }

    /** Sets the adapter and chooses the item at selection. */
    public void setAdapter(ArrayAdapter<CharSequence> adapter, int selection) {
        this.adapter = adapter;
        setSelection(selection);
    }

    public void setOnSpinnerItemClickListener(onSpinnerItemClickListener<String> listener) {
        this.listener = listener;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public void setSelection(int position) {
        selectedPosition = position;
        String item = String.valueOf(adapter.getItem(position));
        setText(item);
        setSelected(true);
        if (listener != null)
            listener.onItemSelected(position, item);
    }

    private void showItems() {
        if (adapter == null || adapter.isEmpty())
            return;
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                setSelection(position);
            }
        });
        popup.show();
    }
}

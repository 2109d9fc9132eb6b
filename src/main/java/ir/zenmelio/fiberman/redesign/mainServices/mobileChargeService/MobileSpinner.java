/*
 * Spinner that copies each programmatic selection into a linked text input. setSelection writes
 * the chosen string into the field, moves the cursor to its end, and calls _listener with a null
 * parent and view. setInput has to be called first, and the position must be a valid index into
 * items.
 */
package ir.zenmelio.fiberman.redesign.mainServices.mobileChargeService;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class MobileSpinner extends AppCompatSpinner {
    public MobileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only setSelection notifies this listener, with id 0; this class never assigns it.
     */
    AdapterView.OnItemSelectedListener _listener;
    TextInputEditText input;
    String[] items;

    public void setInput(TextInputEditText editView, String[] Items) {
        input = editView;
        items = Items;

    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (_listener != null)
            _listener.onItemSelected(null, null, position, 0);
        input.setText(items[position]);
        input.setSelection(input.getText().length());
    }

}

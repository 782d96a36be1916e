package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import er.luster.softkeybar.R;

/**
 * Rows of the key list dialog: the key's name and a check box that shows or hides it. It adapts
 * the given list itself, so remove and insert reorder that list.
 */
public class KeyListAdapter extends ArrayAdapter<KeyItem> {

    public KeyListAdapter(Context context, ArrayList<KeyItem> items) {
        super(context, R.layout.key_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.key_row, parent, false);
        final KeyItem item = getItem(position);

        ((TextView) row.findViewById(R.id.keyName)).setText(item.name);

        CheckBox enabledBox = row.findViewById(R.id.keyEnabled);
        enabledBox.setOnCheckedChangeListener(null);
        enabledBox.setChecked(item.enabled);
        enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                item.enabled = isChecked;
            }
        });

        return row;
    }
}

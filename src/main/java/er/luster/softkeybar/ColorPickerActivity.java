/*
 * Builds a plain list whose row names come from one resource array and whose colour ints come from
 * a second array at the same index, so both arrays must keep the same length and order. The extra
 * is read once when the activity is created and captured by the click listener along with the
 * colour array. One tap stores the chosen colour, asks a running NavigationService to reapply it,
 * and closes the activity.
 */
package er.luster.softkeybar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unnamed.Prefs;

/**
 * Lists the preset colours. CHANGE_COLOR 5 edits the bar's background colour and 6 the keys'
 * colour; a pick is stored, handed to a running bar, and the screen closes.
 */
public class ColorPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to 5, which edits the background; any value other than 5, not
        // only 6, edits the key colour.
        final int changeColor = getIntent().getIntExtra("CHANGE_COLOR", 5);
        // The list position i passed to onItemClick indexes this array directly.
        final int[] colors = getResources().getIntArray(R.array.color_values);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.color_names)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Prefs prefs = new Prefs(getApplicationContext());

                // The colour is stored before the running bar is told to update, because the
                // update calls take no colour and the bar must find the new value.
                if (changeColor == 5) {
                    prefs.setBackgroundColor(colors[i]);

                    // instance is null when no bar is running; then only the stored value changes,
                    // and the bar uses it when it next starts.
                    if (NavigationService.instance != null)
                        NavigationService.instance.updateBackgroundColor();
                } else {
                    prefs.setIconColor(colors[i]);

                    if (NavigationService.instance != null)
                        NavigationService.instance.updateIconColor();
                }

                finish();
            }
        });

        setContentView(listView);
    }
}

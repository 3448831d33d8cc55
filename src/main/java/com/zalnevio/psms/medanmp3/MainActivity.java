package com.zalnevio.psms.medanmp3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The root screen: lists the Audio screens by their titles (R.array.main_titles) and opens the class of the one
// tapped (R.array.main_classes).
public class MainActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_titles)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.main_classes)[position]));
    }
}

/*
 * Builds a plain list of screen titles from a string array of class names and starts the tapped
 * screen by its class name. Each title comes from AppInfo.getAppName at the same index, so a row's
 * position is also its index into classNames.
 */
package com.mivorio.dev628627.app685498;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the podcast screens that R.array.activity_000_classes names, by their
 * titles, and opens the one tapped. The podcast screens' Up comes back here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = AppInfo.getAppName(this, i);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with this context uses the app's own package, so each array entry must be
        // the fully qualified name of an activity in this app.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}

/*
 * Shows a list of debug options and forwards each tap to an AndroidDebugToolScreenController.
 * onCreate wires the list's click listener, then builds the controller from the AppInitializer's
 * controller and calls initScreen. setOptions replaces the list contents. The option at the tapped
 * position is passed back to controller.optionSelected.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

public class AndroidDebugToolScreen extends BasicFragmentActivity implements Screen {

    private ListView optionsList;
    private AndroidDebugToolScreenController controller;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.actdebugtool);

        optionsList = (ListView)findViewById(R.id.actdebugtool_list);

        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id) {

                // The list holds the DebugToolOption objects given to setOptions, so the item at
                // the tapped position casts back to one.
                AndroidDebugToolScreenController.DebugToolOption option =
                    (AndroidDebugToolScreenController.DebugToolOption)
                    optionsList.getItemAtPosition(position);

                // The controller field is read when the tap happens. It is assigned later in
                // onCreate, which finishes on the main thread before any click can be delivered.
                controller.optionSelected(option);
            }
        });

        AppInitializer initializer = AppInitializer.i(this);
        controller = new AndroidDebugToolScreenController(this, initializer.getController());
        controller.initScreen();
    }

    public Object getUiScreen() {
        return this;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.DEBUG_TOOL_ID;
    }

    /**
     * ArrayAdapter with simple_list_item_1 shows each option's toString() as one text row. Each
     * call installs a new adapter, replacing the earlier list.
     */
    public void setOptions(Vector<AndroidDebugToolScreenController.DebugToolOption> options) {
        ArrayAdapter<AndroidDebugToolScreenController.DebugToolOption> adapter =
            new ArrayAdapter<AndroidDebugToolScreenController.DebugToolOption>
            (this, android.R.layout.simple_list_item_1, options);

        optionsList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up button behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}

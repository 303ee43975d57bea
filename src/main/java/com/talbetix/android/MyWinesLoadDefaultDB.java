/*
 * Runs as an invisible step that makes sure the wine database exists. If MyWinesDatabase reports
 * none, the bundled default copy is copied from assets, and the activity then finishes at once.
 */
package com.talbetix.android;

import android.os.Bundle;

import com.talbetix.android.database.MyWinesDatabase;

import java.io.IOException;

public class MyWinesLoadDefaultDB extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean dbExist;
        MyWinesDatabase wineDatabase;
        wineDatabase = new MyWinesDatabase(this);
        dbExist = wineDatabase.databaseExists();

        if (!dbExist) {
            // Copy the bundled default database into internal storage
            try {
                MyWinesDatabase.openDatabase();
                wineDatabase.copyDatabaseFromAssets();
                MyWinesDatabase.closeDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        finish(); // Calls onPause()
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyWinesDatabase.closeDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the close in onPause, so the static database is open only while this screen
        // is in the foreground.
        MyWinesDatabase.openDatabase();
    }
}

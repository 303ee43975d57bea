package com.talbetix.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: carries the names its subclasses use as log tags.
 */
public class BaseActivity extends AppCompatActivity {

    protected String appName = "TalbeTix";
    protected String localName = getClass().getSimpleName();
}

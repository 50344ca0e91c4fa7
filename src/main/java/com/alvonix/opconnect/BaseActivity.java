/*
 * Activity base whose attachBaseContext only passes the context on to the superclass.
 */
package com.alvonix.opconnect;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }
}

package com.alvonix.opconnect.objectbox;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the app's one BoxStore, built from the generated MyObjectBox model.
 */
public class ObjectBox {

    private static BoxStore boxStore;

    /**
     * Builds the store; done once, by the first screen or service that finds {@link #get()} still null.
     *
     * @param context any context of the app
     */
    public static synchronized void init(Context context) {
        boxStore = MyObjectBox.builder()
                .androidContext(context.getApplicationContext())
                .build();
    }

    /**
     * @return the store, or null before {@link #init(Context)}
     */
    public static synchronized BoxStore get() {
        return boxStore;
    }
}

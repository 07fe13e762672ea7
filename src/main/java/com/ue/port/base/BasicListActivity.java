package com.ue.port.base;

import android.app.ListActivity;

/**
 * Base of the list screens (the file browsers): a ListActivity with a log tag.
 */
public class BasicListActivity extends ListActivity {
    protected final String TAG = getClass().getSimpleName();
}

/*
 * Hosts the settings screen by setting its layout and placing a new FragmentSetPopup in the
 * view_content container. The fragment does all of the reading and saving of settings, so this
 * activity only creates it.
 */
package com.ue.port.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sparklite.test.R;
import com.ue.port.base.BasicFragmentActivity;

@SuppressLint("HandlerLeak")
public class MainSetActivity extends BasicFragmentActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        new MessageHandler();
        setContentView(R.layout.main_setting_activity);
        switchFragment(R.id.view_content, new FragmentSetPopup(), false);

    }

    class MessageHandler extends Handler
    {
        @Override public void handleMessage(Message msg)
        {
            int what = msg.what;
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
    }
}

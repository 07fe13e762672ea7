/*
 * Screen holding a single FragmentPort, placed into the my_info layout's content container when
 * the activity is created.
 */
package com.ue.port.mainview;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sparklite.test.R;
import com.ue.port.base.BasicFragmentActivity;

public class PortActivity extends BasicFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_info);
        Fragment portFragment = new FragmentPort();
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_fmme_content, portFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

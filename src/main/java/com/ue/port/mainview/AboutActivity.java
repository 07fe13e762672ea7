/*
 * Shows the about screen by loading the my_info layout and placing an AboutFragment in its content
 * container.
 */
package com.ue.port.mainview;

import android.os.Bundle;

import com.sparklite.test.R;
import com.ue.port.base.BasicFragmentActivity;

public class AboutActivity extends BasicFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_info);
        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // savedInstanceState is not checked, so after recreation any restored fragment in the
        // container is replaced by a new one.
        fragmentTransaction.replace(R.id.layout_fmme_content, new AboutFragment());
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}

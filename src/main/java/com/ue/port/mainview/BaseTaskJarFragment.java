package com.ue.port.mainview;

import android.support.v4.app.Fragment;

/**
 * Fragments that the controller tells to stop (operation 0) or start (1) their test, with a port.
 */
public abstract class BaseTaskJarFragment extends Fragment {
    public abstract void runTask(int operation, int port);
}

package com.ue.port.mainview;

import android.support.v4.app.Fragment;

/**
 * Fragments that can be told to run a task of a given type after a delay.
 */
public abstract class BaseTaskJarFragment extends Fragment {
    public abstract void runTask(int type, int delay);
}

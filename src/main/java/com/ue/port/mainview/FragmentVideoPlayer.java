/*
 * Wraps a TSVideoPlayActivity player in a fragment. onCreateView builds the player with the app's
 * lib directory, takes its view and sets the background color. runTask then starts or stops the
 * player for a given surface id. Before the view exists, player is null and runTask does nothing.
 */
package com.ue.port.mainview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sparklite.test.R;
import com.normerel.wlplayer.TSVideoPlayActivity;

import app.base.util.AppLog;

public class FragmentVideoPlayer extends BaseTaskJarFragment {
    private final String tag = FragmentVideoPlayer.class.getSimpleName();
    /**
     * Stays null until onCreateView; both runTask branches check for this.
     */
    private TSVideoPlayActivity player = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        AppLog.log(tag, "--onCreateView FragmentVideoPlayer--");
        // getFilesDir().getParent() is the app's data directory, so the path names the lib folder
        // beside files.
        player = new TSVideoPlayActivity(getActivity().getFilesDir().getParent() + "/lib");
        view = player.createView(inflater);
        player.TSSetBG(getActivity().getResources().getColor(R.color.bgColor));
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void runTask(int status, int surfaceId) {
        AppLog.log(tag, "--stateChange VideoPlay:" + status + "--view Null:" + (player == null));
        // Status 0 uninitialises the player and status 1 initialises it on surfaceId; other values
        // are ignored.
        if (status == 0) {
            if(null != player){
                player.TSUninit();
            }
        } else if (status == 1) {
            if(null != player){
                AppLog.log(tag, "--stateChange VideoPlay TSInit--");
                player.TSInit(surfaceId);
                AppLog.log(tag, "--stateChange VideoPlay TSInit finish--");
            }
        }
    }
}

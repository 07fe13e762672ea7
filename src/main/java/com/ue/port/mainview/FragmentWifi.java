/*
 * Shows the app and phone versions, the IMEI and the IP address, plus a switch that starts or
 * stops CenterService. Tapping the state image calls toggleWifi. From state 0 it starts the
 * service at once; from state 1 it asks for confirmation and stops the service only on OK. The
 * intent is kept in serviceIntent so that both the dialog and onDestroy stop the same service.
 */
package com.ue.port.mainview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.MessageDialog;

import com.sparklite.test.R;
import com.ue.port.service.CenterService;

import app.base.util.DeviceInfo;
import app.base.util.NetUtil;

public class FragmentWifi extends Fragment implements View.OnClickListener{
    private TextView stateText;
    private ImageView stateImage;
    
    private Intent serviceIntent = null;
    /**
     * Changes only in toggleWifi and its OK handler. onCreateView redraws from it, so a rebuilt
     * view keeps the shown state.
     */
    private int wifiState = 0; //0未启动，1已启动

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_wifi, null);
        TextView versionText = (TextView) view.findViewById(R.id.text_main_softversion);
        versionText.setText(DeviceInfo.getSoftVersion(getActivity()));

        TextView phoneText = (TextView) view.findViewById(R.id.text_main_phoneversion);
        phoneText.setText(DeviceInfo.getPhoneVersion());

        TextView imeiText = (TextView) view.findViewById(R.id.text_main_imei);
        imeiText.setText(DeviceInfo.getImei(getActivity()));

        TextView addressText = (TextView) view.findViewById(R.id.text_main_ipaddress);
        addressText.setText(NetUtil.getIpAddress());

        stateText = (TextView) view.findViewById(R.id.text_ue_wifistate);
        stateImage = (ImageView) view.findViewById(R.id.image_ue_wifistate);
        stateImage.setOnClickListener(this);
        updateState(wifiState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service when the fragment is destroyed. Clearing the field means a later stop
        // through the dialog is skipped.
        if (serviceIntent != null) {
            getActivity().stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    private void toggleWifi(){
        if(wifiState == 0){ //需要打开
        	// State flips before the service call, so the next tap goes to the confirm branch.
        	wifiState  = 1;
        	updateState(wifiState);
        	serviceIntent = new Intent(getActivity(), CenterService.class);
            getActivity().startService(serviceIntent);
        }else{ //需要关闭
        	MessageDialog.Builder selectMsg = new MessageDialog.Builder(getActivity());
            selectMsg.setTitle(R.string.app_tip);
            selectMsg.setMessage(R.string.main_server_want2closewifi);
            // Only OK changes anything. Cancel passes no listener, so the state and the service
            // are left as they are.
            selectMsg.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	wifiState = 0;
                	updateState(wifiState);
                    if (serviceIntent != null){
                        getActivity().stopService(serviceIntent);
                        serviceIntent = null;
                    }
                    dialog.dismiss();
                }
            });
            selectMsg.setNegativeButton(R.string.app_cancel, null);
            selectMsg.create().show();
        }
    }
    
    /**
     * Any nonzero state is drawn as open, with the text offering to close.
     */
    private void updateState(int state){
        if(state == 0){
            stateText.setText(R.string.main_wifistate_toopen);
            stateImage.setBackgroundResource(R.drawable.main_trace_isclose);
        }else{
            stateText.setText(R.string.main_wifistate_toclose);
            stateImage.setBackgroundResource(R.drawable.main_trace_isopen);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_ue_wifistate){
        	toggleWifi();
        }
    }
}

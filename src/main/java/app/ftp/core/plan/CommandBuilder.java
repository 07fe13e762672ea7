package app.ftp.core.plan;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;

import java.util.Locale;

import app.base.util.DeviceInfo;
import app.ftp.plan.AppSettings;

/**
 * The texts the phone passes to the controller: '#'-separated fields led by their kind, as the
 * controller's own parameter texts are separated.
 */
public class CommandBuilder {
	// DEVICE#imei#version#phone#ue name
	public static String buildDeviceCommand(Context context) {
		return String.format("DEVICE#%s#%s#%s#%s", DeviceInfo.getImei(context), DeviceInfo.getVersionName(context),
				DeviceInfo.getPhoneVersion(), AppSettings.getInstance().getUeName());
	}

	// GPS#latitude#longitude#altitude#time(ms)
	public static String buildLocationCommand(Context context, Location location) {
		return String.format(Locale.US, "GPS#%.6f#%.6f#%.1f#%d", location.getLatitude(), location.getLongitude(),
				location.getAltitude(), location.getTime());
	}

	// BDGPS#latitude#longitude#altitude
	public static String buildBdLocationCommand(Context context, BDLocation location) {
		return String.format(Locale.US, "BDGPS#%.6f#%.6f#%.1f", location.getLatitude(), location.getLongitude(),
				location.getAltitude());
	}
}

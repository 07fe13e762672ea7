package app.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;

/**
 * Phone calls on the controller's request: dial a number, answer the ringing call, hang up.
 */
public class CallUtil {
	// The number may come as a zero-padded field; trim() drops the padding.
	public static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void answer(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
	}

	public static void hangUp(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}
}

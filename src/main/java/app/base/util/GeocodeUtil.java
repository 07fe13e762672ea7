package app.base.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through Android's Geocoder, answered in the shape of a geocoding web reply:
 * {"status":"OK","result":{"formatted_address":"..."}}, or status "ZERO_RESULTS" when the
 * Geocoder knows no address for the point.
 */
public class GeocodeUtil {

	public static JSONObject reverseGeocode(Context context, Location location) throws Exception {
		List<Address> list = new Geocoder(context, Locale.getDefault())
				.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		JSONObject reply = new JSONObject();
		if (list == null || list.isEmpty()) {
			return reply.put("status", "ZERO_RESULTS");
		}
		Address address = list.get(0);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0)
				text.append(", ");
			text.append(address.getAddressLine(i));
		}
		reply.put("status", "OK");
		reply.put("result", new JSONObject().put("formatted_address", text.toString()));
		return reply;
	}
}

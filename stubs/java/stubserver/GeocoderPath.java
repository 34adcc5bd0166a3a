/*
 * Stand-in for the outside reverse geocoder that common.net.RemoteDataHelper asks by host name
 * (rest.HostServer.getGeocoderUrl points it here): GET /geocoder?output=json&location=lat,lng.
 */
package stubserver;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

import com.baidu.mapapi.search.KnownCities;
import com.baidu.platform.comapi.basestruct.GeoPoint;

final class GeocoderPath {
	/**
	 * status "OK" with result.formatted_address, the nearest known city (within 100 km) and the
	 * point's coordinates, for a readable "location=lat,lng"; status "INVALID_PARAMETERS" otherwise.
	 */
	static JSONObject answer(String rawQuery) throws Exception {
		String location = null;
		for (String kv : (rawQuery == null ? "" : rawQuery).split("&"))
			if (kv.startsWith("location="))
				location = URLDecoder.decode(kv.substring(9), "UTF-8");
		JSONObject o = new JSONObject();
		double lat, lng;
		try {
			String[] ll = location.split(",");
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			Store.put(o, "status", "INVALID_PARAMETERS");
			return o;
		}
		KnownCities.City city = KnownCities.nearest(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6)));
		JSONObject result = new JSONObject(), at = new JSONObject(), parts = new JSONObject();
		Store.put(at, "lat", lat);
		Store.put(at, "lng", lng);
		Store.put(parts, "province", city == null || city.province == null ? "" : city.province);
		Store.put(parts, "city", city == null ? "" : city.name);
		Store.put(result, "location", at);
		Store.put(result, "formatted_address", String.format(Locale.CHINA, "%s%s%.5f度%s%.5f度附近",
				city == null ? "" : city.name, lat >= 0 ? "北纬" : "南纬", Math.abs(lat), lng >= 0 ? "东经" : "西经",
				Math.abs(lng)));
		Store.put(result, "addressComponent", parts);
		Store.put(o, "status", "OK");
		Store.put(o, "result", result);
		return o;
	}
}

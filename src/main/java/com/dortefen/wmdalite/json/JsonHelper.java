/*
 * Converts between the SDK's data beans and org.json objects. parseObject reads only a DeviceInfo
 * out of JSON text. toJSONObject writes a DeviceIDParameter, DeviceInfo or EventParameter, and
 * toReportJSONObject assembles a report with device info, per-network usage and stored events. The
 * writers nest try blocks, so a failure in one part, such as a null location, is logged and leaves
 * that part empty or partial while the rest is still returned. Exceptions inside a writer are
 * logged and never thrown to the caller.
 */
package com.dortefen.wmdalite.json;

import android.text.TextUtils;

import com.dortefen.wmdalite.CommonUtils;
import com.dortefen.wmdalite.datastruct.bean.DeviceIDParameter;
import com.dortefen.wmdalite.datastruct.bean.DeviceInfo;
import com.dortefen.wmdalite.datastruct.bean.EventParameter;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类JsonHelper.java功能描述: class <-> JSON Convertor
 */
public class JsonHelper {

	/**
	 * The class is matched by simple name, ignoring case, and any other class returns null. A
	 * missing key leaves that field at its default, and malformed JSON returns null rather than a
	 * partial object.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseObject(String content, Class<T> cls) {
		// 本版本只有一种数据格式需要解析
		if ("DeviceInfo".equalsIgnoreCase(cls.getSimpleName())) {
			DeviceInfo info = new DeviceInfo();
			try {
				JSONObject object = new JSONObject(content);
				if (object.has("brand")) {
					info.brand = object.getString("brand");
				}
				if (object.has("imei")) {
					info.imei = object.getString("imei");
				}
				if (object.has("mac")) {
					info.mac = object.getString("mac");
				}
				if (object.has("appver")) {
					info.appver = object.getString("appver");
				}
				if (object.has("devtmodel")) {
					info.devtmodel = object.getString("devtmodel");
				}
				if (object.has("osver")) {
					info.osver = object.getString("osver");
				}
				if (object.has("pn")) {
					info.pn = object.getString("pn");
				}
				// location is read as a string and parsed again. This works whether it is a nested
				// object, for which getString returns its JSON text, or a string holding JSON. The
				// field is set only when both lat and lon are present.
				if (object.has("location")) {
					JSONObject loc = new JSONObject(
							object.getString("location"));
					if (loc.has("lat") && loc.has("lon")) {
						info.location = new DeviceInfo.Location(
								loc.getString("lat"), loc.getString("lon"));
					}
				}
				if (object.has("ip")) {
					info.ip = object.getString("ip");
				}
			} catch (Exception e) {
				CommonUtils.logError("JsonLogic", "DeviceInfo parseObject exception: "
						+ e.toString());
				return null;
			}
			return (T) info;
		}
		return null;
	}

	/**
	 * A type not handled below, including null, yields an empty JSONObject.
	 */
	public static <T> JSONObject toJSONObject(T object) {
		JSONObject json = new JSONObject();
		try {
			if (object instanceof DeviceIDParameter) {
				final DeviceIDParameter parameter = (DeviceIDParameter) object;
				// If parameter.info is null, the first put throws and this catch logs it. version
				// and appid are then never written, because they come after the info block.
				try {
					JSONObject infoJson = new JSONObject();
					// A null field value leaves its key out, because JSONObject.put with null
					// removes the mapping instead of storing it.
					infoJson.put("appver", parameter.info.appver);
					infoJson.put("brand", parameter.info.brand);
					infoJson.put("devtmodel", parameter.info.devtmodel);
					infoJson.put("imei", parameter.info.imei);
					infoJson.put("ip", parameter.info.ip);
					infoJson.put("mac", parameter.info.mac);
					infoJson.put("osver", parameter.info.osver);
					infoJson.put("pn", parameter.info.pn);

					JSONObject location = new JSONObject();
					// A null location throws here and is caught. The result then holds an empty
					// location object instead of losing the whole info block.
					try {
						location.put("lat", parameter.info.location.lat);
						location.put("lon", parameter.info.location.lon);
					} catch (Exception e) {
						CommonUtils.logDebug("JsonLogic", "build location exception: "
								+ e.toString());
					}
					infoJson.put("location", location);
					json.put("info", infoJson);
					json.put("version", parameter.version);
					json.put("appid", parameter.appid);
				} catch (Exception e) {
					CommonUtils.logDebug("JsonLogic",
							"toJSONObject build DeviceIDParameter exception"
									+ e.toString());
				}
			} else if (object instanceof DeviceInfo) {
				final DeviceInfo info = (DeviceInfo) object;
				try {
					json.put("appver", info.appver);
					json.put("brand", info.brand);
					json.put("devtmodel", info.devtmodel);
					json.put("imei", info.imei);
					json.put("ip", info.ip);
					json.put("mac", info.mac);
					json.put("osver", info.osver);
					json.put("pn", info.pn);

					JSONObject location = new JSONObject();
					try {
						location.put("lat", info.location.lat);
						location.put("lon", info.location.lon);
					} catch (Exception e) {
						CommonUtils.logDebug("JsonLogic",
								"toJSONObject build location exception: "
										+ e.toString());
					}
					json.put("location", location);

				} catch (Exception e) {
					CommonUtils.logDebug("JsonLogic",
							"toJSONObject build DeviceInfo exception"
									+ e.toString());
				}
			} else if (object instanceof EventParameter) {
				final EventParameter event = (EventParameter) object;
				try {
					json.put("id", event.id);
					json.put("flag", event.flag);
					json.put("time", event.time);
					JSONArray kvarray = new JSONArray();
					try {
						// A null kv list throws on size() and is caught, leaving kv as an empty
						// array. A failure partway through keeps the entries already added.
						for (int i = 0; i < event.kv.size(); i++) {
							JSONObject k = new JSONObject();
							k.put("k", event.kv.get(i).k);
							k.put("v", event.kv.get(i).v);
							kvarray.put(k);
						}
					} catch (Exception e) {
						CommonUtils.logDebug("JsonLogic",
								"toJSONObject build kv exception"
										+ e.toString());
					}
					json.put("kv", kvarray);
				} catch (Exception e) {
					CommonUtils.logDebug("JsonLogic",
							"toJSONObject build EventParameter exception"
									+ e.toString());
				}
			}

		} catch (Exception e) {
			CommonUtils.logError("JsonLogic", "toJSONObject exception: "
					+ e.toString());
		}
		return json;
	}

	/**
	 * Scalar fields are written first, then info, netstat and events. Each of these is built in
	 * its own try, so a failure in one still leaves its key present with an empty or partial
	 * value.
	 */
	public static JSONObject toReportJSONObject(int version, String appid,
			String devid, String userid, DeviceInfo info, int otimes,
			long used, long pv, ArrayList<FullHeader.NetStat> stats, String sp,
			ArrayList<String> events) {
		JSONObject json = new JSONObject();
		try {

			json.put("version", version);
			json.put("appid", appid);
			json.put("devid", devid);
			json.put("userid", userid);
			json.put("otimes", otimes);
			json.put("used", used);
			json.put("pv", pv);

			JSONObject infoJson = new JSONObject();
			try {
				// A null info produces an empty info object, so the key is still written.
				if (info != null) {
					infoJson.put("appver", info.appver);
					infoJson.put("brand", info.brand);
					infoJson.put("devtmodel", info.devtmodel);
					infoJson.put("imei", info.imei);
					infoJson.put("ip", info.ip);
					infoJson.put("mac", info.mac);
					infoJson.put("osver", info.osver);
					infoJson.put("pn", info.pn);

					JSONObject location = new JSONObject();
					try {
						location.put("lat", info.location.lat);
						location.put("lon", info.location.lon);
					} catch (Exception e) {
						CommonUtils.logDebug("JsonLogic", "build location exception: "
								+ e.toString());
					}
					infoJson.put("location", location);
				}
			} catch (Exception e) {
				CommonUtils.logDebug("JsonLogic", "build info exception: "
						+ e.toString());
			}

			json.put("info", infoJson);

			JSONArray netstat = new JSONArray();
			try {
				if (stats != null) {
					for (int i = 0; i < stats.size(); i++) {
						JSONObject js = new JSONObject();
						js.put("type", stats.get(i).type);
						js.put("used", stats.get(i).used);
						// Each per-network entry always carries pv as 0. The real pv goes only in
						// the top-level field.
						js.put("pv", 0);
						// sp is attached only when it is non-empty and CommonUtils.isMobileNetType
						// accepts that entry's type. For example, with sp set and stats holding
						// one mobile and one non-mobile entry, only the mobile entry gets sp.
						if (!TextUtils.isEmpty(sp)
								&& CommonUtils.isMobileNetType(stats.get(i).type)) {
							js.put("sp", sp);
						}
						netstat.put(js);
					}
				}
			} catch (Exception e) {
				CommonUtils.logDebug("JsonLogic",
						"build netstats exception: " + e.toString());
			}
			json.put("netstat", netstat);

			JSONArray ev = new JSONArray();
			try {
				if (events != null) {
					for (int i = 0; i < events.size(); i++) {
						// Each event is held as JSON text and parsed again here. A malformed one
						// throws and ends the loop, so for the list good, bad, good only the first
						// event is kept.
						ev.put(new JSONObject(events.get(i)));
					}
				}
			} catch (Exception e) {
				CommonUtils.logDebug("JsonLogic",
						"build events exception: " + e.toString());
			}
			json.put("events", ev);
		} catch (Exception e) {
			CommonUtils.logError("JsonLogic", "toReportJSONObject excception: "
					+ e.toString());
		}
		return json;
	}

}

package com.quanedex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id for this device: made from ANDROID_ID (or at random when there is none) the first
 * time, then kept in the preferences.
 */
public class DeviceUuidFactory {
	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
		String saved = prefs.getString("device_id", null);
		if (saved != null) {
			uuid = UUID.fromString(saved);
		} else {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			uuid = BaseUtils.isNullOrEmpty(androidId) ? UUID.randomUUID()
					: UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
			prefs.edit().putString("device_id", uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}

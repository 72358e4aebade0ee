package com.pridefen.uem.encryption.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.pridefen.uem.encryption.utils.PreferencesKeys;

/**
 * Battery optimization (Doze) helpers. Holds no state, so one shared instance serves everyone.
 */
public class PowerUtils {

    private static final PowerUtils instance = new PowerUtils();

    private PowerUtils() {
    }

    public static PowerUtils getInstance() {
        return instance;
    }

    /**
     * Battery optimization and its whitelist exist from Marshmallow (API 23) on.
     */
    public boolean isMarshmallowAndHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Stores whether the app may still ask to be excluded from battery optimization. Choosing No
     * in IgnoreDozeDialog stores false; restoring the default checkboxes stores true again.
     */
    public void setAskIgnoreBatteryOptimizationPermission(Context context, boolean ask) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PreferencesKeys.IGNORE_BATTERY_OPTIMIZATION, ask);
        editor.commit();
    }

    /**
     * True when the system already exempts this app from battery optimization. Call only on
     * Marshmallow and higher.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isIgnoringBatteryOptimizationPolicies(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}

/*
 * Static accessors for one private SharedPreferences file that holds the login flag, credentials,
 * company and employee ids, and permission sets. String getters return an empty string for unset
 * keys. Each setter commits its own edit synchronously, so writing several values means several
 * disk writes on the calling thread.
 */
package com.talnovia.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The logged-in user's settings, kept in the app's SharedPreferences.
 */
public class AppSettings {

    private static final String PREFS = "AppSettings";

    private static SharedPreferences prefs(Context ctx) {
        // Each accessor looks the file up by name; the framework returns the same instance for the
        // same name within the process.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String get(Context ctx, String key) {
        // Unset keys read as an empty string, never null, so callers such as the order upload send
        // an empty company id rather than failing.
        return prefs(ctx).getString(key, "");
    }

    private static void put(Context ctx, String key, String value) {
        // commit writes synchronously; its boolean success result is ignored.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static boolean getisLoggedIn(Context ctx) {
        // Defaults to false, so a fresh install reads as logged out.
        return prefs(ctx).getBoolean("isLoggedIn", false);
    }

    public static void setisLoggedIn(Context ctx, boolean loggedIn) {
        prefs(ctx).edit().putBoolean("isLoggedIn", loggedIn).commit();
    }

    public static String getLoginId(Context ctx) {
        return get(ctx, "loginId");
    }

    public static void setLoginId(Context ctx, String value) {
        put(ctx, "loginId", value);
    }

    public static String getLoginPwd(Context ctx) {
        return get(ctx, "loginPwd");
    }

    public static void setLoginPwd(Context ctx, String value) {
        put(ctx, "loginPwd", value);
    }

    public static String getCompanyId(Context ctx) {
        return get(ctx, "companyId");
    }

    public static void setCompanyId(Context ctx, String value) {
        put(ctx, "companyId", value);
    }

    public static String getEmpUsername(Context ctx) {
        return get(ctx, "empUsername");
    }

    public static void setEmpUsername(Context ctx, String value) {
        put(ctx, "empUsername", value);
    }

    public static void setEmpId(Context ctx, String value) {
        put(ctx, "empId", value);
    }

    public static void setUsername(Context ctx, String value) {
        put(ctx, "username", value);
    }

    public static void setCmpUsername(Context ctx, String value) {
        put(ctx, "cmpUsername", value);
    }

    public static void setCategoryId(Context ctx, String value) {
        put(ctx, "categoryId", value);
    }

    public static void setPermissioArray(Context ctx, String value) {
        put(ctx, "permissionArray", value);
    }

    /** Null when the login gave no "Add" permissions. */
    public static Set<String> getPermissioArrayAdd(Context ctx) {
        return prefs(ctx).getStringSet("permissionAdd", null);
    }

    public static void setPermissioArrayAdd(Context ctx, Set<String> values) {
        // Passing null removes the key, after which the getter returns null again.
        prefs(ctx).edit().putStringSet("permissionAdd", values).commit();
    }

    /** Null when the login gave no "View" permissions. */
    public static Set<String> getPermissioArrayView(Context ctx) {
        return prefs(ctx).getStringSet("permissionView", null);
    }

    public static void setPermissioArrayView(Context ctx, Set<String> values) {
        prefs(ctx).edit().putStringSet("permissionView", values).commit();
    }
}

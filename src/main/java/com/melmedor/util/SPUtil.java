/*
 * Reads and writes two private SharedPreferences files: "user_config" holds one boolean hint flag,
 * and "user_data" holds phone, password and token strings. The hint flag defaults to true and can
 * only be set to false here, so once cleared the hint stays off. Saving login data stores the
 * phone and token and removes any stored password. Every write builds an Editor and calls commit,
 * which writes to disk on the calling thread before returning. Readers return an empty string for
 * any absent key, never null.
 */
package com.melmedor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SPUtil {
    private static final String SP_SHOW_HINT_IN_SHOWVEDIO="show_hint_in_showvedio";

    private static final String SP_USER_CONFIG="user_config";
    private static final String SP_USER_DATA="user_data";
    private static final String SP_PHONE="phone";
    private static final String SP_PASSWORD="password";
    private static final String SP_TOKEN="token";

    private static final String SP_UNIONID="unionid";

    /**
     * A missing key counts as true, so a fresh install shows the hint until
     * setHintedInShowVedioActivity runs.
     */
    public static boolean showHintInShowVedioActivity(Context context){
        boolean isShow=context.getSharedPreferences(SP_USER_CONFIG,Context.MODE_PRIVATE).getBoolean(SP_SHOW_HINT_IN_SHOWVEDIO, true);
        return isShow;
    }

    public static void setHintedInShowVedioActivity(Context context){
        SharedPreferences spref= context.getSharedPreferences(SP_USER_CONFIG,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=spref.edit();
        editor.putBoolean(SP_SHOW_HINT_IN_SHOWVEDIO, false);
        // commit returns whether the write succeeded, and that result is dropped here.
        editor.commit();
    }

    public static void savePhonePasswordToken(Context context,String phone,String password,String token){
        SharedPreferences spref= context.getSharedPreferences(SP_USER_DATA,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=spref.edit();
        editor.putString(SP_PHONE, phone);
        // The token stands for the login, so the password is not kept on the device.
        editor.remove(SP_PASSWORD);
        editor.putString(SP_TOKEN,token);
        editor.commit();
    }

    public static void savePassword(Context context,String password){
        SharedPreferences spref= context.getSharedPreferences(SP_USER_DATA,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=spref.edit();
        // The token stands for the login, so the password is not kept on the device.
        editor.remove(SP_PASSWORD);
        editor.commit();
    }

    /**
     * Callers read the list by position: 0 is the phone, 1 the password, 2 the token. Each entry
     * falls back to an empty string, so the list always has three non-null items.
     */
    public static List<String> getPhonePasswordToken(Context context){
        SharedPreferences spref= context.getSharedPreferences(SP_USER_DATA,
                Context.MODE_PRIVATE);
        List<String> data=new ArrayList<String>();
        data.add(spref.getString(SP_PHONE,""));
        data.add(spref.getString(SP_PASSWORD,""));
        data.add(spref.getString(SP_TOKEN,""));

        return data;
    }

    public static String getPhone(Context context){
        SharedPreferences spref= context.getSharedPreferences(SP_USER_DATA,
                Context.MODE_PRIVATE);
        return spref.getString(SP_PHONE,"");
    }

    /**
     * Keys are overwritten with empty strings rather than removed, which readers treat the same as
     * absent. The hint flag in "user_config" is left as it is.
     */
    public static void logOut(Context context){
        SharedPreferences spref= context.getSharedPreferences(SP_USER_DATA,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=spref.edit();
        editor.putString(SP_TOKEN,"");
        editor.putString(SP_PHONE,"");
        editor.putString(SP_PASSWORD,"");
        editor.commit();
    }

}

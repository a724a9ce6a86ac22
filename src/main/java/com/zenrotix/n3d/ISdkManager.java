/*
 * The host activity forwards its own callbacks one to one (lifecycle, keys, window, configuration,
 * permissions), and the game's calls come through the rest. The boolean has* methods report
 * whether the channel provides something and go with the call that uses it, such as hasExitDialog
 * with showExitDialog.
 */
package com.zenrotix.n3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * The channel SDK as UnityMainActivity sees it: game calls, lifecycle and window events.
 */
public interface ISdkManager {
    /**
     * This is the only lifecycle call that receives the activity and context. onStart through
     * onDestroy receive neither, so an implementation keeps what it needs from here.
     */
    void onCreate(Bundle savedInstanceState, Activity activity, Context context);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void initSdk(Activity activity, Context context);
    void login(Activity activity, Context context, String extraInfoJson);
    boolean hasChannelCenter(Context context);
    void openChannelCenter(Context context);
    void showExitDialog(Context context);
    boolean hasExitDialog(Context context);
    void exitGame();
    boolean hasLogout();
    boolean hasSwitchAccount();
    /**
     * Both dispatch on funName with funParam as the argument. api returns nothing, while query
     * hands back a string.
     */
    void api(String funName, String funParam);
    String query(String funName, String funParam);
    void logoutSuccess();
    void switchAccount(Activity activity, Context context);
    void payNew(Activity activity, Context context, String payParamsEx);
    void buyItemLog(String buyParamsEx);
    String getChannelParameter1();
    String getChannelParameter2();
    String getGameChannelId();
    void roleLvUpgradeLog(Activity activity, Context context, String role);
    void createRoleLog(Activity activity, Context context, String user);
    void enterSceneLog(Activity activity, Context context, String role);
    void onRestart();
    void onLoginVerifyed(Activity activity, String customInfo);
    void logout(Activity activity, Context context);
    /**
     * Mirrors Activity.onKeyDown, where true means the key was handled.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);
    void onBackPressed();
    void onSaveInstanceState(Bundle outState);
    void onRestoreInstanceState(Bundle savedInstanceState);
    void onNewIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onWindowAttributesChanged(WindowManager.LayoutParams params);
    void onWindowFocusChanged(boolean hasFocus);
    void onConfigurationChanged(Configuration newConfig);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

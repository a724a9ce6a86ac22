/*
 * Hosts the Unity player as the game's single activity and bridges it to a channel SDK manager, a
 * second comm SDK and some device helpers. Lifecycle callbacks, input events, permission results
 * and activity results are passed on to the manager, the Unity player and the comm SDK, each
 * behind a null check. Public methods for the game side delegate to the manager or to helpers, and
 * return fixed defaults when no manager exists. A static reference allows one live instance:
 * onCreate sets it and onDestroy clears it. Brightness reads and writes go through a Handler, and
 * a read answers through SdkUnityFunction.CBUnity rather than a return value.
 */
package com.zenrotix.n3d.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import cn.evmevex.eyuancomm.comm.EYuanCommSdk;
import cn.evmevex.eyuancomm.comm.internal.ICallback;

import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.DeviceInfo;
import com.zenrotix.n3d.ISdkManager;
import com.zenrotix.n3d.MD5Util;
import com.zenrotix.n3d.NotchUtil;
import com.zenrotix.n3d.ObbDownloadManager;
import com.zenrotix.n3d.PermissionsChecker;
import com.zenrotix.n3d.SdkUnityFunction;
import com.zenrotix.n3d.sdk.SdkProxyManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class UnityMainActivity extends Activity {

	/**
	 * Message codes for screenBrightnessHandler. GetSreenBrightness sends 0, and
	 * SetSreenBrightness sends 1 with the new value in obj.
	 */
	private static final int GetBrightness = 0;
	private static final int SetBrightness = 1;

	Context mContext = null;
	/**
	 * Set when the object is built. onCreate fetches it again only if this returned null, and the
	 * delegating methods still null-check it.
	 */
	ISdkManager manager = SdkProxyManager.GetInstance();
	/**
	 * Static so that an instance created while another is alive can detect it in onCreate. It
	 * holds the first instance until that instance's onDestroy.
	 */
	private static Activity mainActivity;
	ObbDownloadManager obbDownloadManager = null;
	protected UnityPlayer mUnityPlayer;
	/**
	 * Passed to setResult by allPermissionsGranted when no requested permission was denied.
	 */
	public static final int PERMISSIONS_GRANTED = 0; // 权限授予
	public static final int PERMISSIONS_DENIED = 1; // 权限拒绝
	public static final String TAG = "UnityMainActivityTag";	//Log标签
	/**
	 * Every permission request in this class uses this code, so onRequestPermissionsResult cannot
	 * tell which check started it.
	 */
	private static final int PERMISSION_REQUEST_CODE = 0; // 权限请求码
	private static final String PACKAGE_URL_SCHEME = "package:"; // 方案
	private PermissionsChecker mPermissionsChecker; 			// 权限检测器
	private boolean isShowMissing = false; 						//权限状态设置
	private static boolean showLog = false; // 是否输出log
	private static final String version = "1.0.0"; // 当前游戏版本
	static final String[] PERMISSIONS = new String[] { // 检测的权限
	Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
	Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS };

	/**========================================================================================================================Unity部分*/
	private Handler screenBrightnessHandler = new Handler() {

		// Created with the no-argument constructor while the activity is built, so messages are
		// handled on the main looper, where the window may be changed.
		@Override
		public void handleMessage(Message msg) {
			// Both cases read the live window params. For a read, an unset override reports the
			// framework default of -1.0, meaning the system brightness is used.
			WindowManager.LayoutParams wl = getWindow().getAttributes();//获取layout
			int what = msg.what;
			log("handleMessage light what:"+what+" screenBrightness:"+wl.screenBrightness+" obj:"+msg.obj);
			switch (what) {
			case GetBrightness:
				SdkUnityFunction.CBUnity("GetScreenBrightnessCallBack",Float.toString(wl.screenBrightness));
				break;
			case SetBrightness:
				// obj carries the Float boxed by SetSreenBrightness, and this cast unboxes it. Any
				// other obj type would throw ClassCastException here.
				wl.screenBrightness = (float)msg.obj;
				// Writing the params back makes the window apply the new brightness. It also
				// triggers onWindowAttributesChanged below, which forwards the change to the
				// manager.
				getWindow().setAttributes(wl);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only one instance of this activity may run at a time. A later instance finishes straight
		// away, and the running instance's onDestroy clears the static reference again.
		if (mainActivity != null) {
			// The duplicate never creates a UnityPlayer, so its onDestroy skips quit() because
			// mUnityPlayer stays null.
			finish();
		} else {
			mainActivity = this;
			mContext = this;
			if (manager == null) {
				manager = SdkProxyManager.GetInstance();
			}

			// The manager gets the activity and context before any other SDK call. initSdk only
			// runs at the end of onCreate, after the Unity view is in place.
			manager.onCreate(savedInstanceState, mainActivity, mContext);
			obbDownloadManager = ObbDownloadManager.GetInstance();
			obbDownloadManager.Init(this);

			// Window features must be requested before setContentView; Android throws once content
			// has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFormat(PixelFormat.RGBX_8888);
			NotchUtil.openFullScreenMode(mainActivity);

			// The player exists only in the first-instance branch, which is why the lifecycle and
			// input methods null-check it.
			mUnityPlayer = new UnityPlayer(this);
			setContentView(mUnityPlayer);
			mUnityPlayer.requestFocus();

			// 权限检测请求
			mPermissionsChecker = new PermissionsChecker(UnityMainActivity.this);
			// 缺失状态未处理
			isShowMissing = false;

			// 初始化SDK
			initSdk();
		}
	}

	// ================================================================================================================SDK相关处理

	/**
	 * 初始化SDK
	 */
	public void initSdk() {
		Log.d(TAG, "UnityMainActivity initSdk");
		if (manager != null) {
			manager.initSdk(this, mContext);
		}
	}

	/**
	 * 登录SDK，customInfo 作为登录参数传给渠道
	 */
	public void loginSdk(final String custominfo) {
		Log.d(TAG, "UnityMainActivity SDK初始化成功5");

		// 把线程丢入主线程中处理
		runOnUiThread(new Runnable() {
			// runOnUiThread runs this at once on the main thread, or posts it from any other
			// thread. In the posted case, loginSdk returns before login starts.
			public void run() {
				if (manager != null) {
					manager.login(UnityMainActivity.this, mContext, custominfo);
				}
			}
		});
	}

	/**
	 * 登陆验证
	 */
	public void onLoginVerifyed(final String customInfo) {
		if (manager != null) {
			manager.onLoginVerifyed(this, customInfo);
		}
	}

	/**
	 * 设置是否开启log
	 */
	public void Showlog(boolean isshow) {
		showLog = isshow;
	}

	/**
	 * 调用安卓退出游戏
	 */
	public void quitkApp() {
		// finish() only schedules teardown, and killProcess ends the process straight after.
		// onDestroy, and the manager and OBB cleanup in it, may therefore never run.
		runOnUiThread(new Runnable() {
			public void run() {
				log("QuitkApp");
				UnityMainActivity.this.finish();// 关闭Activity
				// 关闭进程
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * 调用渠道登出/切换账号接口
	 */
	public void switchAccount() {
		if (manager != null) {
			manager.switchAccount(this, mContext);
		}
	}

	/**
	 * 查询渠道是否有切换账号功能
	 */
	public boolean hasSwitchAccount() {
		if (manager != null)
			return manager.hasSwitchAccount();

		return false;
	}

	/**
	 * 查询渠道是否有登出功能
	 */
	public boolean hasLogout() {
		if (manager != null)
			return manager.hasLogout();
		return false;
	}

	/**
	 * 调用渠道注销接口
	 */
	public void logout() {
		if (manager != null) {
			manager.logout(this, mContext);
		}
	}

	/**
	 * 游戏是否有退出功能
	 */
	public boolean hasExitDialog() {
		if (manager != null) {
			return manager.hasExitDialog(mContext);
		}
		return false;
	}

	/**
	 * 获取游戏渠道号
	 */
	public String getGameChannelId() {
		if (manager != null) {
			return manager.getGameChannelId();
		}
		// Defaults with no manager: channel id "0", both channel parameters "", and every has*
		// query false.
		return "0";
	}

	/**
	 * 获取启动渠道参数1
	 */
	public String getChannelParameter1() {
		if (manager != null) {
			return manager.getChannelParameter1();
		}
		return "";
	}

	/**
	 * 获取启动渠道参数2
	 */
	public String getChannelParameter2() {
		if (manager != null) {
			return manager.getChannelParameter2();
		}
		return "";
	}

	/**
	 * 调用渠道退出接口
	 */
	public void showExitDialog() {
		if (manager != null) {
			manager.showExitDialog(mContext);
		}
	}

	/**
	 * 判断当前渠道是否有渠道中心
	 */
	public boolean hasChannelCenter() {
		if (manager != null) {
			return manager.hasChannelCenter(mContext);
		}
		return false;
	}

	/**
	 * 调用渠道中心
	 */
	public void openChannelCenter() {
		if (manager != null) {
			manager.openChannelCenter(mContext);
		}
	}

	/**
	 * 渠道支付接口
	 */
	public void payNew(final String payinfo) {
		if (manager != null) {
			manager.payNew(this, mContext, payinfo);
		}
	}

	/**
	 * 创建角色日志
	 */
	public void CreateRoleLog(String createRoleLogInfo) {
		if (manager != null) {
			manager.createRoleLog(this, mContext, createRoleLogInfo);
		}
	}

	/**
	 * 角色升级日志
	 */
	public void RoleLvUpgradeLog(String roleLvUpgradeLogInfo) {
		if (manager != null) {
			manager.roleLvUpgradeLog(this, mContext, roleLvUpgradeLogInfo);
		}
	}



	/** 进入场景日志 */
	public void EnterSceneLog(String enterSceneLogInfo) {
		if (manager != null) {
			manager.enterSceneLog(this, mContext, enterSceneLogInfo);
		}

	}

	/** 购买道具日志 */
	public void buyItemLog(String buyItemLogInfo) {
		if (manager != null) {
			// Unlike the other log calls, buyItemLog hands the manager only the info string, with
			// no activity or context.
			manager.buyItemLog(buyItemLogInfo);
		}
	}

	/**
	 * 退出游戏
	 */
	public void exitGame() {
		if (manager != null) {
			manager.exitGame();
		}
	}

	/** 获取系统版本 */
	public String GetDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	/** 获取扩展存储盘状态 */
	public boolean CheckExternalStorage() {
		// Only MEDIA_MOUNTED, meaning readable and writable, returns true. A read-only mount
		// reports a different state and yields false.
		String storageState = Environment.getExternalStorageState();
		return storageState.equals(Environment.MEDIA_MOUNTED);
	}

	/** 获取mac */
	public String GetMAC() {
		return DeviceInfo.GetMAC(mContext);
	}

	/** 检查模拟器 */
	public boolean CheckEmulator() {
		return DeviceInfo.CheckEmulator(mContext);
	}

	/**
	 * 获取设备标识
	 */
	public String GetMEID() {
		return DeviceInfo.GetMEID(mContext);
	}

	/**
	 * 获取IMEI
	 */
	public String[] GetIMEI() {
		// Expects a non-null array. Null slots are replaced in place, so {"abc", null} is returned
		// as {"abc", ""}.
		String[] imei = DeviceInfo.GetIMEI(mContext);
		for(int i = 0;i<imei.length;i++){
			if (imei[i] == null){
				imei[i] = "";
			}
		}
		return imei;
	}

	/**
	 * 获取包名
	 */
	public String GetPackageName() {
		return DeviceInfo.GetPackageName(mContext);
	}

	/**
	 * 获取cpu名称
	 */
	public String getCpuName() {
		return DeviceInfo.getCpuName();
	}

	/**
	 * Order: the manager first, then Unity start, then the OBB manager, then the comm SDK.
	 */
	public void onStart() {
		super.onStart();
		if (manager != null) {
			manager.onStart();
		}
		if (mUnityPlayer != null)
			mUnityPlayer.start();
		if (obbDownloadManager != null) {
			obbDownloadManager.onStart();
		}
		log("version:" + version);

		// The comm SDK is told of start, stop, resume, pause, restart, destroy, new intents and
		// activity results, but not of configuration or focus changes.
		EYuanCommSdk.getInstance().onStart(this);
	}

	public void onStop() {
		super.onStop();
		if (manager != null) {
			manager.onStop();
		}
		if (obbDownloadManager != null) {
			obbDownloadManager.onStop();
		}

		EYuanCommSdk.getInstance().onStop(this);
	}

	public void onDestroy() {
		// Unity shuts down before super.onDestroy, even in a duplicate instance that finished
		// early.
		if (mUnityPlayer != null)
			mUnityPlayer.quit();

		super.onDestroy();
		// An instance that finished in onCreate leaves the running one's SDK state alone.
		if (mainActivity != this) {
			return;
		}
		// Only the instance held in mainActivity tears down the shared manager and OBB state.
		if (manager != null) {
			manager.onDestroy();
		}
		if (obbDownloadManager != null) {
			obbDownloadManager.onDestroy();
		}
		// Cleared so that a later launch can become the main instance again.
		mainActivity = null;

		// The early return above means a duplicate instance also skips this comm SDK call.
		EYuanCommSdk.getInstance().onDestroy(this);
	}

	public void onResume() {
		super.onResume();
		if (manager != null) {
			manager.onResume();
		}
		if (mUnityPlayer != null)
			mUnityPlayer.resume();

		EYuanCommSdk.getInstance().onResume(this);
	}

	/**
	 * 判断录音权限，缺少时发起请求
	 */
	public boolean checkRecorderPermission() {
		// Returns false at once while the system dialog is pending. The outcome arrives later in
		// onRequestPermissionsResult, so callers learn it only by checking again.
		if (mPermissionsChecker.lacksPermissions(Manifest.permission.RECORD_AUDIO)) {
			requestPermissions(Manifest.permission.RECORD_AUDIO);
			return false;
		}

		return true;
	}

	/**
	 * 判断定位权限，缺少时发起请求
	 */
	public boolean checkLocationPermission() {
		if (mPermissionsChecker.lacksPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
			requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			return false;
		}

		return true;
	}

	/**
	 * 判断读取手机信息权限，缺少时发起请求
	 */
	public boolean checkPhonePermission() {
		if (mPermissionsChecker.lacksPermissions(Manifest.permission.READ_PHONE_STATE)) {
			requestPermissions(Manifest.permission.READ_PHONE_STATE);
			return false;
		}

		return true;
	}

	/**
	 * 判断相册权限，缺少时发起请求
	 */
	public boolean checkPhotosAlbumPermission() {
		if (mPermissionsChecker.lacksPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return false;
		}

		return true;
	}

	/**
	 * 发起索取权限
	 * 
	 * @param permission
	 */
	public void requestPermissions(String... permission) {
		// Every request shares PERMISSION_REQUEST_CODE (0), whatever permission is asked for.
		ActivityCompat.requestPermissions(this, permission, PERMISSION_REQUEST_CODE);
	}

	/**
	 * 全部权限已授予
	 */
	private void allPermissionsGranted() {
		// Sets 0 as the activity result. It only reaches a caller that started this activity for a
		// result.
		setResult(PERMISSIONS_GRANTED);
	}

	/*
	 * 判断是否索取权限成功
	 * 
	 * @param permissions
	 * 
	 * @param grantResults
	 * 
	 * @return
	 */
	private boolean hasAllPermissionsGranted(String[] permissions, int[] grantResults) {
		// A null array counts as granted. So does an empty array, which a cancelled request
		// delivers, because the loop never runs. For example {GRANTED, DENIED} returns false at
		// index 1.
		if (grantResults == null) {
			return true;
		}
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same test as checkPhonePermission, but it never raises a request.
	 */
	public boolean isReadPhoneStatePermissionGranted() {
		boolean permission = true;
		if (mPermissionsChecker.lacksPermissions(Manifest.permission.READ_PHONE_STATE)) {
			permission = false;
		}
		return permission;
	}

	/**
	 * 显示提示对话框，不用显示，避免打扰玩家
	 */
	private void showMissingPermissionDialog() {
		if (isShowMissing) {
			return;
		} else {
			isShowMissing = true;
		}
	}

	/**
	 * 启动应用的设置，从设置中去手动控制是否需要授权
	 */
	private void startAppSettings() {
		// Opens this app's details page in system settings, addressed as "package:" plus the
		// package name.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		startActivity(intent);
	}

	/**
	 * 执行渠道特定函数接口
	 */
	public void API(String function, String parameter) {
		if (manager != null) {
			manager.api(function, parameter);
		}
	}

	/**
	 * 执行渠道查询函数接口
	 */
	public String Query(String function, String parameter) {
		// Free-form pass-through to the manager. It returns "" when there is no manager.
		if (manager != null) {
			return manager.query(function, parameter);
		}
		return "";
	}

	public void onPause() {
		super.onPause();
		if (manager != null) {
			manager.onPause();
		}
		if (mUnityPlayer != null)
			mUnityPlayer.pause();

		EYuanCommSdk.getInstance().onPause(this);
	}

	public void onRestart() {
		super.onRestart();
		if (manager != null) {
			manager.onRestart();
		}
		EYuanCommSdk.getInstance().onRestart(this);
	}

	public void onNewIntent(Intent intent) {
		// setIntent comes first so that later getIntent() calls return the new intent, not the one
		// that launched the activity.
		setIntent(intent);
		super.onNewIntent(intent);
		if (manager != null) {
			manager.onNewIntent(intent);
		}
		EYuanCommSdk.getInstance().onNewIntent(this, intent);
	}

	public void onLowMemory() {
		super.onLowMemory();
		if (mUnityPlayer != null)
			mUnityPlayer.lowMemory();
	}

	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only TRIM_MEMORY_RUNNING_CRITICAL reaches Unity. TRIM_MEMORY_RUNNING_LOW, for example,
		// goes only to super.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			if (mUnityPlayer != null)
				mUnityPlayer.lowMemory();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (manager != null) {
			// The manager and the comm SDK both receive every result, whatever the requestCode.
			manager.onActivityResult(requestCode, resultCode, data);
		}
		EYuanCommSdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (manager != null) {
			manager.onConfigurationChanged(newConfig);
		}
		if (mUnityPlayer != null)
			mUnityPlayer.configurationChanged(newConfig);
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (manager != null) {
			manager.onSaveInstanceState(savedInstanceState);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (manager != null) {
			manager.onRestoreInstanceState(savedInstanceState);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (manager != null) {
			manager.onWindowFocusChanged(hasFocus);
		}
		if (mUnityPlayer != null)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		try{
			// ACTION_MULTIPLE events (repeats or character strings) go straight to Unity. Other
			// events take normal dispatch. An exception, such as a null player in a duplicate
			// instance, is logged and the event reported unhandled.
			if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
				return mUnityPlayer.injectEvent(event);
			}
			return super.dispatchKeyEvent(event);
		}catch(Exception e){
			Log.e(TAG, "dispatchKeyEvent error : "+ e.getMessage());
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try{
			// Every key-up, whatever its keyCode, is injected into Unity. Any exception makes it
			// return false.
			return mUnityPlayer.injectEvent(event);
		}catch (Exception e){
			Log.e(TAG, "onKeyUp error : "+ e.getMessage());
		}

		return false;
	}

	//键盘按下触发事件，监听返回事件进行处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键按下逻辑处理
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//判断是否使用SDK独立退出流程
			if(EYuanCommSdk.getInstance().hasExitView(this)){

				//使用SDK独立退出界面
				EYuanCommSdk.getInstance().openExitView(this, new ICallback() {
					// finish() here only ends the activity, so the onDestroy cleanup still runs,
					// unlike quitkApp, which kills the process.
					@Override
					public void onResult(int resultCode, String msg) {
						//code为0时退出游戏，其他code则继续游戏
						if (0 == resultCode) {
							finish();
							return;
						}
					}
				});
				// The back press is consumed whenever the comm SDK shows its exit view, so neither
				// the manager nor Unity sees it.
				return true;
			}else{
				// The manager gets first refusal on back. When it returns true, Unity never
				// receives the event.
				if(manager.onKeyDown(keyCode,event)){
					return true;
				}

				//交由Unity进行处理
				return mUnityPlayer.injectEvent(event);
			}
		}else{
			// Keys other than back take the default Activity handling and are not injected into
			// Unity here.
			return super.onKeyDown(keyCode,event);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		try{
			if(mUnityPlayer != null){
				// Touches that reach the activity are handed to Unity. Without a player, the event
				// is reported unhandled.
				return mUnityPlayer.injectEvent(event);
			}
		}catch (Exception e){
			Log.e(TAG, "onTouchEvent error : "+ e.getMessage());
		}
		return false;
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		try{
			if(mUnityPlayer != null){
				return mUnityPlayer.injectEvent(event);
			}
		}catch (Exception e){
			Log.e(TAG, "onGenericMotionEvent error : "+ e.getMessage());
		}
		return false;
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		if (manager != null) {
			// Also fires after the brightness handler's setAttributes, so the manager sees
			// brightness changes too.
			manager.onWindowAttributesChanged(params);
		}
	}

	/**
	 * 回调方法，返回Android权限设置的结果
	 * 
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (manager != null) {
			// The manager sees every result, including other request codes. Only code 0 is
			// examined below.
			manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (hasAllPermissionsGranted(permissions, grantResults)) {
				allPermissionsGranted();
			} else {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
							// 目前没有处理
						}
					}
				}
			}
		}
		log("+++++++++++++++++++++++++++ onRequestPermissionsResult:");
	}

	public static void log(String str) {
		if (str == null)
			str = "null";
		// A null message is logged as "null". Each newline repeats the prefix, so "a\nb" logs as
		// "fnsdk: [log]: a\nfnsdk: [log]: b". Output is at info level whatever showLog holds.
		Log.i(TAG, "fnsdk: [log]: " + str.replace("\n", "\nfnsdk: [log]: "));
	}

	/**
	 * 重启应用
	 * 
	 * @param delayTime
	 */
	public void doRestartApp(int delayTime) {
		log("=======++++++++++++++++++++++++=doRestartApp " + delayTime);

		new Thread() {
			@Override
			public void run() {
				// The background thread starts the launcher intent with CLEAR_TOP and then kills
				// this process. Meanwhile finish() runs on the calling thread.
				Intent intent = mContext.getPackageManager()
						.getLaunchIntentForPackage(mContext.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();

		finish();
	}

	public void GetSreenBrightness(){
		Message msg = new Message();
		msg.what = GetBrightness;
		// The read is asynchronous: the value is reported later through the
		// GetScreenBrightnessCallBack call, not returned here.
		screenBrightnessHandler.sendMessage(msg);
	}

	public void SetSreenBrightness(float brightness){
		Message msg = new Message();
		msg.what = SetBrightness;
		// The float is autoboxed into a Float for obj, and the handler unboxes it.
		msg.obj = brightness;
		screenBrightnessHandler.sendMessage(msg);
	}

	/**
	 * 获取刘海屏幕的高度
	 * @return
	 */
	public int GetFringeHeight(){
		int ret = 0;

		// Returns 0 when NotchUtil finds no notch, and otherwise the size NotchUtil reports.
		if(NotchUtil.hasNotchInScreen(mContext,mainActivity)){
			ret = NotchUtil.getNotchSize(mContext);
		}

		return ret;
	}

	/**
	 * 获取签名md5
	 * @return
	 */
	public String getSignMD5() {
		String ret = "";
		try {
			// Takes the first signer's certificate, parses it as X.509 and hashes its encoded
			// bytes with MD5Util. An empty signature array or any exception leaves "" as the
			// result.
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = pkgInfo.signatures;
			if(signs.length > 0){
				Signature sign = signs[0];
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X.509");
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
				ret = MD5Util.getBytesMD5String(cert.getEncoded());
			}else{
				ret = "";
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * 拷贝输入的内容到剪贴板
	 * @param str
	 */
	public void copyTextToClipboard(String str){
		try {
			// Uses the static mainActivity. If it has been cleared, the NullPointerException is
			// caught and printed, and nothing is copied.
			ClipboardManager clipboard = (ClipboardManager) mainActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("data", str);
			clipboard.setPrimaryClip(clip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从剪贴板获取内容
	 * @return
	 */
	public String getTextFromClipboard(){
		try {
			ClipboardManager clipboard = (ClipboardManager) mainActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// Reads only the first item of a plain-text clip. An empty clipboard, a clip of
			// another MIME type, or an exception all yield "".
			if (clipboard != null && clipboard.hasPrimaryClip()
					&& clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
				ClipData clip = clipboard.getPrimaryClip();
				return clip.getItemAt(0).getText().toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so back never finishes the activity by default.
		// Only the manager decides what happens.
		if (manager != null) {
			manager.onBackPressed();
		}
	}
}

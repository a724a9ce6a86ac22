/*
 * Connects a Unity game to the EYuanCommSdk library through the ISdkManager interface: Unity calls
 * these methods, often with JSON string arguments, and the class turns them into SDK requests,
 * reporting results back to Unity by named callbacks through SdkUnityFunction.CBUnity. Init and
 * login share three flags: initSdk sets isInit, and on code 0 sets isInitSuccess. login either
 * runs at once or sets isNeedLoginAfterInit so the init callback replays it. onCreate must run
 * first, because initialize, login, charge, role reports and event tracking use the activity and
 * context it stores rather than the arguments passed to them. Role, payment and tracking calls
 * build SdkRoleInfo, SdkChargeInfo and SdkEvent objects, and a JSONException while parsing stops
 * the call before anything is sent.
 */
package com.zenrotix.n3d.sdk.yyxxft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.evmevex.eyuancomm.comm.EYuanCommSdk;
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo;
import cn.evmevex.eyuancomm.comm.entity.SdkEvent;
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo;
import cn.evmevex.eyuancomm.comm.internal.ICallback;

import com.zenrotix.n3d.ISdkManager;
import com.zenrotix.n3d.SdkUnityFunction;
import com.zenrotix.n3d.activity.UnityMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance holds the session state: the activity and context captured in onCreate, and
 * the init and login flags that order initSdk, login and the init callback.
 */
public class YyrhSdkManager implements ISdkManager {
    static final String TAG = "N3D XCYW";
    /**
     * Returned unchanged by getGameChannelId.
     */
    public static final String GcId = "0";
    public static final String ClientID = "100007";
    /**
     * These three fields are filled only by onCreate; several SDK calls below read them instead of
     * the activity or context passed to the interface method.
     */
    Bundle savedInstanceState;
    Activity activity;
    Context context;
    /**
     * Set to true before initialize is called, so a second initSdk made while the first callback
     * is still pending returns early instead of initializing twice.
     */
    private boolean isInit = false;
    /**
     * Set when initialize reports code 0; login waits for it.
     */
    private boolean isInitSuccess = false;
    /**
     * Set when login arrives before the init has succeeded; the successful init callback then
     * replays the login once.
     */
    private boolean isNeedLoginAfterInit = false;

    /**
     * Registers a handler for logout started from the SDK's floating ball. On code 0 Unity gets
     * LogoutSdkCallBack with an empty payload; other codes are ignored. It is called from the init
     * success callback, and isInit stays true after success, so the registration happens once per
     * instance.
     */
    public void onFloatBallLogout(){
        EYuanCommSdk.getInstance().setOnFloatBallLogout(new ICallback() {
            @Override
            public void onResult(int code, String s) {
                if (code == 0 ){
                    SdkUnityFunction.CBUnity("LogoutSdkCallBack", "");
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity, Context context) {
        // The stored activity and context are what initialize, login, charge and the role reports
        // use later; if onCreate has not run, those calls receive null.
        this.savedInstanceState = savedInstanceState;
        this.activity = activity;
        this.context = context;
        UnityMainActivity.log("YyrhSdkManager  onCreate ");


    }

    /**
     * This and the other lifecycle hooks here are empty, so no activity lifecycle events are
     * forwarded to the SDK from this class.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    // SDK初始化
    @Override
    public void initSdk(Activity activity, Context context) {
        // Only the first call reaches initialize. Later calls return here while it runs or after
        // it succeeded; a failed init lets the next call try again.
        if(isInit) {
            return;
        }
        isInit = true;
        UnityMainActivity.log("YyrhSdkManager  initSdk");
        // Passes this.activity from onCreate, not the activity argument, so initialize depends on
        // onCreate having run first.
        EYuanCommSdk.getInstance().initialize(this.activity, true, new ICallback() {
            @Override
            public void onResult(int code, String s) {
                if (code == 0 ){
                    // Set before Unity is notified and before any deferred login is replayed, so
                    // from this point a login call takes the direct path.
                    isInitSuccess = true;
                    SdkUnityFunction.CBUnity("InitSdkCallBack", "");
                    // The floating-ball logout handler is registered only after a successful init.
                    onFloatBallLogout();
                    // A deferred login is issued once the init has succeeded.
                    if(isNeedLoginAfterInit){
                        // 执行登录sdk
                        doLogin();
                    }
                } else {
                    // Only isInit is reset; isInitSuccess stays false and a pending
                    // isNeedLoginAfterInit stays set, so an earlier login request still waits for
                    // a later successful init.
                    isInit = false;
                }
            }
        });
    }

    /**
     * Clears the pending flag first, so a replay from the init callback runs login only once. On
     * code 0 the SDK result string is parsed as JSON, and its uid and token go to Unity in
     * LoginSdkCallBack. For example, {"uid":"42","token":"abc"} becomes
     * {"sdk_uid":"42","sdk_token":"abc"}. A nonzero code, or a result without uid or token, sends
     * nothing to Unity.
     */
    private void doLogin(){
        isNeedLoginAfterInit = false;
        UnityMainActivity.log("+++++++++++++++++++++++++++ login:");
        EYuanCommSdk.getInstance().login(activity, new ICallback() {
            @Override
            public void onResult(int code, String s) {
                if (code == 0){
                    Log.d(TAG,"Yooooo 登陆成功");
                    Log.d(TAG,s);
                    JSONObject data = null;
                    try {
                        data = new JSONObject(s);
                        JSONObject loginData = new JSONObject();
                        // 适配到 游戏服务器的应该是 uid + token
                        loginData.put("sdk_uid", data.getString("uid"));
                        loginData.put("sdk_token", data.getString("token"));
                        SdkUnityFunction.CBUnity("LoginSdkCallBack", loginData.toString());
                    } catch (JSONException e) {

                    }
                }
            }
        });
    }

    /**
     * Notifies Unity through LogoutSdkCallBack only; no EYuanCommSdk call is made here.
     */
    private void doExit(){
        UnityMainActivity.log("doExit!");
        SdkUnityFunction.CBUnity("LogoutSdkCallBack", "");
    }

    @Override
    public void login(Activity activity, Context context, String extraInfoJson) {
        // Until the init has succeeded the request is only remembered; extraInfoJson is never read.
        if(!isInitSuccess) {
            // Several calls before init succeeds collapse into one flag, so at most one login is
            // replayed.
            isNeedLoginAfterInit = true;
            return;
        }
        doLogin();
    }

    @Override
    public boolean hasChannelCenter(Context context) {
        // Reporting false tells the caller there is no channel center, which matches the empty
        // openChannelCenter.
        return false;
    }

    @Override
    public void openChannelCenter(Context context) {

    }

    @Override
    public void showExitDialog(Context context) {

    }

    @Override
    public boolean hasExitDialog(Context context) {
        // Reporting false matches the empty showExitDialog.
        return false;
    }

    @Override
    public void exitGame() {
        // Exiting only sends the logout callback to Unity through doExit.
        doExit();
    }

    @Override
    public boolean hasLogout() {
        // Reporting true matches logout below, which does call the SDK.
        return true;
    }

    @Override
    public boolean hasSwitchAccount() {
        // Reporting false even though switchAccount is implemented below as an SDK logout.
        return false;

    }


    /**
     * Each name is checked with its own if, so at most one branch matches and unknown names do
     * nothing. loadedResource and enterCreateRolePage record fixed event names with no extra data,
     * using the context from onCreate; trackEvent passes funParam on as event JSON.
     */
    @Override
    public void api(String funName, String funParam) {
        if("SdkRealNameInfo".equals(funName)){

        }
        if("trackEvent".equals(funName)){
            trackEvent(funParam);
        }
        if("loadedResource".equals(funName)){
            EYuanCommSdk.getInstance().recordEvent(context,"app_loaded_resource",null);
        }
        if("enterCreateRolePage".equals(funName)){
            EYuanCommSdk.getInstance().recordEvent(context,"app_enter_create_role_page",null);
        }
    }

    @Override
    public String query(String funName, String funParam) {
        // The result is always an empty string, whatever funName and funParam are.
        return "";
    }

    /**
     * Expects JSON such as {"key":"getvip","val":"5"}. A missing key or val becomes the empty
     * string. The key picks an event name, and some keys refine it by val. If no branch names an
     * event, nothing is sent. Only firstpurchase is marked standard, with the alias
     * first_purchase. A string that is not valid JSON is caught, and its stack trace is printed.
     */
    void trackEvent(String eventJson) {
        try {
            Log.d(TAG,"trackEvent "+eventJson);
            JSONObject json = new JSONObject(eventJson);
            String key="";
            if (json.has("key")) key = json.getString("key");
            String val ="";
            if (json.has("val")) val = json.getString("val");
            String eventName = "";
            String fbEventName="";
            boolean isStandardEvent = false;
            Map<String,String> eventValue = new HashMap<>();
            // 事件打点key转换
            if ("firstpurchase".equals(key)){
                eventName = "firstPurchase";
                fbEventName="first_purchase";
                isStandardEvent=true;
                eventValue.put("firstPurchase",val);
            }else if ("getvip".equals(key)){
                // The name is built from val, for example val "5" gives VIP_5; an empty val gives
                // VIP_.
                eventName = "VIP_"+val;
                eventValue.put("VIP_"+val,val);
            }else if ("getmarried".equals(key)){
                eventName = "getMarried";
                eventValue.put(eventName,"get married");
            }else if ("joinguild".equals(key)){
                eventName = "joinTheAlliance";
                eventValue.put(eventName,"join the alliance");
            }else if ("onlinetime".equals(key)){
                eventName = "onlineTime";
                // Only vals 1, 2, 3 and 20 get a specific name; any other val, such as "5", is
                // sent as plain onlineTime.
                if ("1".equals(val)){
                    eventName = "onlineTime1Hour";
                } else if ("2".equals(val)){
                    eventName = "onlineTime2Hour";
                } else if ("3".equals(val)){
                    eventName = "onlineTime3Hour";
                } else if ("20".equals(val)){
                    eventName = "onlineTime20minute";
                }
                eventValue.put(eventName,val);
            }else if ("retention".equals(key)){
                // Only vals 2, 3 and 7 are reported; any other val leaves the method without
                // sending an event.
                if ("2".equals(val)){
                    eventName = "Day2_Retained";
                    eventValue.put(eventName,val);
                } else if ("3".equals(val)){
                    eventName = "Day3_Retained";
                    eventValue.put(eventName,val);
                } else if ("7".equals(val)){
                    eventName = "Day7_Retained";
                    eventValue.put(eventName,val);
                }else{
                    return;
                }
            }else if ("addToPayment".equals(key)){
                eventName = "add_to_payment";
                eventValue.put("addToPayment","add to payment");
            }else if ("tutorialComplete".equals(key)){
                eventName = "tutorialComplete";
                eventValue.put(eventName,"1");
            }else if ("castleLevel".equals(key)){
                // The event name is fixed, while the value key carries val, for example val "4"
                // gives the key castleLevel4.
                eventName = "castleLevel";
                eventValue.put("castleLevel"+val,val);
            }else if ("retent2DayPurchase".equals(key)){
                eventName = "retent2DayPurchase";
                eventValue.put("retent2DayPurchase",val);
            }else if ("2DayPurchase".equals(key)){
                eventName = "2DayPurchase";
                eventValue.put("2DayPurchase",val);
            }else if ("purchaseRetention".equals(key)){
                // val is the prefix of the name, for example "3" gives 3dayPurchaseRetention, and
                // an empty val gives dayPurchaseRetention.
                eventName = val+"dayPurchaseRetention";
                eventValue.put(eventName,"");
            }else if ("roleLevel".equals(key)){
                // val is appended, for example "10" gives roleLevel10.
                eventName = "roleLevel" + val;
                eventValue.put(eventName,val);
            }else if ("secondDayPurchase".equals(key)){
                eventName = "secondDayPurchase";
                eventValue.put(eventName,val);
            }else if ("retentSecondDayPurchase".equals(key)){
                eventName = "Day2_PurchaseRetained";
                eventValue.put(eventName,val);
            }else if ("retentThirdDayPurchase".equals(key)){
                eventName = "Day3_PurchaseRetained";
                eventValue.put(eventName,val);
            }else if ("retentSeventhDayPurchase".equals(key)){
                eventName = "Day7_PurchaseRetained";
                eventValue.put(eventName,val);
            }else if ("secondDayPurchaseRetention".equals(key)){
                eventName = "Day2_Purchase";
                eventValue.put(eventName,val);
            }else if ("thirdDayPurchaseRetention".equals(key)){
                eventName = "Day3_Purchase";
                eventValue.put(eventName,val);
            }else if ("seventhDayPurchaseRetention".equals(key)){
                eventName = "Day7_Purchase";
                eventValue.put(eventName,val);
            }else if ("zero_yuan_purchase".equals(key)){
                eventName = "Zero_yuan_purchase";
                // Listed vals replace the generic name, for example "588" gives
                // Zero_yuan_purchase588; an unlisted val is still sent as Zero_yuan_purchase.
                if ("288".equals(val)){
                    eventName = "Zero_yuan_purchase288";
                } else if ("588".equals(val)){
                    eventName = "Zero_yuan_purchase588";
                } else if ("888".equals(val)){
                    eventName = "Zero_yuan_purchase888";
                } else if ("1280".equals(val)){
                    eventName = "Zero_yuan_purchase1280";
                } else if ("1880".equals(val)){
                    eventName = "Zero_yuan_purchase1880";
                }
                eventValue.put(eventName,val);
            }else if ("buy_yuan_file".equals(key)){
                eventName = "Buy_yuan_file";
                // Each listed val selects its own name, for example "14" gives Buy_6yuan_file. An
                // unlisted val keeps the generic Buy_yuan_file and is still sent, with nothing put
                // in eventValue.
                if ("14".equals(val)){
                    eventName = "Buy_6yuan_file";
                    eventValue.put(eventName,"1");
                }else if ("15".equals(val)){
                    eventName = "Buy_30yuan_file";
                    eventValue.put(eventName,"5");
                }else if ("17".equals(val)){
                    eventName = "Buy_12yuan_file";
                    eventValue.put(eventName,"2");
                }else if ("18".equals(val)){
                    eventName = "Buy_68yuan_file";
                    eventValue.put(eventName,"11");
                }else if ("19".equals(val)){
                    eventName = "Buy_328yuan_file";
                    eventValue.put(eventName,"50");
                }else if ("20".equals(val)){
                    eventName = "Buy_648yuan_file";
                    eventValue.put(eventName,"100");
                }else if ("21".equals(val)){
                    eventName = "Buy_128yuan_file";
                    eventValue.put(eventName,"20");
                }else if ("39".equals(val)){
                    eventName = "Buy_18yuan_file";
                    eventValue.put(eventName,"3");
                }else if ("144".equals(val)){
                    eventName = "Buy_98yuan_file";
                    eventValue.put(eventName,"15");
                }
            }else if ("monthly_card".equals(key)){
                eventName = "MonthlyCard";
                // Only 59 and 154 select a specific name; any other val is sent as MonthlyCard.
                if ("59".equals(val)){
                    eventName = "MonthlyCard_30";
                    eventValue.put(eventName,"5");
                }else if ("154".equals(val)){
                    eventName = "MonthlyCard_68";
                    eventValue.put(eventName,"11");
                }
            }else if ("ingots_investment".equals(key)){
                eventName = "Ingots_investment";
                // Listed vals extend the name, for example "1280" gives Ingots_investment1280;
                // other vals keep Ingots_investment.
                if ("680".equals(val)){
                    eventName = "Ingots_investment680";
                } else if ("1280".equals(val)){
                    eventName = "Ingots_investment1280";
                } else if ("1880".equals(val)){
                    eventName = "Ingots_investment1880";
                }
                eventValue.put(eventName,val);
            }else if ("buy_investment_item".equals(key)){
                eventName = "Buy_investment_Item";
                eventValue.put(eventName,val);
            }else if ("get_previous_life".equals(key)){
                eventName = "Get_previous_life";
                eventValue.put(eventName,val);
            }else if ("Successfullyshipped".equals(key)){
                eventName = "Successfullyshipped";
                eventValue.put(eventName,val);
            }

            // Every matching branch sets a non-empty name, even when val is empty, so this return
            // is taken only for an unrecognized or missing key.
            if ("".equals(eventName)){
                return;
            }

            Log.d(TAG,"Send EskyfunSDK.trackEvent "+eventName);
            Log.d(TAG,"eventValue "+ eventValue.toString());
            SdkEvent event = new SdkEvent();
            event.setEventName(eventName);
            // Events are non-standard unless the firstpurchase branch set isStandardEvent, and
            // only then is an alias name attached.
            event.setStandard(false);
            if (isStandardEvent){
                event.setStandard(true);
                event.setFbAliasName(fbEventName);
            }
            // The event goes out with the context stored by onCreate, and only its name, standard
            // flag and alias are set on it.
            EYuanCommSdk.getInstance().traceEvent(context, event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onLoadRealNameMsg(boolean isIssm, String birthday) {
        // Reports real-name status to Unity through APICallback under the key SdkRealNameInfo.
        // isIssm true becomes "1" and false becomes "0", and birthday is passed as given.
        SdkUnityFunction.CBUnity("APICallback", SdkUnityFunction.GenerateJson("key", "SdkRealNameInfo", "isIssm", isIssm ? "1" : "0", "birthday", birthday));
    }


    @Override
    public void logoutSuccess() {
        UnityMainActivity.log("注销账号成功!");
        // Only Unity is notified here; the SDK is not called.
        SdkUnityFunction.CBUnity("LogoutSdkCallBack","");
    }


    @Override
    public void switchAccount(Activity activity, Context context) {
        UnityMainActivity.log("switchAccount!");
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it there. Unlike most calls here, the SDK logout uses the activity argument rather than
        // the stored field.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EYuanCommSdk.getInstance().logout(activity, new ICallback() {
                    @Override
                    public void onResult(int code, String s) {
                        if(code == 0){
                            // Unity sees a switched account as a plain logout through
                            // LogoutSdkCallBack; a nonzero code is only logged.
                            SdkUnityFunction.CBUnity("LogoutSdkCallBack", "");
                        } else {
                            UnityMainActivity.log("YyrhSdkManager switchAccount fasle" + s);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void payNew(Activity activity, Context context, String payParamsEx) {

        UnityMainActivity.log("payNew+++++" + payParamsEx);

        try {
            // Every key read with getString or getDouble below is required, and a missing one
            // throws JSONException before charge is called. Only reincarnationCount and currency
            // are optional, with defaults 0 and USD.
            JSONObject payParams =  new JSONObject(payParamsEx);
            String playerId = payParams.getString("playerId");
            String playerName = payParams.getString("playerName");

            String playerLevel = payParams.getString("playerLevel");
            String playerVip = payParams.getString("playerVip");
            String serverId = payParams.getString("serverId");
            String serverName = payParams.getString("serverName");

            double postAmount = payParams.getDouble("postAmount");
            String exchange = payParams.getString("exchange");
            String productId = payParams.getString("productId");
            String productName = payParams.getString("productName");
            String productDesc = payParams.getString("productDesc");
            String custom = payParams.getString("custom");
            String orderId = payParams.getString("orderId");
            String partyName = payParams.getString("partyName");
            String rolelevel = payParams.getString("count");
            String productType = payParams.getString("productType");
            String roleState = payParams.getString("roleState");
            String timestamp = payParams.getString("timestamp");
            String diamond = payParams.getString("diamond");
            // roleCTime arrives as a string and must parse as a long; a non-numeric value throws
            // NumberFormatException, which the JSONException handler below does not catch.
            long roleCTime = Long.parseLong(payParams.getString("roleCTime"));

            String reincarnationCount = "0";
            if (payParams.has("reincarnationCount")) {
                reincarnationCount = payParams.getString("reincarnationCount");
            }

            String currency = "USD";
            if (payParams.has("currency")) {
                currency = payParams.getString("currency");
            }

            if (partyName!=null && ("".equals(partyName))){}
            if (rolelevel!=null && ("".equals(rolelevel))){}
            if (roleState!=null && ("".equals(roleState))){}
            if (reincarnationCount!=null && ("".equals(reincarnationCount))){}

            // The cast drops the fraction, toward zero: 6.99 becomes 6 and 0.5 becomes 0.
            int amount = (int) postAmount;

            UnityMainActivity.log(" " + productId +" , "+ amount + " , " + currency
                    + " , " + custom +" , "+ productName +" , "+ productDesc );

            long timeStamp = System.currentTimeMillis();

            SdkChargeInfo sdkChargeInfo = new SdkChargeInfo();
            // The user id comes from the SDK's current session, not from the pay JSON.
            sdkChargeInfo.setUserId(EYuanCommSdk.getInstance().getCurrentUserId());
            sdkChargeInfo.setRoleId(playerId);
            sdkChargeInfo.setRoleName(playerName);
            sdkChargeInfo.setRoleLevel(playerLevel);
            sdkChargeInfo.setRoleCTime(roleCTime);
            sdkChargeInfo.setServerId(serverId);
            sdkChargeInfo.setServerName(serverName);
            sdkChargeInfo.setAmount(amount);
            sdkChargeInfo.setProductId(productId);
            sdkChargeInfo.setProductName(productName);
            sdkChargeInfo.setProductDesc(productDesc);
            sdkChargeInfo.setCpOrderId(orderId);
            sdkChargeInfo.setCpExt(custom);
            // Milliseconds divided by 1000 gives seconds, for example 1234567 ms becomes 1234.
            sdkChargeInfo.setCpPayTime(timeStamp/1000);
            // orderId fills both the CP order id and the pay sign.
            sdkChargeInfo.setCpPaySign(orderId);

            UnityMainActivity.log(sdkChargeInfo.toString());

            // Uses the activity stored by onCreate. Only code 0 reaches Unity, as
            // SDKPayResultCallBack with an empty payload; on failure the response is logged and
            // Unity receives nothing.
            EYuanCommSdk.getInstance().charge(this.activity, sdkChargeInfo, new ICallback() {
                @Override
                public void onResult(int code, String response) {
                    if(code == 0){
                        UnityMainActivity.log("charge 支付流程完成" );
                        SdkUnityFunction.CBUnity("SDKPayResultCallBack","");
                    } else {
                        UnityMainActivity.log("charge 支付失败" + response );
                    }
                }
            });


            Map<String,String> chargeExt = new HashMap<String,String>();
            chargeExt.put("addToPayment","add to payment");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void buyItemLog(String buyParamsEx) {

    }

    @Override
    public String getChannelParameter1() {
        return "";
    }

    @Override
    public String getChannelParameter2()
    {
        return "";
    }


    @Override
    public String getGameChannelId() {
        // Always the constant GcId, whatever the channel.
        return GcId;
    }

    @Override
    public void roleLvUpgradeLog(Activity activity, Context context, String role) {
        // Level-up reports go through roleInfoLog with type 2, which calls roleLevelUp.
        UnityMainActivity.log("roleLvUpgradeLogNew+++++" + role);

        // 角色升级
        roleInfoLog(context,2,role);
    }

    @Override
    public void createRoleLog(Activity activity, Context context, String user) {
        // Role creation goes through roleInfoLog with type 1, which calls roleCreate.
        UnityMainActivity.log("createRoleLogNew+++++" + user);

        // 角色创建
        roleInfoLog(context,1,user);
    }

    @Override
    public void enterSceneLog(Activity activity, Context context, String role)
    {
        // Entering the game goes through roleInfoLog with type 3, which calls roleLauncher.
        UnityMainActivity.log("enterSceneLogNew+++++" + role);
        // 进入游戏
        roleInfoLog(context,3,role);
    }

    /**
     * Parses the role JSON, fills an SdkRoleInfo and reports it by type: 1 calls roleCreate, 2
     * roleLevelUp and 3 roleLauncher. Any other type builds the object and logs it but sends
     * nothing. Each key read with getString is required, and only partyId and rolePower may be
     * absent. A missing key throws JSONException before any SDK call.
     */
    void roleInfoLog(Context context,int type,String userInfo){
        try {
            JSONObject userExInfo =  new JSONObject(userInfo);
            String playerId = userExInfo.getString("playerId");
            String playerName = userExInfo.getString("playerName");
            String playerLevel = userExInfo.getString("playerLevel");
            String vipLevel = userExInfo.getString("vipLevel");
            String roleSex = userExInfo.getString("roleSex");
            long roleCTime = Long.parseLong(userExInfo.getString("roleCTime"));
            String partyName = userExInfo.getString("partyName");
            String serverId = userExInfo.getString("serverId");
            String serverName = userExInfo.getString("serverName");
            String diamond = userExInfo.getString("diamond");
            String money = userExInfo.getString("moneyType");
            String roleState = userExInfo.getString("roleState");
            String roleFight = userExInfo.getString("roleFight");
            String charge = userExInfo.getString("charge");

            String partyId=null;
            if (userExInfo.has("partyId")){
                partyId = userExInfo.getString("partyId");
            }

            String rolePower=null;
            if (userExInfo.has("rolePower")){
                rolePower = userExInfo.getString("rolePower");
            }

            // An absent or empty partyId, partyName or vipLevel is sent as "none", and rolePower
            // becomes "0". For example, {"partyName":""} is reported with partyName none.
            if (partyId == null || "".equals(partyId)){
                partyId = "none";
            }

            if (rolePower == null || "".equals(rolePower)){
                rolePower = "0";
            }
            if (partyName == null || "".equals(partyName)){
                partyName = "none";
            }

            if ("1".equals(roleSex)){
            }else if ("2".equals(roleSex)){
            }

            if (roleState!=null && "".equals(roleState)){

            }
            if (vipLevel == null || "".equals(vipLevel)){
                vipLevel = "none";
            }

            SdkRoleInfo roleInfo = new SdkRoleInfo();
            roleInfo.setUserId(EYuanCommSdk.getInstance().getCurrentUserId());
            roleInfo.setRoleId(playerId);
            roleInfo.setRoleName(playerName);
            roleInfo.setRoleLevel(playerLevel);
            roleInfo.setRoleCTime(roleCTime);
            // The SDK's role power is filled from roleFight, not rolePower; rolePower appears only
            // in the log line below.
            roleInfo.setRolePower(roleFight);
            roleInfo.setRoleGold(diamond);
            roleInfo.setRoleChange(charge);
            roleInfo.setPartyId(partyId);
            roleInfo.setPartyName(partyName);
            roleInfo.setServerId(serverId);
            roleInfo.setServerName(serverName);
            roleInfo.setVipLevel(vipLevel);
            if (type == 1){
                // Uses the activity stored by onCreate, since this method receives only a context.
                EYuanCommSdk.getInstance().roleCreate(activity, roleInfo);
            } else if (type == 2){
                EYuanCommSdk.getInstance().roleLevelUp(activity, roleInfo);
            } else if (type == 3){
                EYuanCommSdk.getInstance().roleLauncher(activity, roleInfo);
            }
            UnityMainActivity.log("uploadUserInfo+++++" + type + " playerId=" + playerId
                                    + " playerName=" + playerName
                                    + " playerLevel=" + playerLevel
                                    + " serverId=" + serverId
                                    + " serverName=" + serverName
                                    + " diamond=" + diamond
                                    + " vipLevel=" + vipLevel
                                    + " rolePower=" + rolePower
                                    + " partyId=" + partyId
                                    + " partyName=" + partyName
                                    + " roleCTime=" + roleCTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onLoginVerifyed(Activity activity, String customInfo) {

    }

    @Override
    public void logout(Activity activity, Context context){
        UnityMainActivity.log("YyrhSdkManager logout");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same SDK logout flow as switchAccount, run on the UI thread with the activity
                // argument; code 0 sends LogoutSdkCallBack to Unity and other codes are only
                // logged.
                EYuanCommSdk.getInstance().logout(activity, new ICallback() {
                    @Override
                    public void onResult(int code, String s) {
                        if(code == 0){
                            SdkUnityFunction.CBUnity("LogoutSdkCallBack", "");
                        } else {
                            UnityMainActivity.log("YyrhSdkManager logout fasle" + s);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // 按键点击事件 keyCode 事件码 event 事件
        UnityMainActivity.log("onKeyDown+++++" + keyCode);
        // Returning false reports the key as not handled here, so the event is left to the caller.
        return false;
    }

    @Override
    public void onBackPressed() {


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

/*
 * Top of the launcher chain: on create it loads the native game library, then gates late start-up
 * behind a policy consent dialog. On Android 6.0 and up, consent is followed by a one-time runtime
 * permission request. Consent and the permission check are remembered through Cocos2dxHelper
 * boolean keys, so later launches go straight to onLateInit. Accepting leads, possibly through the
 * permission request, to onLateInit and resumeGame, while declining or cancelling kills the
 * process. The static helpers expose device, version, network and quit functions, several of them
 * fixed or empty.
 */
package com.welmelin.bbrr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Launcher extends ChannelLauncher {

    @Override
    protected void onCreateOnce(Bundle savedInstanceState) {
        Log.e("probe", "Launcher.onCreateOnce");

        System.loadLibrary("game");

        Cocos2dxHelper.init(this, this);
        // The policyCheck key records acceptance; while it is absent the default false shows the
        // consent dialog.
        if (!Cocos2dxHelper.getBoolForKey("policyCheck", false)) {
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setTitle("苍翼之刃用户协议和隐私保护政策");
            TextView tv = new TextView(this);
            tv.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;在您使用我们(ExampleCo)服务前，请您务必审慎阅读、充分理解游戏许可及服务协议、隐私保护政策的各条款。"
                    + "同时，您应特别注意前述协议中免除或者限制我们责任的条款、对您权利进行限制的条款、约定争议解决方式和司法管辖的条款。"
                    + "如您已详细阅读并同意游戏许可及服务协议、隐私保护政策，请点击“同意”开始使用我们的服务。<br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;点击查看 <a href=\"https://exampleco.example/user-agreement\">游戏许可及服务协议</a>、"
                    + "<a href=\"https://exampleco.example/privacy-policy\">隐私保护政策</a><br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;权限使用说明:<br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;电话权限<br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;读取设备通话状态和识别码，保障运营安全<br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;通知权限<br>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;推送游戏内功能的提醒消息，可在设置关闭"));
            tv.setGravity(Gravity.LEFT);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setPadding(24, 0, 24, 0);
            builder.setView(tv).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The flag is stored before anything else, so a later launch skips the dialog
                    // even if the permission step is interrupted.
                    Cocos2dxHelper.setBoolForKey("policyCheck", true);
                    // On API 23 and later, runtime permissions are requested before late init;
                    // older versions grant them at install, so start-up continues at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissions();
                    } else {
                        onLateInit();
                        resumeGame();
                    }
                }
            }).setNegativeButton("关闭游戏", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Declining ends the process instead of continuing without consent.
                    Process.killProcess(Process.myPid());
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Process.killProcess(Process.myPid());
                }
            });
            AlertDialog dialog = builder.create();
            // Touches outside are ignored, but the back key still cancels, which kills the process
            // through the cancel listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // Already accepted: the base create runs, late init follows at once, and the return
            // skips the code below.
            super.onCreateOnce(savedInstanceState);
            onLateInit();
            return;
        }
        // On the consent path the base create runs right after the dialog is shown, without
        // waiting for an answer; late init comes later from a button handler.
        super.onCreateOnce(savedInstanceState);

        remoteLog("Package name: " + getPackageName(), 0);
    }

    protected void addPermission(List<String> permissionsList, List<String> permissionsName, String permission) {
        // Only ungranted permissions are queued; a label is collected only when the system says a
        // rationale should be shown, and a permission whose info cannot be found is skipped
        // silently.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (shouldShowRequestPermissionRationale(permission)) {
                try {
                    PermissionInfo pri = getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    permissionsName.add(pri.loadLabel(getPackageManager()).toString());
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }
    /**
     * Base permissions; ChannelLauncher's extra list is appended to these in checkPermissions.
     */
    private static List<String> s_requiredPermissions = Arrays.asList(
            Manifest.permission.READ_PHONE_STATE
    );

    protected void checkPermissions() {
        // The flag is set before asking, so permissions are requested at most once while it stays
        // stored; later calls go straight to late init.
        if (!Cocos2dxHelper.getBoolForKey("permissionChecked", false)) {
            Cocos2dxHelper.setBoolForKey("permissionChecked", true);
            List<String> permissionsList = new LinkedList<String>();
            List<String> permissionsName = new LinkedList<String>();
            for (String permission : s_requiredPermissions) {
                addPermission(permissionsList, permissionsName, permission);
            }
            for (String permission : ChannelLauncher.getExtraRequiredPermissions()) {
                addPermission(permissionsList, permissionsName, permission);
            }
            if (!permissionsList.isEmpty()) {
                // The explanation dialog is shown only if some label was collected. Cancelling it
                // calls permissionDenied, then onLateInit and resumeGame as after a denial.
                if (!permissionsName.isEmpty()) {
                    String message = getString(R.string.ask_permission) + "\n\n" + TextUtils.join("\n", permissionsName);
                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the system prompt, onRequestPermissionsResult
                                    // continues start-up.
                                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 0);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    permissionDenied();
                                    onLateInit();
                                    resumeGame();
                                }
                            }).show();
                } else {
                    // With no rationale labels the system prompt appears directly, without an
                    // explanation dialog.
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 0);
                }
            } else {
                // all permissions already granted: nothing to request
                onLateInit();
                resumeGame();
            }
        } else {
            onLateInit();
            resumeGame();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denial is enough to call permissionDenied once; late init and resume follow whatever
        // the outcome.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                permissionDenied();
                break;
            }
        }
        onLateInit();
        resumeGame();
    }

    private void permissionDenied() {
    }

    public static String getDeviceUUID() {
        String uuid = null;
        // A stored DeviceUUID wins; otherwise ANDROID_ID is read on each call and not saved back.
        if ((uuid = Cocos2dxHelper.getStringForKey("DeviceUUID", null)) == null) {
            uuid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return uuid;
    }

    public static String getAdvertisingID() {
        // Returns the four-character text null, not a null reference.
        return "null";
    }

    public static void setCrashReportUID(final String uid) {
    }

    public static void remoteLog(String msg, int level) {
    }

    public static void startInitSdk() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static int getChannelID() {
        return ChannelLauncher.getChannelID();
    }

    public static String getAppVersion() {
        // Joins the Cocos2d version name and code with a dot, so name 1.2 and code 34 give 1.2.34.
        return "" + Cocos2dxHelper.getCocos2dxVersionName() + "." + Cocos2dxHelper.getCocos2dxVersionCode();
    }

    public static String getUserAgent() {
        // Reads the system http.agent property, which is null if it is not set.
        return System.getProperty("http.agent");
    }

    public static void promptQuit() {
        ((Cocos2dxActivity) getContext()).onPromptQuit();
    }

    public static void terminate() {
        doQuit();
    }

    /**
     * Result codes: 1 for Wi-Fi, 2 for mobile, 0 for no connected active network, and -1 for a
     * missing service or any other network type.
     */
    public static int networkReachability() {
        ConnectivityManager manager = (ConnectivityManager)getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return 1;
                    case ConnectivityManager.TYPE_MOBILE:
                        return 2;
                    default:
                        return -1;
                }
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public static boolean isAppInstalled(final String packageName) {
        return Cocos2dxHelper.isAppInstalled(packageName);
    }

}

/*
 * Tests the Launcher activity's first start and its static helpers under Robolectric. Each test
 * launches the activity through the launcher intent, drives the policy dialog, the permission
 * request or system fakes, and checks the outcome through the preferences file, the killed-process
 * record and the order of messages logged under the Cocos2dxActivity tag. The static launch
 * helpers are also used by the recording-SDK set-up to start the app past the policy dialog.
 */
package com.welmelin.bbrr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.welmelin.social.direct.DirectConnect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Takes the activity through create, start and resume, then runs the main-thread queue so that
     * posted work, such as showing the dialog, has happened before the caller looks.
     */
    public static Launcher launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /** Launches past the policy dialog, as after an earlier acceptance. */
    public static Launcher launchAccepted() {
        // commit writes at once, so the activity's check during launch already sees the
        // acceptance.
        prefs().edit().putBoolean("policyCheck", true).commit();
        return launch();
    }

    /**
     * The preferences file the launcher keeps its flags in; mode 0 is private.
     */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0);
    }

    /**
     * The messages logged under the Cocos2dxActivity tag, in order, stand for the calls made on
     * the game's activity.
     */
    private static List<String> cocosCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxActivity")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work, so the queue is run before the caller checks their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsPolicyAndAcceptingStartsTheGame() {
        // With the phone permission already granted, accepting the policy needs no request, and
        // the game resumes at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Launcher launcher = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("苍翼之刃用户协议和隐私保护政策", shadowOf(dialog).getTitle().toString());
        // Nothing past the first creation runs until the policy is accepted.
        assertFalse(cocosCalls().contains("onLateInit"));

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs().getBoolean("policyCheck", false));
        assertEquals(List.of("onCreateOnce", "onLateInit", "resumeGame"), cocosCalls());
        // Platform 10 gives a DirectConnect, and platform 7 gives a connector that reports 7.
        assertTrue(launcher.getConnect(10) instanceof DirectConnect);
        assertEquals(7, launcher.getConnect(7).platform());
        assertEquals("init placeholder-elva-app-id@placeholder.elva.domain", ShadowLog.getLogsForTag("aihelp").get(0).msg);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void refusingOrBackingOutOfThePolicyEndsTheProcess() {
        launch();
        // Refusing kills the process and leaves the acceptance flag unset.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(prefs().getBoolean("policyCheck", false));

        // Clears the kill record so that the next check sees only the second launch.
        ShadowProcess.clearKilledProcesses();
        launch();
        // Cancelling, as the back key does, ends the process the same way refusing does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(cocosCalls().contains("onLateInit"));
    }

    @Test
    public void laterLaunchSkipsTheDialogAndInitsAtOnce() {
        launchAccepted();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("onCreateOnce", "onLateInit"), cocosCalls());
    }

    @Test
    public void permissionsAreAskedOnceAndAnyResultGoesOn() {
        // The permission is not granted here, so accepting the policy leads to a request, and late
        // init waits for its answer.
        Launcher launcher = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertFalse(cocosCalls().contains("onLateInit"));

        // A denial still lets the game start.
        launcher.onRequestPermissionsResult(0, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("onCreateOnce", "onLateInit", "resumeGame"), cocosCalls());

        // A second check makes no new request, since the last request is still the same object,
        // yet it runs late init and resume again, so the calls list grows by both.
        launcher.checkPermissions();
        assertSame(request, shadowOf(launcher).getLastRequestedPermission());
        assertEquals(List.of("onCreateOnce", "onLateInit", "resumeGame", "onLateInit", "resumeGame"), cocosCalls());
    }

    @Test
    public void backingOutOfThePermissionExplanationStillStartsTheGame() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PermissionInfo info = new PermissionInfo();
        info.name = Manifest.permission.READ_PHONE_STATE;
        info.nonLocalizedLabel = "电话";
        shadowOf(pm).addPermissionInfo(info);
        // With a label for the permission and the rationale flag set, accepting the policy first
        // shows an explanation dialog, whose message ends with two line breaks and the label.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explanation).getMessage().toString().endsWith("\n\n电话"));
        // Backing out of the explanation still goes on to start the game.
        explanation.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onCreateOnce", "onLateInit", "resumeGame"), cocosCalls());
    }

    @Test
    public void deviceAndAppQueries() {
        Launcher launcher = launchAccepted();
        // With no stored id the device id is the Android id; once DeviceUUID is stored in the
        // preferences, that stored value wins.
        Settings.Secure.putString(launcher.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        assertEquals("android-id-1", Launcher.getDeviceUUID());
        prefs().edit().putString("DeviceUUID", "stored-uuid").commit();
        assertEquals("stored-uuid", Launcher.getDeviceUUID());

        assertEquals("1.55.29013", Launcher.getAppVersion());
        assertEquals(System.getProperty("http.agent"), Launcher.getUserAgent());
        assertTrue(Launcher.isAppInstalled(launcher.getPackageName()));
        assertFalse(Launcher.isAppInstalled("com.example.absent"));
        assertEquals(0, Launcher.getChannelID());

        Launcher.setAudioEngine(true);
        assertEquals("enableUseCocos2dSound true", ShadowLog.getLogsForTag("Cocos2dxHelper").get(0).msg);

        // promptQuit posts its dialog, so the queue must run before the dialog exists; its
        // negative button only closes it.
        Launcher.promptQuit();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.exit_game), shadowOf(prompt).getMessage().toString());
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // terminate both finishes the activity and kills the process.
        Launcher.terminate();
        assertTrue(launcher.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void networkReachabilityByConnectionType() {
        launchAccepted();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds the connection type, 1 for connected or 0 for not, and the expected
        // reachability: Wi-Fi 1, mobile 2, Ethernet -1, and a disconnected Wi-Fi 0.
        int[][] cases = {
                { ConnectivityManager.TYPE_WIFI, 1, 1 },
                { ConnectivityManager.TYPE_MOBILE, 1, 2 },
                { ConnectivityManager.TYPE_ETHERNET, 1, -1 },
                { ConnectivityManager.TYPE_WIFI, 0, 0 },
        };
        for (int[] c : cases) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(c[1] == 1 ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, c[0], 0, true, c[1] == 1 ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED);
            shadowOf(manager).setActiveNetworkInfo(info);
            assertEquals(c[2], Launcher.networkReachability());
        }
        // With no active network at all, the answer is 0 as well.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, Launcher.networkReachability());
    }
}

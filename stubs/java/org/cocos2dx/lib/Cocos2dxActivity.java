// Stand-in for the Cocos2d-x engine's Java activity (a whole engine, not rebuilt here): it keeps
// the start-up order and the calls the game shell makes, with no GL surface and no native game loop.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.torrerel.cocos2dx.R;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        onCreateOnce(savedInstanceState);
    }

    /**
     * Where the engine would build its surface; subclasses run their set-up before calling it.
     */
    protected void onCreateOnce(Bundle savedInstanceState) {
        Log.i("Cocos2dxActivity", "onCreateOnce");
    }

    /**
     * Set-up that waits until the game may start (after the policy is accepted).
     */
    protected void onLateInit() {
        Log.i("Cocos2dxActivity", "onLateInit");
    }

    /**
     * Lets the game loop run; the stand-in has no loop, so it only records the call.
     */
    public void resumeGame() {
        Log.i("Cocos2dxActivity", "resumeGame");
    }

    public static Context getContext() {
        return sContext;
    }

    public static void doQuit() {
        if (sContext != null) {
            sContext.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Asks before quitting; yes quits, no only closes the dialog.
     */
    public void onPromptQuit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Cocos2dxActivity.this)
                        .setMessage(R.string.exit_game)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doQuit();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }
}

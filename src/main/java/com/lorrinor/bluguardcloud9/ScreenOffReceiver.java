package com.lorrinor.bluguardcloud9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrinor.bluguardcloud9.controls.ToolBar;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;

/**
 * Drops the panel connection when the screen turns off and connects again, through the
 * activity's ToolBar, when it turns on.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

    /**
     * Kept to reach the activity's ToolBar when the screen turns on.
     */
    private BluGuardProto2Activity mActivity;

    public ScreenOffReceiver(BluGuardProto2Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Turning off goes straight to the protocol, whose onDisconnected still redraws the bar;
        // turning on uses ToolBar.connect, which reads the chosen device again.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            BluguardProtocol.getInstance().disconnect();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            ((ToolBar) mActivity.findViewById(R.id.toolbar)).connect();
        }
    }
}

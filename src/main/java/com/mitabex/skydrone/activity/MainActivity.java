/*
 * Hosts one fragment chosen by the intent extra and ties the device links to the activity's
 * lifetime. onCreate starts the stream server, then for any tag other than the BL one connects the
 * command client to the saved IP (or the default one), broadcasting only on success. onDestroy
 * releases the stream client and disconnects the command client. A missing or unknown tag shows
 * the video screen.
 */
package com.mitabex.skydrone.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.mitabex.skydrone.fragment.DeviceBLFragment;
import com.mitabex.skydrone.fragment.DeviceVideoFragment;
import com.mitabex.skydrone.tools.ClientManager;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.PreferencesHelper;
import com.mitabex.skydrone.utils.Dbug;
import com.mitabex.skydrone.utils.StreamClient;

/**
 * Shows the screen named by the intent's "key_fragment_tag" and opens its device link: the
 * command client for the video screen only; StreamClient's server on both, since the video
 * screen listens for its resolution broadcast.
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StreamClient.getInstance().startServer();

        String tag = getIntent().getStringExtra(IConstants.KEY_FRAGMENT_TAG);
        // A null tag also takes this branch, so a launch without the extra still connects the
        // command client.
        if (!IConstants.FRAGMENT_BL_TAG_DEVICE.equals(tag)) {
            String ip = PreferencesHelper.getSharedPreferences(this)
                    .getString(IConstants.KEY_CONNECT_IP, IConstants.DEFAULT_DEV_IP);
            ClientManager.getClient().connect(ip, IConstants.CTP_TCP_PORT, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // Only code 1 counts as success and sends the broadcast; any other code is
                    // just logged.
                    if (code == 1) {
                        sendBroadcast(new Intent("com.mitabex.s4300_connect_device"));
                    } else {
                        Dbug.e(TAG, "connect device failed: " + code);
                    }
                }
            });
        }

        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // one again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (IConstants.FRAGMENT_BL_TAG_DEVICE.equals(tag)) {
                fragment = new DeviceBLFragment();
            } else {
                // The tag is rewritten so the fragment is registered under the video tag even when
                // the extra was null or unknown.
                tag = IConstants.FRAGMENT_VIDEO_TAG_DEVICE;
                fragment = new DeviceVideoFragment();
            }
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both links close with the activity, so each new MainActivity opens them again.
        StreamClient.getInstance().release();
        ClientManager.getClient().disconnect();
    }
}

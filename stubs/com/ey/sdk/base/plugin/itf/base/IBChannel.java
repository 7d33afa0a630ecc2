// Stand-in for the SDK core that hosts the plug-in (not served by any registry): only what the plug-in calls.
package com.ey.sdk.base.plugin.itf.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;

/** A channel plug-in as the host drives it. */
public abstract class IBChannel {
    public abstract void init(Context context, EasyParams params);

    public abstract void setChannelListener(IChannelListener channelListener);

    public abstract void onCreate(Activity activity);

    public abstract void onResume();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void login();

    public abstract void pay(EasyOrder order);

    public abstract void queryProducts();

    public abstract String getProductInfo();

    public abstract void querySubStatus();

    public abstract String getAllSubInfo();

    public abstract void saveSnapshot(String snapshot);

    public abstract void loadSnapshot();

    public abstract void showSnapshot();

    public abstract void shareText(String text);

    public abstract void showReviewAlert();

    public abstract void skipSub();

    public abstract void startAppStore(String appId);
}

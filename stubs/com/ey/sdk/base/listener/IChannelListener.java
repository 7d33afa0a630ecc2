// Stand-in for the SDK core that hosts the plug-in (not served by any registry): only what the plug-in calls.
package com.ey.sdk.base.listener;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

/** What a channel plug-in reports to the host, and so to the game. */
public interface IChannelListener {
    void onLoginResult(UserInfo userInfo);

    void onPaySuccess(EasyOrder order);

    void onPayFailed(EasyOrder order, String msg);

    void onQueryResult(String type, boolean result);

    void onSnapshotLoaded(String snapshot);
}

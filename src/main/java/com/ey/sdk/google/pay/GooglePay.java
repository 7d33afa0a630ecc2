/*
 * Implements a Google Play billing channel on top of IBChannel. init reads product ids and flags
 * from EasyParams, connects a BillingClient and pre-fetches product details and subscription
 * status; pay then launches a billing flow for a cached or freshly fetched ProductDetails. Play
 * reports results through onPurchasesUpdated, and the restore queries feed the same handlePurchase
 * path, which sends each product id to the in-app or subscription handler. Each handler either
 * consumes or acknowledges directly when skipPayCheck is set, or first posts a signed request to
 * the verification server and acts on the states it returns, then reports to channelListener.
 * Every BillingClient use goes through checkBillingClient, which queues callers until one
 * connection attempt resolves; sign-in, snapshots, reviews and store links are forwarded to
 * GoogleSaveGame, GoogleSign and Play Store intents.
 */
package com.ey.sdk.google.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.plugin.itf.base.IBChannel;
import com.ey.sdk.google.log.GoogleSign;
import com.ey.sdk.google.pay.helper.GoogleClient;
import com.ey.sdk.google.pay.net.NetWorkUtils;
import com.ey.sdk.google.pay.service.itf.ApiServices;
import com.ey.sdk.google.pay.tools.GoogleSaveGame;
import com.ey.sdk.google.pay.universal.GoogleProductInfo;
import com.ey.sdk.google.pay.universal.GoogleSubscriptionInfo;
import com.ey.sdk.google.pay.universal.IFetchProductsInfoResultListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GooglePay extends IBChannel implements PurchasesUpdatedListener {
    public static final int zeroValue = 0;
    // 开发者提供的所有商品信息
    public final ArrayList<GoogleProductInfo> allProductInfos = new ArrayList<>();
    /**
     * inappProductInfos and subsProductInfos split allProductInfos by type. init fills all three
     * from comma-separated id lists, adding in-app ids first, and fetchProductsInfo picks one of
     * the two typed lists per product type.
     */
    public final ArrayList<GoogleProductInfo> inappProductInfos = new ArrayList<>();
    public final ArrayList<GoogleProductInfo> subsProductInfos = new ArrayList<>();

    /**
     * When true, purchases are consumed or acknowledged on the device and reported as paid without
     * contacting the verification server. Set from the isSkipPayCheck init parameter; when false,
     * pay also requires NetWorkUtils.baseUrl to be non-empty.
     */
    public boolean skipPayCheck = false;

    /**
     * Stays false until the delayed startup query in init runs or any purchase update arrives.
     * After that, every onResume re-queries owned in-app purchases.
     */
    public boolean queryOnResume = false;

    /**
     * Merged cache of every ProductDetails that Play returned, in-app and subscription alike. pay
     * and launchPurchase search it by product id, and getProductInfo serializes it. The typed
     * caches inappDetailsList and subsDetailsList hold the same objects split by type.
     */
    public final ArrayList<ProductDetails> productDetailsList = new ArrayList<>();

    /**
     * Order whose billing flow launched with an OK result. onPurchasesUpdated and the
     * handlePurchase catch use it for failure callbacks, because Play's update callback carries no
     * order. It is null before the first successful launch, and notifyPayFailed then substitutes
     * an empty order.
     */
    public EasyOrder pendingOrder;

    // 已经订阅的订阅信息
    public final HashMap<String/*productId*/, GoogleSubscriptionInfo> subscriptionInfos = new HashMap<>();

    /**
     * Created lazily by checkInternalBillingClient, with this object as its
     * PurchasesUpdatedListener and pending purchases enabled. It is replaced by a fresh instance
     * after the second consecutive connection failure, and stays null until the first
     * checkBillingClient call.
     */
    public BillingClient billingClient;
    public IChannelListener channelListener;

    /**
     * Set by onCreate and again by init. Every purchase handler reads SharedPreferences through
     * it, so it must be non-null before any purchase is handled.
     */
    public Activity activity;

    /**
     * Counts consecutive failed connection attempts and returns to zero only on success. Trace:
     * the first failure makes it 1 and retries at once; the second makes it 2, rebuilds the client
     * and fails the queued listeners. A later failure without a success in between makes it 3 and
     * fails at once with no retry.
     */
    public int connectFailCount = 0;

    /**
     * Records a purchase token in private SharedPreferences so that an in-app success is reported
     * once per token. Both in-app success paths check this table before onPaySuccess and write to
     * it right after. apply() updates the in-memory preferences at once and writes to disk later,
     * so an immediate re-check already sees the key.
     */
    public static void markTokenPurchased(GooglePay pay, String purchaseToken) {
        pay.activity.getSharedPreferences("EasyGooglePurchasedTokenTable", Context.MODE_PRIVATE).edit().putString(purchaseToken, "1").apply();
    }

    /**
     * Returns a JSON object keyed by product id, whose values hold productId, expireTime and
     * expireVaild, or an empty string while subscriptionInfos is empty. In the empty case it also
     * starts one subscription purchase query, so a later call can return data. Example: one
     * verified subscription p1 gives
     * {"p1":{"productId":"p1","expireTime":...,"expireVaild":true}}.
     */
    @Override
    public String getAllSubInfo() {
        logInfo("start getAllSubInfo");

        if (subscriptionInfos.isEmpty()) {
            for (GoogleProductInfo productInfo : subsProductInfos) {
                // The map is empty here and init tags every entry of subsProductInfos as SUBS, so
                // the first configured subscription always matches and the break stops after a
                // single query. With no subscription ids configured, no query is started.
                if (productInfo.getProductType().equals(BillingClient.ProductType.SUBS) && !subscriptionInfos.containsKey(productInfo.getProductId())) {
                    // 主动触发查询订阅状态
                    checkBillingClient(new GoogleClient.GoogleClientListener() {
                        @Override
                        public void onConnectFailed() {
                            logInfo("queryPurchasesForSUBS onConnectFailed");
                        }

                        @Override
                        public void onConnectSuccess(BillingClient client) {
                            querySUBSPurchases(client);
                        }
                    });
                    break;
                }
            }
            // 订阅信息尚未就绪 返回空字符串
            return "";
        }

        // Entries come from HashMap.values(), so key order in the result is not fixed. Expired
        // subscriptions are stored too, and appear with expireVaild false.
        JSONObject root = new JSONObject();
        for (GoogleSubscriptionInfo value : subscriptionInfos.values()) {
            try {
                JSONObject item = new JSONObject();
                item.putOpt("productId", value.getProductId());
                item.putOpt("expireTime", value.getExpireTime());
                item.putOpt("expireVaild", value.isExpireVaild());
                root.putOpt(value.getProductId(), item);
            } catch (Exception e) {
                e.printStackTrace();
                logInfo("序列化订阅状态信息失败。" + e);
            }
        }

        String result = root.toString();
        logInfo("getAllSubInfo=" + result);

        return result;
    }

    /**
     * Forwards the resume to GoogleSign when sign-in was started. Once queryOnResume is set, it
     * re-queries owned in-app purchases so that purchases finished while the app was in the
     * background are still delivered.
     */
    @Override
    public void onResume() {
        if (googleSign != null) {
            googleSign.onResume();
        }

        if (queryOnResume) {
            queryPurchasesForINAPP();
        }
    }

    /**
     * Checks prerequisites, then launches the Play billing flow. If the product id is already
     * among the cached ProductDetails, it launches directly; otherwise it finds the configured
     * type and fetches details for that type first. A product id that is in no configured list
     * leaves the method with no callback at all.
     */
    @Override
    public void pay(EasyOrder order) {
        try {
            logInfo(this + " 开始谷歌内购 " + order.toString());
            // With server verification on and no verification base URL, the order is refused with
            // a toast only. No failure callback is sent, so the caller gets no result for this
            // order.
            if (!skipPayCheck&&TextUtils.isEmpty(NetWorkUtils.baseUrl)){
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            Toast.makeText(activity, "The payment verification address is empty", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return;
            }
            // playStoreOutdated is set when a details query returned FEATURE_NOT_SUPPORTED. Here
            // it only shows a toast, and the purchase attempt still continues.
            if (playStoreOutdated){
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            Toast.makeText(activity, "Please upgrade Google Play Store to the latest version.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // The cache is a flat list shared by both product types, so matching is by product id
            // alone.
            boolean isContains = false;
            for (ProductDetails productDetails : productDetailsList) {
                if (productDetails.getProductId().equals(order.getProductID())) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                launchPurchase(order);
            } else {
                // 商品详情尚未缓存时 先拉取该类型的商品详情再发起支付
                GoogleProductInfo matchedInfo = null;
                for (GoogleProductInfo productInfo : allProductInfos) {
                    if (productInfo.getProductId().equals(order.getProductID())) {
                        matchedInfo = productInfo;
                        break;
                    }
                }
                // fetchProductsInfo answers true immediately when its typed cache is non-empty. So
                // if a type's details were fetched but this id was not among them, launchPurchase
                // still runs and fails with "Unable to obtain Google product details".
                if (matchedInfo != null) {
                    fetchProductsInfo(matchedInfo.getProductType(), new IFetchProductsInfoResultListener() {
                        @Override
                        public void onFetchProductsInfoResult(boolean result) {
                            if (result) {
                                launchPurchase(order);
                            } else {
                                notifyPayFailed(order, null, "Failed to obtain product information");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyPayFailed(order, null, e.getMessage());
        }
    }

    private void launchPurchase(EasyOrder order) {
        checkBillingClient(new GoogleClient.GoogleClientListener() {
            @Override
            public void onConnectFailed() {
                notifyPayFailed(order, null, "Failed to link to Google Store");
            }

            @Override
            public void onConnectSuccess(BillingClient client) {
                try {
                    ProductDetails productDetails = null;
                    for (ProductDetails candidate : productDetailsList) {
                        if (candidate.getProductId().equals(order.getProductID())) {
                            productDetails = candidate;
                            break;
                        }
                    }
                    if (productDetails != null) {
                        // In-app products have no subscription offers, so offerToken stays null
                        // for them. Subscriptions always use the offer at index 0, the same offer
                        // whose price getProductInfo reports.
                        String offerToken = null;
                        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                            offerToken = productDetails.getSubscriptionOfferDetails()
                                    .get(0)
                                    .getOfferToken();
                        }
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails);
                        if (offerToken != null) {
                            productDetailsParamsBuilder.setOfferToken(offerToken);
                        }
                        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        productDetailsParamsList.add(productDetailsParamsBuilder.build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setIsOfferPersonalized(true)
                                .setObfuscatedAccountId(order.getCpOrderID())
                                .setObfuscatedProfileId(order.getCpOrderID())
                                .build();

                        // Launch the billing flow
                        BillingResult billingResult = client.launchBillingFlow(activity, billingFlowParams);
                        final int responseCode = billingResult.getResponseCode();
                        final String debugMessage = billingResult.getDebugMessage();
                        logInfo("launchBillingFlow: responseCode=" + responseCode + " ,debugMessage=" + debugMessage);
                        // pendingOrder is replaced only on a successful launch, so a failed launch
                        // leaves the previous order in place for later failure callbacks.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            pendingOrder = order;
                        } else {
                            notifyPayFailed(order, responseCode + "", debugMessage);
                        }
                    } else {
                        logInfo("Unable to obtain Google product details");
                        notifyPayFailed(order, null, "Unable to obtain Google product details");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyPayFailed(order, null, e.getMessage());
                }
            }
        });
    }

    /**
     * Queries owned subscriptions once a billing connection is ready. On connection failure it
     * only logs, so no onQueryResult("sub", …) is sent in that case.
     */
    @Override
    public void querySubStatus() {
        checkBillingClient(new GoogleClient.GoogleClientListener() {
            @Override
            public void onConnectFailed() {
                logInfo("queryPurchasesForSUBS onConnectFailed");
            }

            @Override
            public void onConnectSuccess(BillingClient client) {
                querySUBSPurchases(client);
            }
        });
    }

    /**
     * All class logging goes through the base Log with a fixed tag prefix, so messages from this
     * channel can be filtered together.
     */
    public static void logInfo(String log) {
        Log.i("[GooglePay] " + log);
    }

    /**
     * Only purchases in the PURCHASED state proceed; pending purchases are ignored here. Each
     * product id in the purchase is matched against allProductInfos and routed by its configured
     * type. Ids that were not configured in init are skipped without any callback.
     */
    public final void handlePurchase(Purchase purchase) {
        try {
            logInfo("handlePurchase: PurchaseState=" + purchase.getPurchaseState() + " ,getProducts=" + purchase.getProducts());

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String productID : purchase.getProducts()) {
                    for (GoogleProductInfo productInfo : allProductInfos) {
                        if (productID.equals(productInfo.getProductId())) {
                            if (BillingClient.ProductType.SUBS.equals(productInfo.getProductType())) {
                                handleSubsPurchase(productID, purchase);
                            } else {
                                handleInAppPurchase(productID, purchase);
                            }
                            // The break stops at the first configured match. An id listed in both
                            // productInapp and productSub is therefore handled as in-app, because
                            // init adds in-app ids to allProductInfos first.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The purchase carries no EasyOrder, so the failure is reported against pendingOrder,
            // which may be null or may belong to another purchase.
            notifyPayFailed(pendingOrder, null, e.getMessage());
        }
    }

    /**
     * Fills defaults before reporting. A null order becomes one with empty product and cp order
     * ids, an empty errorCode becomes -200, and a null message becomes an empty string. Example:
     * notifyPayFailed(null, null, "x") sends {"code":"-200","msg":"x"}. Nothing is delivered while
     * channelListener is null.
     */
    public final void notifyPayFailed(EasyOrder order, String errorCode, String errorMsg) {
        if (order == null) {
            order = new EasyOrder();
            order.setProductID("");
            order.setCpOrderID("");
        }
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = "-200";
        }
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = "";
        }

        logInfo(this + " onInternalPayFailed " + channelListener);
        JSONObject failedMsg = new JSONObject();
        try {
            failedMsg.putOpt("code", errorCode);
            failedMsg.putOpt("msg", errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (channelListener != null) {
            String failedMsgStr = failedMsg.toString();

            logInfo("支付失败回调信息=" + failedMsgStr);
            channelListener.onPayFailed(order, failedMsgStr);
        }
    }

    /**
     * Completes one in-app purchase. With skipPayCheck it consumes, acknowledges and reports
     * success directly. Otherwise it asks the verification server and only consumes and reports
     * success when the server answers with purchaseState 0.
     */
    public final void handleInAppPurchase(String productID, Purchase purchase) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        final String uid = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedProfileId();

        final EasyOrder order = new EasyOrder();
        order.setProductID(productID);
        order.setCpOrderID(uid);

        if (skipPayCheck) {
            // 不需要服务端校验
            try {
                logInfo("inapp 不服务端校验");
                checkBillingClient(new GoogleClient.GoogleClientListener() {
                    @Override
                    public void onConnectFailed() {
                        logInfo("2 Failed to link to Google Store during consumption execution");
                        notifyPayFailed(order, null, "2 Failed to link to Google Store during consumption execution");
                    }

                    @Override
                    public void onConnectSuccess(BillingClient client) {
                        try {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                            // Retries a failed consume up to three times, each after
                            // checkBillingClient has produced a ready client. The same listener is
                            // reused, so retryCount carries over: failures one to three each
                            // schedule a retry, and the fourth failure only logs, for at most four
                            // consume attempts. If reconnecting fails, the retry is dropped
                            // without any callback.
                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                private int retryCount = 0;

                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        logInfo("2 handleINAPPPurchase onConsumeResponse: " + "消费成功 ,purchaseToken=" + purchaseToken);
                                    } else {
                                        logInfo("2 handleINAPPPurchase onConsumeResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());

                                        if (retryCount < 3) {
                                            ConsumeResponseListener listener = this;

                                            GoogleClient.GoogleClientListener listener2 = new GoogleClient.GoogleClientListener() {
                                                @Override
                                                public void onConnectFailed() {

                                                }

                                                @Override
                                                public void onConnectSuccess(BillingClient client) {
                                                    try {
                                                        // 重试消耗
                                                        client.consumeAsync(consumeParams, listener);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };
                                            checkBillingClient(listener2);
                                        }
                                        retryCount += 1;
                                    }
                                }
                            };

                            // 执行消耗
                            client.consumeAsync(consumeParams, listener);
                            // Acknowledgement is started next to the consume without waiting for
                            // it, and its result is only logged.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            logInfo("22 handleINAPPPurchase onAcknowledgePurchaseResponse: " + "购买确认成功");
                                        } else {
                                            logInfo("22 handleINAPPPurchase onAcknowledgePurchaseResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                        }
                                    }
                                };
                                client.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }
                            // Success is skipped when this token was already reported, so the
                            // startup and resume restore queries cannot report the same purchase
                            // twice. The check comes after consume and acknowledge have been
                            // started, so a repeated purchase still gets its consume retried.
                            if (activity.getSharedPreferences("EasyGooglePurchasedTokenTable", Context.MODE_PRIVATE).contains(purchase.getPurchaseToken())) {
                                logInfo("2 handleINAPPPurchase existPurchasedToken is true");
                                return;
                            }
                            // 派发支付成功
                            logInfo(this + "2 handleINAPPPurchase Pay Success " + channelListener);
                            // The token is recorded only after a listener has received the
                            // success. With channelListener null the purchase is consumed, but
                            // nothing is reported or recorded.
                            if (channelListener != null) {
                                order.setState(true);
                                logInfo("2 handleINAPPPurchase onPaySuccess=" + order);
                                channelListener.onPaySuccess(order);
                                markTokenPurchased(GooglePay.this, purchase.getPurchaseToken());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyPayFailed(order, null, e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                notifyPayFailed(order, null, e.getMessage());
            }
            // The skipPayCheck branch ends here so that the server verification below never runs
            // for it.
            return;
        }

        // Server verification path: a signed request is built from the purchase, the server's
        // reply decides whether to consume, and the final result goes to channelListener.
        try {
            final ApiServices apiService = NetWorkUtils.createApiService();

            // The request carries the package name, product id, purchase token and a millisecond
            // timestamp. NetWorkUtils.signature then signs these four fields and the result is
            // added as "signature".
            HashMap<String, String> prodId1 = new HashMap<>();
            prodId1.put("packageName", activity.getPackageName());
            prodId1.put("productId", productID);
            prodId1.put("token", purchase.getPurchaseToken());
            prodId1.put("timestamp", System.currentTimeMillis() + "");
            String signature = "YOUR_SIGN_SECRET";
            // If signing throws, the error is only printed, and the request is still sent without
            // a signature field.
            try {
                String param = NetWorkUtils.signature(prodId1, signature);
                prodId1.put("signature", param);
                logInfo("校验的数据: " + prodId1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 发送到服务端校验
            Call<Map<String, Object>> call = apiService.getInAppPurchases(new HashMap<String, String>(prodId1));
            call.enqueue(new Callback<Map<String, Object>>() {
                // Counts network failures of this verification call; onFailure uses it to decide
                // between retrying and giving up.
                private int retryCount = 0;

                @Override
                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                    try {
                        // The body is null for non-2xx responses, which leads to the failure
                        // branch. "code" is cast to String and compared with "200"; a numeric code
                        // would throw ClassCastException, which the catch below reports as a
                        // payment failure.
                        Map<String, Object> responseJson = response.body();
                        logInfo("getInAppPurchases onResponse=" + responseJson);
                        String code = null;
                        Map<String, Object> data = null;
                        if (responseJson != null) {
                            code = (String) responseJson.get("code");
                            data = (Map<String, Object>) responseJson.get("data");
                        }
                        // All four conditions must hold. An HTTP error, a missing body, a code
                        // other than "200" or a missing data object all report response.message()
                        // as the failure text.
                        if (response.isSuccessful() && code != null && code.equals("200") && data != null) {
                            String obfuscatedExternalProfileId = (String) data.get("obfuscatedExternalProfileId");
                            // The -1 defaults make a missing field fail the checks below: an
                            // absent purchaseState never equals 0, and an absent
                            // acknowledgementState skips acknowledgement.
                            double purchaseState = -1;
                            double consumptionState = -1;
                            double acknowledgementState = -1;
                            // 获取并验证`purchaseState`

                            Double consumptionStateObj = (Double) data.get("purchaseState");
                            // The states are cast to Double, so numeric JSON values must arrive as
                            // Double; any other type throws ClassCastException and is reported as
                            // a failure by the outer catch. The same variable is then reused for
                            // the other two fields.
                            if (consumptionStateObj != null) {
                                purchaseState = consumptionStateObj;
                            }
                            consumptionStateObj = (Double) data.get("consumptionState");
                            if (consumptionStateObj != null) {
                                consumptionState = consumptionStateObj;
                            }
                            consumptionStateObj = (Double) data.get("acknowledgementState");
                            if (consumptionStateObj != null) {
                                acknowledgementState = consumptionStateObj;
                            }

                            // Final copies are needed because the anonymous listener below
                            // captures them.
                            double finalPurchaseState = purchaseState;
                            double finalConsumptionState = consumptionState;
                            double finalAcknowledgementState = acknowledgementState;

                            // Acts on the server's verdict once a billing connection is ready. Its
                            // callback may run much later than this response, on the main thread
                            // when a connection had to be started.
                            GoogleClient.GoogleClientListener listener2 = new GoogleClient.GoogleClientListener() {
                                private  void confirmPurchase(){
                                    logInfo("handleINAPPPurchase confirmPurchase");
                                    if (activity.getSharedPreferences("EasyGooglePurchasedTokenTable", Context.MODE_PRIVATE).contains(purchase.getPurchaseToken())) {
                                        logInfo("handleINAPPPurchase existPurchasedToken is true");
                                        return;
                                    }

                                    logInfo(this + "handleINAPPPurchase Pay Success " + channelListener);
                                    if (channelListener != null) {
                                        EasyOrder order = new EasyOrder();
                                        order.setState(true);
                                        order.setProductID(productID);
                                        order.setCpOrderID(obfuscatedExternalProfileId);
                                        logInfo("handleINAPPPurchase onPaySuccess=" + order);

                                        channelListener.onPaySuccess(order);
                                        markTokenPurchased(GooglePay.this, purchase.getPurchaseToken());
                                    }
                                }
                                // A connection failure after a positive verification is reported
                                // against the order built from the local uid.
                                @Override
                                public void onConnectFailed() {
                                    logInfo("Failed to link to Google Store during consumption execution");
                                    notifyPayFailed(order, null, "Failed to link to Google Store during consumption execution");
                                }

                                @Override
                                public void onConnectSuccess(BillingClient client) {
                                    try {
                                        // Only a purchaseState of exactly 0 consumes and reports
                                        // success. Any other value, including -1 for a missing
                                        // field, reports "No valid product found" without
                                        // consuming.
                                        if (0 == finalPurchaseState) {
                                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                            // Same retry scheme as the skipPayCheck consume: at
                                            // most three retries sharing one counter, with a
                                            // silent drop when reconnecting fails.
                                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                                private int retryCount = 0;

                                                @Override
                                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        logInfo("handleINAPPPurchase onConsumeResponse: " + "消费成功 ,purchaseToken=" + purchaseToken);
                                                    } else {
                                                        logInfo("handleINAPPPurchase onConsumeResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());

                                                        if (retryCount < 3) {
                                                            ConsumeResponseListener listener = this;

                                                            GoogleClient.GoogleClientListener listener2 = new GoogleClient.GoogleClientListener() {
                                                                @Override
                                                                public void onConnectFailed() {

                                                                }

                                                                @Override
                                                                public void onConnectSuccess(BillingClient client) {
                                                                    try {
                                                                        // 重试消耗
                                                                        client.consumeAsync(consumeParams, listener);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            };

                                                            checkBillingClient(listener2);
                                                        }
                                                        retryCount += 1;
                                                    }
                                                }
                                            };
                                            // 执行消耗
                                            client.consumeAsync(consumeParams, listener);

                                            // Acknowledgement is sent only when the server reports
                                            // acknowledgementState 0. A missing state (-1) skips
                                            // it.
                                            if (0 == finalAcknowledgementState) {
                                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                        AcknowledgePurchaseParams.newBuilder()
                                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                                .build();
                                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            logInfo("handleINAPPPurchase onAcknowledgePurchaseResponse: " + "购买确认成功");
                                                        } else {
                                                            logInfo("handleINAPPPurchase onAcknowledgePurchaseResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                                        }
                                                    }
                                                };
                                                client.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                            }
                                            // Success is reported right after consume and
                                            // acknowledge have been started, without waiting for
                                            // their responses.
                                            confirmPurchase();
                                        } else {
                                            logInfo("No valid product found");
                                            notifyPayFailed(order, null, "No valid product found");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        notifyPayFailed(order, null, e.getMessage());
                                    }
                                }
                            };
                            checkBillingClient(listener2);
                        } else {
                            // 处理请求失败的情况
                            logInfo("handlePurchase getInAppPurchases onResponse is not successful: " + response.message());
                            // response.message() is the HTTP status message, so a 2xx response
                            // with an unexpected body reports that status message as the failure
                            // text.
                            notifyPayFailed(order, null, response.message());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyPayFailed(order, null, e.getMessage());
                    }
                }

                // Retrofit calls run once, so each retry enqueues a clone with this same callback,
                // and retryCount carries over. Trace: failure with count 0 retries and becomes 1,
                // failure with 1 retries and becomes 2, failure with 2 reports the network error.
                // That is three attempts in total.
                @Override
                public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                    try {
                        logInfo("handlePurchase getInAppPurchases onFailure=" + t);
                        t.printStackTrace();
                        if (retryCount > 1) {
                            logInfo("handlePurchase getInAppPurchases onFailure " + "请求服务端校验失败，请检查网络");
                            notifyPayFailed(order, null, "Request for server verification failed, please check the network");
                        } else {
                            // 重新发起请求，克隆原来的调用
                            call.clone().enqueue(this);
                        }
                        retryCount += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyPayFailed(order, null, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            notifyPayFailed(order, null, e.getMessage());
        }
    }

    /**
     * Makes sure ProductDetails for one type are cached and reports true or false. A non-empty
     * typed cache answers true at once, without checking which ids it holds. Any type other than
     * INAPP or SUBS answers false. Those two early branches call the listener without a null
     * check, so callers must pass a non-null listener there.
     */
    public final void fetchProductsInfo(String productType, IFetchProductsInfoResultListener listener) {
        ArrayList<GoogleProductInfo> productInfos = null;
        List<ProductDetails> cacheDetailsList = null;
        if (productType.equals(BillingClient.ProductType.INAPP)) {
            productInfos = inappProductInfos;
            cacheDetailsList = inappDetailsList;
        } else if (productType.equals(BillingClient.ProductType.SUBS)) {
            productInfos = subsProductInfos;
            cacheDetailsList = subsDetailsList;
        }

        if (productInfos == null) {
            logInfo("fetchProductsInfo 没有商品信息 " + productType);
            listener.onFetchProductsInfoResult(false);
            return;
        } else if (cacheDetailsList != null && !cacheDetailsList.isEmpty()) {
            // 已经有缓存的商品信息
            logInfo("fetchProductsInfo 存在缓存的商品详情信息 " + productType);
            listener.onFetchProductsInfoResult(true);
            return;
        }

        //  开始查询商品信息
        ArrayList<GoogleProductInfo> requestedProductInfos = productInfos;
        checkBillingClient(new GoogleClient.GoogleClientListener() {
            @Override
            public void onConnectFailed() {
                logInfo("拉取商品信息失败，链接Google商店失败");
                if (listener != null) {
                    listener.onFetchProductsInfoResult(false);
                }
            }

            @Override
            public void onConnectSuccess(BillingClient client) {

                try {
                    // 查询商品详情
                    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
                    for (GoogleProductInfo productInfo : requestedProductInfos) {
                        productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productInfo.getProductId())
                                        .setProductType(productInfo.getProductType())
                                        .build()
                        );
                    }
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();
                    logInfo("请求谷歌商品详情~~");
                    client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        // One request covers one type, so the first returned item's type decides
                        // which typed cache receives the list. The parameter shadows the field,
                        // which is why the merged cache is reached through GooglePay.this. An OK
                        // result clears playStoreOutdated, and FEATURE_NOT_SUPPORTED sets it for
                        // pay's upgrade toast.
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                logInfo("onProductDetailsResponse success");
                                playStoreOutdated = false;
                                // check productDetailsList.
                                if (!productDetailsList.isEmpty()) {
                                    if (productDetailsList.get(0).getProductType().equals(BillingClient.ProductType.INAPP)) {
                                        inappDetailsList = productDetailsList;
                                        GooglePay.this.productDetailsList.addAll(productDetailsList);
                                    } else if (productDetailsList.get(0).getProductType().equals(BillingClient.ProductType.SUBS)) {
                                        subsDetailsList = productDetailsList;
                                        GooglePay.this.productDetailsList.addAll(productDetailsList);
                                    }
                                    if (listener != null) {
                                        listener.onFetchProductsInfoResult(true);
                                    }
                                } else {
                                    logInfo("获取商品详情成功，但商品不存在");
                                    if (listener != null) {
                                        listener.onFetchProductsInfoResult(false);
                                    }
                                }
                            } else {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                    playStoreOutdated = true;
                                }
                                logInfo("onProductDetailsResponse failed responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                if (listener != null) {
                                    listener.onFetchProductsInfoResult(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // An exception while building or sending the query is only printed, and the
                    // listener is never called in that case.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each owned subscription goes through handlePurchase, which may verify asynchronously. So the
     * "sub" result is read from subscriptionInfos 6000 ms later instead of being taken from the
     * query itself. An empty or failed query reports false at once.
     */
    private void querySUBSPurchases(BillingClient client) {
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

            PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        logInfo("queryPurchasesForSUBS onQueryPurchasesResponse: " + "responseCode=OK");

                        if (!purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }

                            // A verification that has not finished within 6000 ms is reported as
                            // false here, even if it succeeds afterwards.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (channelListener != null) {
                                        channelListener.onQueryResult("sub", !subscriptionInfos.isEmpty());
                                    }
                                }
                            }, 6000);
                        } else {
                            if (channelListener != null) {
                                channelListener.onQueryResult("sub", false);
                            }
                        }
                    } else {
                        logInfo("queryPurchasesForSUBS onQueryPurchasesResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                        if (channelListener != null) {
                            channelListener.onQueryResult("sub", false);
                        }
                    }
                }
            };
            client.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes one subscription purchase. With skipPayCheck it acknowledges, records the
     * subscription and reports success; otherwise the server's payment state and expiry decide.
     * Subscriptions do not use the token table, so every subscription query that finds an active
     * one reports onPaySuccess again.
     */
    public final void handleSubsPurchase(String productID, Purchase purchase) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        final String uid = accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedProfileId();

        final EasyOrder order = new EasyOrder();
        order.setProductID(productID);
        order.setCpOrderID(uid);

        if (skipPayCheck) {
            // 不需要服务端校验
            try {
                logInfo("subs 不服务端校验");
                checkBillingClient(new GoogleClient.GoogleClientListener() {

                    @Override
                    public void onConnectFailed() {
                        logInfo("2 Failed to link to Google Store during consumption execution");
                        notifyPayFailed(order, null, "2 Failed to link to Google Store during consumption execution");
                    }

                    @Override
                    public void onConnectSuccess(BillingClient client) {

                        try {
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                    // Acknowledgement retry mirrors the consume retry: the same
                                    // listener is reused across up to three retries, and a failed
                                    // reconnect drops the retry without any callback.
                                    private int retryCount = 0;

                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            logInfo("2 handleSUBSPurchase onAcknowledgePurchaseResponse: " + "购买确认成功");
                                        } else {
                                            logInfo("2 handleSUBSPurchase onAcknowledgePurchaseResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                            if (retryCount < 3) {
                                                AcknowledgePurchaseResponseListener listener = this;

                                                GoogleClient.GoogleClientListener listener2 = new GoogleClient.GoogleClientListener() {

                                                    @Override
                                                    public void onConnectFailed() {

                                                    }

                                                    @Override
                                                    public void onConnectSuccess(BillingClient client) {
                                                        try {
                                                            client.acknowledgePurchase(acknowledgePurchaseParams, listener);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };

                                                checkBillingClient(listener2);
                                            }
                                            retryCount += 1;
                                        }
                                    }
                                };
                                client.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }

                            // Without server data the expiry is unknown, so expireTime is stored
                            // as 0 and the subscription is marked valid. getAllSubInfo therefore
                            // shows expireTime 0 for subscriptions handled on this path.
                            GoogleSubscriptionInfo subscriptionInfo = new GoogleSubscriptionInfo();
                            subscriptionInfo.setProductId(productID);
                            subscriptionInfo.setExpireTime(0L);
                            subscriptionInfo.setExpireVaild(true);
                            subscriptionInfos.put(subscriptionInfo.getProductId(), subscriptionInfo);

                            logInfo(subscriptionInfo.toString());

                            // expireVaild was just set to true, so this branch is always the one
                            // taken here.
                            if (subscriptionInfo.isExpireVaild()) {
                                // 派发支付成功
                                logInfo(this + "2 Subscription onPaySuccess " + channelListener);
                                if (channelListener != null) {
                                    order.setState(true);
                                    logInfo("2 handleSUBSPurchase onPaySuccess " + order);
                                    channelListener.onPaySuccess(order);
                                }
                            } else {
                                logInfo("2 Subscription invalid");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyPayFailed(order, null, e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                notifyPayFailed(order, null, e.getMessage());
            }
            return;
        }

        try {

            final ApiServices apiService = NetWorkUtils.createApiService();

            // The subscription request uses the key subscriptionId instead of productId; otherwise
            // it has the same fields and signing as the in-app request.
            HashMap<String, String> prodId1 = new HashMap<>();
            prodId1.put("packageName", activity.getPackageName());
            prodId1.put("subscriptionId", productID);
            prodId1.put("token", purchase.getPurchaseToken());
            prodId1.put("timestamp", System.currentTimeMillis() + "");
            String signature = "YOUR_SIGN_SECRET";
            try {
                String param = NetWorkUtils.signature(prodId1, signature);
                prodId1.put("signature", param);
                logInfo("订阅 校验数据: " + prodId1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 发送订阅信息到服务端校验
            Call<Map<String, Object>> call = apiService.getSubscription(new HashMap<String, String>(prodId1));
            call.enqueue(new Callback<Map<String, Object>>() {
                private int retryCount = 0;


                @Override
                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                    try {
                        Map<String, Object> responseJson = response.body();
                        logInfo("getSubscription onResponse=" + responseJson);
                        String code = null;
                        Map<String, Object> data = null;
                        if (responseJson != null) {
                            code = (String) responseJson.get("code");
                            data = (Map<String, Object>) responseJson.get("data");
                        }
                        // The same four-way check as the in-app response: HTTP success, a body, a
                        // code of "200" and a data object.
                        if (response.isSuccessful() && code != null && code.equals("200") && data != null) {
                            // The -1 defaults make a missing paymentState count as unpaid, and a
                            // missing acknowledgementState skip acknowledgement.
                            double paymentState = -1;
                            double acknowledgementState = -1;
                            // 获取并验证`paymentState`

                            Double object = (Double) data.get("paymentState");
                            if (object != null) {
                                paymentState = object;
                            }

                            object = (Double) data.get("acknowledgementState");
                            if (object != null) {
                                acknowledgementState = object;
                            }
                            String obfuscatedExternalProfileId = (String) data.get("obfuscatedExternalProfileId");

                            // 获取订阅过期时间
                            long timestamp = 0;
                            // The expiry arrives as a Double and is truncated to long
                            // milliseconds. A missing value leaves 0, which marks the subscription
                            // expired.
                            object = (Double) data.get("expiryTimeMillis");
                            if (object != null) {
                                timestamp = object.longValue();
                            }
                            long finalTimestamp = timestamp;
                            double finalPaymentState = paymentState;
                            double finalAcknowledgementState = acknowledgementState;
                            GoogleClient.GoogleClientListener listener2 = new GoogleClient.GoogleClientListener() {
                                // Stores the subscription with its expiry converted to seconds by
                                // integer division, marking it valid only when the expiry lies
                                // after the current time. Example: expiryTimeMillis 90500 gives
                                // expireTime 90 and, being long past, expireVaild stays unset. The
                                // entry is stored whether or not it is valid.
                                private void confirmSubscription(){
                                    logInfo("handleSUBSPurchase confirmPurchase");
                                    GoogleSubscriptionInfo subscriptionInfo = new GoogleSubscriptionInfo();
                                    subscriptionInfo.setProductId(productID);
                                    subscriptionInfo.setExpireTime(finalTimestamp / 1000);

                                    long time = System.currentTimeMillis();
                                    if (finalTimestamp > time) {
                                        // 订阅有效
                                        subscriptionInfo.setExpireVaild(true);
                                    }

                                    subscriptionInfos.put(subscriptionInfo.getProductId(), subscriptionInfo);

                                    logInfo(subscriptionInfo.toString());


                                    if (subscriptionInfo.isExpireVaild()) {
                                        // 派发支付成功

                                        logInfo(this + " Subscription onPaySuccess " + channelListener);
                                        if (channelListener != null) {
                                            EasyOrder order = new EasyOrder();
                                            order.setState(true);
                                            order.setProductID(productID);
                                            order.setCpOrderID(obfuscatedExternalProfileId);
                                            logInfo("handleSUBSPurchase onPaySuccess " + order);
                                            channelListener.onPaySuccess(order);
                                        }
                                    } else {
                                        logInfo("Subscription invalid");
                                        notifyPayFailed(order, null, "Subscription invalid");
                                    }
                                }
                                @Override
                                public void onConnectFailed() {
                                    logInfo("Failed to link to Google Store during consumption execution");
                                    notifyPayFailed(order, null, "Failed to link to Google Store during consumption execution");
                                }

                                @Override
                                public void onConnectSuccess(BillingClient client) {
                                    try {
                                        // Only paymentState 1 or 2 counts as paid. Any other
                                        // value, including -1 for a missing field, reports "The
                                        // product has not been paid yet" and records nothing.
                                        if (1 == finalPaymentState || 2 == finalPaymentState) {
                                            // Acknowledgement is sent only when the server reports
                                            // acknowledgementState 0, with the same three-retry
                                            // listener as the skipPayCheck path.
                                            if (0 == finalAcknowledgementState) {
                                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                        AcknowledgePurchaseParams.newBuilder()
                                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                                .build();
                                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                                    private int retryCount = 0;

                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            logInfo("handleSUBSPurchase onAcknowledgePurchaseResponse: " + "购买确认成功");
                                                        } else {
                                                            logInfo("handleSUBSPurchase onAcknowledgePurchaseResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                                            if (retryCount < 3) {
                                                                AcknowledgePurchaseResponseListener listener = this;

                                                                GoogleClient.GoogleClientListener listener2 = new GoogleClient.GoogleClientListener() {

                                                                    @Override
                                                                    public void onConnectFailed() {

                                                                    }

                                                                    @Override
                                                                    public void onConnectSuccess(BillingClient client) {
                                                                        try {
                                                                            client.acknowledgePurchase(acknowledgePurchaseParams, listener);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                };

                                                                checkBillingClient(listener2);
                                                            }
                                                            retryCount += 1;
                                                        }
                                                    }
                                                };
                                                client.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                            }
                                            // The subscription is recorded and reported without
                                            // waiting for the acknowledgement response.
                                            confirmSubscription();
                                        } else {
                                            logInfo("The product has not been paid yet");
                                            notifyPayFailed(order, null, "The product has not been paid yet");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        notifyPayFailed(order, null, e.getMessage());
                                    }
                                }
                            };
                            checkBillingClient(listener2);
                        } else {
                            logInfo("handlePurchase getInAppPurchases onResponse is not successful: " + response.message());
                            notifyPayFailed(order, null, response.message());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyPayFailed(order, null, e.getMessage());
                    }
                }

                // Same clone-and-retry counting as the in-app verification, for three attempts in
                // total. Unlike there, this callback has no try/catch of its own.
                @Override
                public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                    logInfo("handlePurchase getSubscription onFailure=" + t.toString());
                    t.printStackTrace();
                    if (retryCount > 1) {
                        logInfo("handlePurchase getInAppPurchases onFailure " + "请求服务端校验失败，请检查网络");
                        notifyPayFailed(order, null, "Request for server verification failed, please check the network");
                    } else {
                        // 重新发起请求，克隆原来的调用
                        call.clone().enqueue(this);
                    }
                    retryCount += 1;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            notifyPayFailed(order, null, e.getMessage());
        }
    }


    //region 检查Google商店连接
    // 已查询到的商品详情缓存
    public List<ProductDetails> inappDetailsList;
    /**
     * inappDetailsList and subsDetailsList are null until the first successful fetch of their
     * type. fetchProductsInfo treats null or empty as not cached and queries Play.
     */
    public List<ProductDetails> subsDetailsList;
    /**
     * Set when a details query returned FEATURE_NOT_SUPPORTED and cleared by any OK details
     * response; pay only warns with a toast while it is true.
     */
    public boolean playStoreOutdated;

    // 待使用连接 等待链接Google成功 将这些连接都执行
    public final HashSet<GoogleClient.GoogleClientListener> pendingConnectListeners = new HashSet<>();

    /**
     * Single entry point for BillingClient use. With a ready client the listener runs at once, on
     * the caller's thread. Otherwise the listener is queued and runs later, on the main thread,
     * when a connection attempt resolves. The queue is a HashSet, so the same listener instance
     * queued twice before a connection runs only once.
     */
    public void checkBillingClient(GoogleClient.GoogleClientListener listener) {
        try {
            if (billingClient != null) {
                logInfo("billingClient isReady=" + billingClient.isReady());
                if (billingClient.isReady()) {
                    if (listener != null) {
                        listener.onConnectSuccess(billingClient);
                    }
                    return;
                }
            }

            if (listener != null) {
                pendingConnectListeners.add(listener);
            }

            // A connection already in progress will drain the queue, so starting another one is
            // skipped.
            if (billingClient != null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
                logInfo("正在链接Google商店中。");
                return;
            }

            checkInternalBillingClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the client if needed and starts one connection. Its outcome is fanned out to every
     * queued listener through internalListener, and the queue is cleared afterwards. The method is
     * also re-entered from internalListener for the single immediate retry.
     */
    public void checkInternalBillingClient() {
        try {
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
            }

            GoogleClient.GoogleClientListener internalListener = new GoogleClient.GoogleClientListener() {
                @Override
                public void onConnectFailed() {
                    try {
                        connectFailCount += 1;
                        // connectFailCount below 2 allows exactly one immediate retry, which keeps
                        // the queued listeners waiting. From the second consecutive failure on,
                        // the queue is failed.
                        if (connectFailCount < 2) {
                            checkInternalBillingClient();
                        } else {
                            // The client is replaced with a fresh instance, so the next
                            // checkBillingClient starts a new connection instead of reusing this
                            // client's failed state.
                            billingClient = BillingClient.newBuilder(activity)
                                    .setListener(GooglePay.this)
                                    .enablePendingPurchases()
                                    .build();

                            for (GoogleClient.GoogleClientListener listener : pendingConnectListeners) {
                                listener.onConnectFailed();
                            }
                            pendingConnectListeners.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectSuccess(BillingClient client) {
                    try {
                        connectFailCount = 0;
                        for (GoogleClient.GoogleClientListener listener : pendingConnectListeners) {
                            listener.onConnectSuccess(client);
                        }
                        pendingConnectListeners.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The client can already be ready when this is re-entered, so the queue is drained at
            // once without calling startConnection.
            if (billingClient.isReady()) {
                internalListener.onConnectSuccess(billingClient);
                return;
            }

            // Both connection callbacks are posted to the main looper, so queued listeners and the
            // pending set are handled on the main thread.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect counts as a failed attempt, so it raises connectFailCount and
                    // fails the queued listeners, like a failed setup does.
                    logInfo("checkBillingClient onBillingServiceDisconnected");

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            internalListener.onConnectFailed();
                        }
                    });
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                logInfo("checkBillingClient onBillingSetupFinished: responseCode=OK");
                                internalListener.onConnectSuccess(billingClient);
                            } else {
                                logInfo("checkBillingClient onBillingSetupFinished: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                                internalListener.onConnectFailed();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion

    @Override
    public String getProductInfo() {
        logInfo("start getProductInfo");

        // Serializes the merged ProductDetails cache into a JSON array of id, price,
        // originalPrice, optional offerTags, des, name, type and priceCurrencyCode. type is 1 for
        // in-app and 2 for subscriptions. Before any details have been fetched, it returns "[]".
        JSONArray root = new JSONArray();
        if (productDetailsList != null && !productDetailsList.isEmpty()) {
            logInfo("查询内购商品数量：" + productDetailsList.size());
            for (ProductDetails productDetails : productDetailsList) {
                String id = productDetails.getProductId();
                String des = productDetails.getDescription();
                String name = productDetails.getName();
                String productType = productDetails.getProductType();

                String price = "";
                String originalPrice = "";
                List<String> offerTags = null;
                // Defaults hold for anything missing: in-app products keep an empty originalPrice,
                // and a product of another type is reported as type 1 with empty prices.
                int type = 1;
                String priceCurrencyCode = "";
                if (productType.equals(BillingClient.ProductType.INAPP)) {
                    // 一次性
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if (oneTimePurchaseOfferDetails != null) {
                        price = oneTimePurchaseOfferDetails.getFormattedPrice();
                        priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                    }
                } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                    type = 2;
                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                    if (offerDetails != null && !offerDetails.isEmpty()) {
                        // 只取第一个优惠方式
                        ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(0);

                        // offerTags is set only when the first offer has tags; otherwise the key
                        // is left out of the item entirely.
                        if (!offerDetail.getOfferTags().isEmpty()) {
                            offerTags = offerDetail.getOfferTags();
                        }
                        // 获取优惠信息
                        List<ProductDetails.PricingPhase> pricingPhaseList = offerDetail.getPricingPhases().getPricingPhaseList();
                        if (!pricingPhaseList.isEmpty()) {
                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                            price = pricingPhase.getFormattedPrice();
                            priceCurrencyCode = pricingPhase.getPriceCurrencyCode();

                            // The first pricing phase is the current price and the last phase is
                            // reported as the original price. Example: phases [0.99 intro, 4.99
                            // regular] give price 0.99 and originalPrice 4.99. A single phase
                            // makes both the same.
                            originalPrice = price;
                            if (pricingPhaseList.size() > 1) {
                                pricingPhase = pricingPhaseList.get(pricingPhaseList.size() - 1);
                                originalPrice = pricingPhase.getFormattedPrice();
                            }
                        }

                    }
                }

                try {
                    JSONObject item = new JSONObject();
                    item.putOpt("id", id);
                    item.putOpt("price", price);
                    item.putOpt("originalPrice", originalPrice);
                    if (offerTags != null) {
                        item.putOpt("offerTags", new JSONArray(offerTags));
                    }
                    item.putOpt("des", des);
                    item.putOpt("name", name);
                    item.putOpt("type", type);
                    item.putOpt("priceCurrencyCode", priceCurrencyCode);
                    root.put(item);
                } catch (Exception e) {
                    e.printStackTrace();
                    logInfo("序列化商品信息失败。" + e);
                }
            }
        }

        String result = root.toString();

        logInfo("getProductInfo: " + result);
        return result;
    }

    @Override
    public void init(Context context, EasyParams params) {
        // The cast runs before the try block, so a Context that is not an Activity throws
        // ClassCastException out of init.
        activity = (Activity) context;
        logInfo("google pay start init... activity=" + activity);


        try {
            // skipPayCheck changes only when the key is present and non-empty; otherwise it keeps
            // its false default.
            if (params.contains("isSkipPayCheck") && !TextUtils.isEmpty(params.getString("isSkipPayCheck"))) {
                skipPayCheck = params.getBoolean("isSkipPayCheck");
            }
            // base_url is stored statically in NetWorkUtils. An empty value with verification on
            // makes pay refuse every order.
            NetWorkUtils.baseUrl = params.getString("base_url");
            logInfo("isSkipPayCheck=" + skipPayCheck + ", url domainName=" + NetWorkUtils.baseUrl);

            if (params.contains("productInapp") && !TextUtils.isEmpty(params.getString("productInapp"))) {
                // The ids come from a comma split after trimming the whole string, so spaces after
                // commas stay inside the ids. Trailing empty items are dropped by split, while
                // inner ones are kept. Example: "a, b,,c," gives ["a", " b", "", "c"].
                String[] inappIdList = params.getString("productInapp").trim().split(",");

                for (String id : inappIdList) {
                    GoogleProductInfo productInfo = new GoogleProductInfo();
                    productInfo.setProductId(id);
                    productInfo.setProductType(BillingClient.ProductType.INAPP);
                    inappProductInfos.add(productInfo);
                    allProductInfos.add(productInfo);
                }

                logInfo("init inappIdList=" + Arrays.toString(inappIdList));
            }

            if (params.contains("productSub") && !TextUtils.isEmpty(params.getString("productSub"))) {
                String[] subsIdList = params.getString("productSub").trim().split(",");

                for (String id : subsIdList) {
                    GoogleProductInfo productInfo = new GoogleProductInfo();
                    productInfo.setProductId(id);
                    productInfo.setProductType(BillingClient.ProductType.SUBS);
                    subsProductInfos.add(productInfo);
                    allProductInfos.add(productInfo);
                }

                logInfo("init subsIdList=" + Arrays.toString(subsIdList));
            }

            // save_game makes login start a GoogleSign sign-in; auto_data is passed to
            // GoogleSaveGame.init during login.
            if (params.contains("save_game")) {
                saveGame = params.getBoolean("save_game");
            }

            if (params.contains("auto_data")) {
                autoData = params.getBoolean("auto_data");
            }

            // 启动拉取商品信息和订阅信息
            checkBillingClient(new GoogleClient.GoogleClientListener() {
                // A connection failure here only logs. Product details are fetched again later by
                // pay when needed, and subscriptions are queried again through getAllSubInfo or
                // querySubStatus.
                @Override
                public void onConnectFailed() {
                    logInfo("启动拉取商品信息和订阅信息失败 onConnectFailed");
                }

                @Override
                public void onConnectSuccess(BillingClient client) {
                    logInfo("启动拉取商品信息和订阅信息 onConnectSuccess");
                    // 不管用户有没有登录成功 先拉一下商品信息与订阅信息
                    queryProducts();
                    querySubStatus();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("Google Init except!!!");
        }

        // 延迟20s 启动拉取状态
        Handler handler = new Handler(Looper.getMainLooper());
        // Purchase restore starts 20 s after init. queryOnResume is enabled here, so resumes
        // before then do not query, unless a purchase update has already set the flag.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryPurchasesForINAPP();
                queryOnResume = true;
                logInfo("开始查询购买情况");
            }
        }, 20 * 1000);
    }


    //    region Snapshot

    public boolean saveGame = false;
    /**
     * Created on the first login with save_game enabled and reused afterwards. The snapshot
     * methods use it to show the sign-in prompt.
     */
    public GoogleSign googleSign;

    @Override
    public void loadSnapshot() {
        // The snapshot methods share one guard: while not signed in, they show a sign-in prompt
        // through GoogleSign, or a text tip when login never created one, and return without
        // touching snapshots.
        try {
            if (!GoogleSaveGame.getInstance().isSignedIn()) {
                if (googleSign != null) {
                    GoogleSaveGame.getInstance().showSigninMsg(googleSign);
                } else {
                    ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
                }
                return;
            }
            GoogleSaveGame.getInstance().loadSnapshotData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read from auto_data in init and handed to GoogleSaveGame.init on every login.
     */
    public boolean autoData = false;

    @Override
    public void login() {
        // GoogleSaveGame is initialised on every login. With save_game on, GoogleSign receives
        // channelListener and reports the login itself; otherwise an empty UserInfo is reported at
        // once.
        logInfo("login =========================== begin");
        try {
            GoogleSaveGame.getInstance().init(activity, autoData);
            if (saveGame) {//自动签入google play game
                if (googleSign == null) {
                    googleSign = new GoogleSign();
                }
                googleSign.init(activity, channelListener);
                googleSign.startSignInIntent();
            } else {
                if (channelListener != null) {
                    channelListener.onLoginResult(new UserInfo());//登录回调
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only GoogleSaveGame receives activity results. Billing and review flows report through their
     * own callbacks, not through this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            GoogleSaveGame.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the stored activity, which billing flows, toasts and preferences use afterwards.
     */
    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Entry point for Play's purchase results. It enables onResume re-queries, passes every
     * purchase of an OK result to handlePurchase, and maps a user cancel to code -100 with
     * "userCanceled". Any other result, including OK with a null list, reports the response code
     * as the error code against pendingOrder.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        queryOnResume = true;

        try {
            final int code = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            if (code == BillingClient.BillingResponseCode.OK && list != null) {
                logInfo("onPurchasesUpdated: " + "支付响应成功");
                for (Purchase item : list) {
                    handlePurchase(item);
                }
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                logInfo("onPurchasesUpdated: " + "用户取消购买 " + debugMessage);
                notifyPayFailed(pendingOrder, "-100", "userCanceled");
            } else {
                logInfo("onPurchasesUpdated: " + "responseCode=" + code + " ,debugMessage=" + debugMessage);
                notifyPayFailed(pendingOrder, code + "", debugMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyPayFailed(pendingOrder, null, e.getMessage());
        }
    }

    //region 启动查询商品信息
    @Override
    public void queryProducts() {
        // When both lists are non-empty, it fetches in-app details and then subscription details,
        // and reports one result that is true only if both succeed. Otherwise both types are
        // fetched in parallel, and each reports only when its own list is non-empty. Every result
        // is reported under the INAPP type string.
        logInfo("start queryProducts");
        IFetchProductsInfoResultListener inAppListener = null;
        IFetchProductsInfoResultListener subsListener = null;

        if (inappProductInfos.isEmpty() || subsProductInfos.isEmpty()) {
            inAppListener = new IFetchProductsInfoResultListener() {
                @Override
                public void onFetchProductsInfoResult(boolean result) {
                    if (!inappProductInfos.isEmpty()) {
                        if (channelListener != null) {
                            channelListener.onQueryResult(BillingClient.ProductType.INAPP, result);
                        }
                    }
                }
            };
            subsListener = new IFetchProductsInfoResultListener() {
                @Override
                public void onFetchProductsInfoResult(boolean result) {
                    if (!subsProductInfos.isEmpty()) {
                        if (channelListener != null) {
                            channelListener.onQueryResult(BillingClient.ProductType.INAPP, result);
                        }
                    }
                }
            };
        } else {
            // 内购商品拉取成功后再拉取订阅商品
            inAppListener = new IFetchProductsInfoResultListener() {
                @Override
                public void onFetchProductsInfoResult(boolean result) {
                    // Subscription details are fetched only after in-app details succeeded; an
                    // in-app failure reports false without trying subscriptions.
                    if (result) {
                        IFetchProductsInfoResultListener subsResultListener = new IFetchProductsInfoResultListener() {
                            @Override
                            public void onFetchProductsInfoResult(boolean result) {
                                if (channelListener != null) {
                                    channelListener.onQueryResult(BillingClient.ProductType.INAPP, result);
                                }
                            }
                        };
                        fetchProductsInfo(BillingClient.ProductType.SUBS, subsResultListener);
                    } else {
                        if (channelListener != null) {
                            channelListener.onQueryResult(BillingClient.ProductType.INAPP, false);
                        }
                    }
                }
            };
        }
        fetchProductsInfo(BillingClient.ProductType.INAPP, inAppListener);
        if (subsListener != null) {
            fetchProductsInfo(BillingClient.ProductType.SUBS, subsListener);
        }

    }
    //endregion

    @Override
    public void saveSnapshot(String snapshot) {
        // Same sign-in guard as loadSnapshot; when signed in, the snapshot string is handed to
        // GoogleSaveGame unchanged.
        try {
            if (!GoogleSaveGame.getInstance().isSignedIn()) {
                if (googleSign != null) {
                    GoogleSaveGame.getInstance().showSigninMsg(googleSign);
                } else {
                    ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
                }
                return;
            }
            GoogleSaveGame.getInstance().saveSnapshotData(snapshot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be set before purchases complete, because every result callback in this class is
     * dropped while channelListener is null.
     */
    @Override
    public void setChannelListener(IChannelListener channelListener) {
        logInfo(this + " GooglePay setChannelListener " + channelListener);
        this.channelListener = channelListener;
    }

    @Override
    public void shareText(String text) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (TextUtils.isEmpty(text)) {
                return;
            }
            String shareMessage = "Google Play:\n" + "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share to"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    endregion

    @Override
    public void showReviewAlert() {
        // The review flow runs in two asynchronous steps: the request, then the launch with the
        // returned ReviewInfo. Failures are only logged, and completion of the launch is logged
        // whatever its outcome.
        logInfo("showReviewAlert: try");
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(reviewTask -> {
                try {
                    if (reviewTask.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = reviewTask.getResult();
                        if (reviewInfo != null) {
                            logInfo("showReviewAlertReady");
                            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                            flow.addOnCompleteListener(task -> logInfo("showReviewAlert success"));
                        }
                    } else {
                        logInfo("showReviewAlertFail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSnapshot() {
        // Same sign-in guard as loadSnapshot before showing the saved-game UI.
        try {
            if (!GoogleSaveGame.getInstance().isSignedIn()) {
                if (googleSign != null) {
                    GoogleSaveGame.getInstance().showSigninMsg(googleSign);
                } else {
                    ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
                }
                return;
            }
            GoogleSaveGame.getInstance().showSnapshot();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void skipSub() {
        // Opens Play's subscription management page with a plain ACTION_VIEW intent; a failure to
        // start it is only printed.
        try {
            String url = "https://play.google.com/store/account/subscriptions";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startAppStore(String appId) {
        try {
            String packageName = activity.getPackageName();
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            if (!TextUtils.isEmpty(appId)) {
                url = "https://play.google.com/store/apps/details?id=" + appId;
                packageName = appId;
            }
            logInfo("startAppStore:" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("startAppStore: false" + e);
        }
    }

    //region 查询商品购买记录
    void queryPurchasesForINAPP() {
        // Restores owned in-app purchases, for example ones left unconsumed when the process died.
        // Each one goes through handlePurchase, where the token table keeps an already reported
        // purchase from being reported again. Connection failure only logs.
        logInfo("start queryPurchasesForINAPP");
        GoogleClient.GoogleClientListener listener = new GoogleClient.GoogleClientListener() {
            @Override
            public void onConnectFailed() {
                logInfo("queryPurchasesForINAPP onConnectFailed");

            }

            @Override
            public void onConnectSuccess(BillingClient client) {
                try {
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                logInfo("queryPurchasesForINAPP onQueryPurchasesResponse: " + "responseCode=OK" + " list.size=" + list.size());
                                // list为待消耗的订单，比如用户买了商品而没有消耗完毕就杀死了进程
                                for (Purchase purchase : list) {
                                    handlePurchase(purchase);
                                }
                            } else {
                                logInfo("queryPurchasesForINAPP onQueryPurchasesResponse: " + "responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
                            }
                        }
                    };
                    client.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        checkBillingClient(listener);
    }
    //endregion
}

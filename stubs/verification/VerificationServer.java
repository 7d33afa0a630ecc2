// Stand-in for the purchase-verification server behind base_url (the game's own server, not to be had here).
package verification;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.google.pay.net.NetWorkUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers ApiServices' two calls on 127.0.0.1, on a port chosen when it starts: it checks the signature
 * made with the shared secret, looks the token up in BillingStore's purchases, and answers
 * {"code":"200","data":{...}}, or another code with a message.
 */
public final class VerificationServer {
    private final HttpServer server;
    private final String secret;

    private VerificationServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getInAppPurchases", exchange -> answer(exchange, false));
        server.createContext("/getSubscription", exchange -> answer(exchange, true));
        server.start();
    }

    public static VerificationServer start(String secret) throws IOException {
        return new VerificationServer(secret);
    }

    /** The value of base_url that points at this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean subscription) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String signature = params.remove("signature");
        String productId = params.get(subscription ? "subscriptionId" : "productId");
        Purchase purchase = BillingStore.findPurchase(params.get("token"));

        Map<String, Object> body = new LinkedHashMap<>();
        int status = 200;
        if (signature == null || !signature.equals(sign(params))) {
            status = 403;
            body.put("msg", "signature mismatch");
        } else if (purchase == null || !purchase.getProducts().contains(productId)) {
            status = 404;
            body.put("msg", "purchase not found");
        } else {
            boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            Map<String, Object> data = new LinkedHashMap<>();
            if (subscription) {
                data.put("paymentState", purchased ? 1 : 0);
                data.put("expiryTimeMillis", purchase.getPurchaseTime() + BillingStore.subscriptionPeriod(productId));
            } else {
                data.put("purchaseState", purchased ? 0 : 2);
                data.put("consumptionState", BillingStore.isConsumed(purchase.getPurchaseToken()) ? 1 : 0);
            }
            data.put("acknowledgementState", purchase.isAcknowledged() ? 1 : 0);
            data.put("obfuscatedExternalProfileId", purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedProfileId());
            body.put("data", data);
        }
        body.put("code", String.valueOf(status));

        byte[] out = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String sign(Map<String, String> params) {
        try {
            return NetWorkUtils.signature(params, secret);
        } catch (Exception e) {
            return null;
        }
    }
}

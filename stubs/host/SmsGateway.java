/*
 * Replacement for the SMS gateway, an HTTP service that can't be had here: it listens on this
 * machine's loopback and takes the gateway's send-OTP request (authkey, mobile, message). The
 * message reaches the device a moment later as the SMS that SmsRetriever hands the app: the
 * SMS_RETRIEVED broadcast with a success Status. start() points the app's setting
 * (adda.sms.gateway) at it.
 */
package host;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SmsGateway {
    /** How long an SMS takes to arrive after the gateway took it. */
    public static final long DELIVERY_MILLIS = 500;

    private final HttpServer server;

    private SmsGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/sendotp.php", this::sendOtp);
        server.start();
    }

    public static SmsGateway start() throws IOException {
        SmsGateway gateway = new SmsGateway();
        System.setProperty("adda.sms.gateway",
                "http://127.0.0.1:" + gateway.server.getAddress().getPort() + "/api/sendotp.php");
        return gateway;
    }

    public void stop() {
        server.stop(0);
    }

    private void sendOtp(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply;
        if (isEmpty(params.get("authkey"))) {
            reply = "{\"message\":\"Authentication failure\",\"type\":\"error\"}";
        } else if (isEmpty(params.get("mobile")) || isEmpty(params.get("message"))) {
            reply = "{\"message\":\"Missing mobile or message\",\"type\":\"error\"}";
        } else {
            reply = "{\"message\":\"" + UUID.randomUUID() + "\",\"type\":\"success\"}";
            deliver(params.get("message"));
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void deliver(String message) {
        final Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        new Handler(Looper.getMainLooper()).postDelayed(() -> Device.application().sendBroadcast(sms), DELIVERY_MILLIS);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

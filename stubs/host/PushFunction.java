/*
 * Replacement for the "sendMessages" push function, a server that can't be had here: it listens
 * on this machine's loopback and takes the app's {toreg, mobileno, msg, flag, tyme}, toreg being
 * one token or several joined by ",". To each device whose token toreg holds it delivers a data
 * message (fromwhom, message, flag, time, category: "togroup" for a "<sender>:@<group>" sender,
 * else "individual") through the messaging stand-in, and answers "success"; no known token gets
 * "failure". start() points the app's setting
 * (adda.push.function) at it.
 */
package host;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okio.BufferedSource;
import okio.Okio;

public final class PushFunction {
    private final HttpServer server;

    private PushFunction() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sendMessages", this::sendMessages);
        server.start();
    }

    public static PushFunction start() throws IOException {
        PushFunction function = new PushFunction();
        System.setProperty("adda.push.function",
                "http://127.0.0.1:" + function.server.getAddress().getPort() + "/sendMessages");
        return function;
    }

    public void stop() {
        server.stop(0);
    }

    private void sendMessages(HttpExchange exchange) throws IOException {
        String reply = "failure";
        try (BufferedSource in = Okio.buffer(Okio.source(exchange.getRequestBody()))) {
            JSONObject request = new JSONObject(in.readUtf8());
            String sender = request.getString("mobileno");
            if (Arrays.asList(request.getString("toreg").split(",")).contains(FirebaseInitProvider.token)) {
                Device.application().startService(new Intent(FirebaseMessagingService.ACTION)
                        .setPackage(Device.application().getPackageName())
                        .putExtra("fromwhom", sender)
                        .putExtra("message", request.getString("msg"))
                        .putExtra("flag", request.getString("flag"))
                        .putExtra("time", request.getString("tyme"))
                        .putExtra("category", sender.contains(":@") ? "togroup" : "individual"));
                reply = "success";
            }
        } catch (Exception e) {
            reply = "failure";
        }
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}

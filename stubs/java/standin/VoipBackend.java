/*
 * Stand-in for the VoIP backend (a server that cannot be had here): a small HTTP server on this machine. It answers
 * its own address as the SIP IP, keeps the orders that the app notifies, serves the country calling codes from
 * country-calling-codes.json, and answers an account's balance as the sum of its top-up orders. route() points the
 * backend's host name at it, so that the app's URLs stay as they are.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoipBackend {

    public static final String HOST = "voip-backend.example";
    private static final String PORT_PROPERTY = "standin.voip-backend.port";
    private static final String[] ORDER_FIELDS = {
            "sku_id", "price", "currency", "order_id", "create_time", "phone_number", "email"};

    private final HttpServer server;
    private final List<JSONObject> orders = new ArrayList<JSONObject>();

    public VoipBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apis/1/sip-ip", exchange -> answer(exchange, 200, getSipIp()));
        server.createContext("/apis/1/orders-notifier", this::notifyOrder);
        server.createContext("/apis/1/country-calling-codes", exchange -> answer(exchange, 200, read(
                VoipBackend.class.getResourceAsStream("/country-calling-codes.json"))));
        server.createContext("/VSServices/Export.ashx", this::getClientBalance);
        server.start();
    }

    /**
     * The SIP IP that the backend gives: its own address.
     */
    public String getSipIp() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<JSONObject> getOrders() {
        return new ArrayList<JSONObject>(orders);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sends https://voip-backend.example/... to this server from now on, in this process.
     */
    public void route() throws IOException {
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
        if (System.getProperty(PORT_PROPERTY + ".routed") != null)
            return;
        final URL defaultHttps = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost()))
                    return new URL(defaultHttps, url.toExternalForm()).openConnection();
                return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
            }
        });
        System.setProperty(PORT_PROPERTY + ".routed", "true");
    }

    private void notifyOrder(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        try {
            final JSONObject order = new JSONObject(read(exchange.getRequestBody()));
            for (String field : ORDER_FIELDS)
                if (!order.has(field) || order.getString(field).isEmpty())
                    throw new JSONException("Missing " + field);
            order.getDouble("price");
            synchronized (this) {
                orders.add(order);
            }
            answer(exchange, 201, "");
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private void getClientBalance(HttpExchange exchange) throws IOException {
        String pin = null;
        for (String parameter : exchange.getRequestURI().getQuery().split("&"))
            if (parameter.startsWith("pin="))
                pin = parameter.substring(4);
        double balance = 0;
        for (JSONObject order : getOrders())
            if (pin != null && pin.equals(order.optString("user_account_id")))
                balance += order.optDouble("price");
        answer(exchange, 200, Double.toString(balance));
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            in.transferTo(result);
        } finally {
            in.close();
        }
        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }
}

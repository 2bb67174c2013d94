// Stand-in for the Wi-Fi sensor's own HTTP server in its setup mode, for runs and tests on this
// machine: it serves on 127.0.0.1 and points the app's sensor address setting at itself.
package com.jalnero.thermometer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * "/" serves the sensor's setup page, "/setting?ssid=..&pass=.." takes router settings. Once it has
 * settings it reports itself online at keepAlive/<id>/online, as the real sensor does when it
 * reaches the router.
 */
public class SensorStandIn {

    public final List<String> settings = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SensorStandIn(String hardwareId) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> answer(exchange, "<html><body><h2>StandAlone Configuration</h2>"
                + "<form action=\"/setting\">SSID <input name=\"ssid\"> Password <input name=\"pass\"></form></body></html>"));
        server.createContext("/setting", exchange -> {
            Uri uri = Uri.parse(exchange.getRequestURI().toString());
            String ssid = uri.getQueryParameter("ssid"), pass = uri.getQueryParameter("pass");
            settings.add(ssid + "/" + pass);
            if (ssid == null || ssid.isEmpty() || pass == null || pass.isEmpty()) {
                answer(exchange, "{\"Error\":\"ssid and pass are needed\"}");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> GlobalApplication.getInstance().firebaseRef
                    .child("keepAlive").child(hardwareId).child("online").setValue(true));
            answer(exchange, "{\"Success\":\"StandAlone is Successfully Configured\"}");
        });
        server.start();
        GlobalApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("sensorAddress", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}

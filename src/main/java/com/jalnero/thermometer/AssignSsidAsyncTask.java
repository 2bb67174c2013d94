package com.jalnero.thermometer;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the router settings to the sensor: execute(url) GETs the url off the main thread and hands
 * the answer's body to the context's wifiConnectionResponse on the main thread. A failed request
 * hands on {"Error": message}, which has no "Success".
 */
public class AssignSsidAsyncTask extends AsyncTask<String, Void, String> {

    private AsyncTaskConnectionListener listener;

    /**
     * The context must implement AsyncTaskConnectionListener.
     */
    public AssignSsidAsyncTask(Context context) {
        this.listener = (AsyncTaskConnectionListener) context;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            reader.close();
            return result.toString();
        } catch (IOException e) {
            return "{\"Error\":" + JSONObject.quote("" + e.getMessage()) + "}";
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.wifiConnectionResponse(response);
    }

    public interface AsyncTaskConnectionListener {
        void wifiConnectionResponse(String response);
    }
}

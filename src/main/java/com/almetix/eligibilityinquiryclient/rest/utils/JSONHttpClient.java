package com.almetix.eligibilityinquiryclient.rest.utils;

import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The app's HTTP client: request models are written as JSON and answers read with Gson.
 */
public class JSONHttpClient {
    private static final Gson gson = new Gson();

    /**
     * POSTs the model as JSON and returns the response body whatever the status, because the
     * callers read the server's error bodies. A request that fails on the way gets an error body
     * in the server's form ("Message", "ExceptionMessage"), so the result is never null.
     */
    public String PostObject(String url, String authorization, Object model) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(model).getBytes(StandardCharsets.UTF_8));
            }
            return new String(readBody(connection), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("Message", "The request to " + url + " failed.");
            error.addProperty("ExceptionMessage", e.toString());
            return error.toString();
        }
    }

    /**
     * The same request as PostObject, to the endpoint that prepares the eligibility PDF.
     */
    public String PostPdfFile(String url, String authorization, Object model) {
        return PostObject(url, authorization, model);
    }

    /**
     * GETs the file with the bearer token and saves it under its own name in the Downloads
     * folder. Returns the saved file as a Uri string, or null when it could not be fetched.
     */
    public static String DownloadPdf(String fileUrl, String accessToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setRequestProperty("Authorization", String.format("Bearer %s", accessToken));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fileUrl + ": HTTP " + connection.getResponseCode());
            }
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            File file = new File(folder, Uri.parse(fileUrl).getLastPathSegment());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(readBody(connection));
            }
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A GET with the params as query string and the given headers; the JSON answer is read into
     * type. An answer other than 2xx throws.
     */
    public <T> T GetWithHeader(String url, List<NameValuePair> headers, List<NameValuePair> params,
                               Class<T> type) throws IOException {
        StringBuilder address = new StringBuilder(url);
        for (int i = 0; i < params.size(); i++) {
            NameValuePair param = params.get(i);
            address.append(i == 0 ? '?' : '&').append(URLEncoder.encode(param.getName(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        for (NameValuePair header : headers) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        String body = new String(readBody(connection), StandardCharsets.UTF_8);
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException(url + ": HTTP " + connection.getResponseCode() + " " + body);
        }
        return gson.fromJson(body, type);
    }

    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        return body.toByteArray();
    }
}

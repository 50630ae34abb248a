/*
 * Runs one HTTP request on an AsyncTask and reports the outcome to an AsyncTaskEntryDelegate,
 * keyed by idRequest. An execute* method records the method, URL, args and id, then hands the task
 * to the AsyncTaskEntryManager singleton, which starts it when a slot is free. doInBackground
 * takes the GET path or the shared body-sending path. onPostExecute maps the returned string to
 * onSuccess or onFailure, then releases the slot through didComplete. Setters should be called
 * before the execute* call, because push may start the task immediately.
 */
package com.lanreza.nsdk.asyntasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncTaskEntry extends AsyncTask<Void, Void, String> {
    /**
     * Sentinel results checked in onPostExecute: an exact KEY_CANCEL, or any string starting with
     * KEY_ERROR, is reported as a failure rather than a success.
     */
    private static final String KEY_CANCEL = "REQUEST_CANCEL";
    private static final String KEY_ERROR = "REQUEST_ERROR";
    /**
     * Request kinds stored in method; DELETE and DELETE_BODY both send an HTTP DELETE, differing
     * only in whether args are written as a body.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int DELETE_BODY = 4;

    private String urlRequest = "";
    private String params = "";
    private int idRequest = 0;
    private int method = 0;
    private String contentType = "application/x-www-form-urlencoded";
    private String contentAuthorization = "";

    private AsyncTaskEntryDelegate asyncDelegate;

    public AsyncTaskEntry(AsyncTaskEntryDelegate asyncDelegate){
        this.asyncDelegate = asyncDelegate;
    }

    /**
     * Android runs an AsyncTask only once, so each AsyncTaskEntry object serves exactly one
     * execute* call.
     */
    private void create(int method, String urlString, String args, int idRequest){
        this.urlRequest = urlString;
        this.params = args;
        this.method = method;
        this.idRequest = idRequest;
        AsyncTaskEntryManager.getInstance().push(this);
    }

    public void executeGet(int idRequest, String urlString, String args){
        create(GET, urlString, args, idRequest);
    }
    public void executePost(int idRequest, String urlString, String args){
        create(POST, urlString, args, idRequest);
    }
    public void executePut(int idRequest, String urlString, String args){
        create(PUT, urlString, args, idRequest);
    }
    /**
     * Args are fixed to "", so the DELETE goes out with Content-Length 0 and an empty body.
     */
    public void executeDelete(int idRequest, String urlString){
        create(DELETE, urlString, "", idRequest);
    }
    public void executeDeletewithbody(int idRequest, String urlString, String args){
        create(DELETE_BODY, urlString, args, idRequest);
    }

    public void setIdRequest(int idRequest) {
        this.idRequest = idRequest;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    public void setContentAuthorization(String contentAuthorization){
        this.contentAuthorization = contentAuthorization;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs when the manager actually calls execute, so onStart marks the real
        // start of the request, not the moment it was queued.
        if(asyncDelegate != null){
            asyncDelegate.onStart(idRequest);
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // GET has its own path that puts args in the query string and sends no body; every other
        // method goes through doExcute.
        if(this.method== GET){
            return doExcuteGet();
        }
        return doExcute();
    }

    @Override
    protected void onPostExecute(String result) {
        // With no delegate nothing is reported, but the slot is still released below.
        if(asyncDelegate == null || result == null){
            if(asyncDelegate != null){
                asyncDelegate.onFailure(idRequest, "Can not connect to server, please check internet on your device.");
            }
        }else{
            if(result.equals(KEY_CANCEL)){
                asyncDelegate.onFailure(idRequest, "Request cancel");
            }else if(result.startsWith(KEY_ERROR)){
                asyncDelegate.onFailure(idRequest, result.replace(KEY_ERROR, ""));
            }else{
                // Any other string is handed over as the response body.
                asyncDelegate.onSuccess(idRequest, result);
            }
        }
        // Runs after the delegate for every outcome, so the manager can start the next queued
        // request; without it this slot would stay occupied.
        AsyncTaskEntryManager.getInstance().didComplete(this);
        super.onPostExecute(result);
    }

    private String doExcute() {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlRequest);
            connection = (HttpURLConnection) url.openConnection();

            if (this.method == POST) {
                connection.setRequestMethod("POST");
            } else if (this.method == GET) {
                connection.setRequestMethod("GET");
            } else if (this.method == PUT) {
                connection.setRequestMethod("PUT");
            } else if (this.method == DELETE || this.method == DELETE_BODY) {
                connection.setRequestMethod("DELETE");
            }
            connection.setRequestProperty("Content-Type", contentType);
            // Length of params in bytes, e.g. "a=1&b=2" gives 7.
            connection.setRequestProperty("Content-Length",
                    Integer.toString(params.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) is what allows getOutputStream below to send the body, and it
            // applies to PUT and DELETE as well as POST.
            connection.setDoOutput(true);
            //Timeout conection
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            //Send the request
            OutputStream output = connection.getOutputStream();
            OutputStreamWriter streamWriter = new OutputStreamWriter(output, "UTF-8"); //set OutputStreamWriter data with charset
            BufferedWriter writer = new BufferedWriter(streamWriter);
            // The writer and stream are closed before getInputStream, so the whole body is sent
            // before the response is read.
            writer.write(params);
            writer.flush();
            writer.close();
            output.close();

            //Get the response
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream));
            final StringBuffer strBuffer = new StringBuffer();
            String line;
            // Each line gets a trailing '\r' because readLine strips line endings, so "a\nb" comes
            // back as "a\rb\r".
            while ((line = reader.readLine()) != null) {
                strBuffer.append(line);
                strBuffer.append('\r');
            }
            reader.close();
            return strBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception lands here, including the IOException that getInputStream throws for
            // an HTTP error status.
            return "-1";
        } finally {
            // connection is still null only if building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the body only when the status is 200, joining lines with no separator; any other
     * status or exception yields "-1".
     */
    public String doExcuteGet() {
        HttpURLConnection connection = null;
        try {
            // The args go out as the query string.
            URL url = new URL(params.isEmpty() ? urlRequest
                    : urlRequest + (urlRequest.contains("?") ? "&" : "?") + params);
            // For example a URL ending "?page=2" with params "size=10" becomes "?page=2&size=10";
            // without a "?" the params follow a new one.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", "Bearer " + contentAuthorization);

            // getResponseCode sends the request and waits for the status, so network failures
            // surface here as exceptions.
            int responseCode = connection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK){
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                return response.toString();
            }
            return "-1";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Fetches a time string from a server over HTTP and hands the response body to a
 * ServerTimeListener. doInBackground runs on the AsyncTask worker thread. It issues a GET, rejects
 * non-200 answers, and reads the body line by line into one string. It logs that string beside the
 * device's current time and then calls onSuccess. Any IOException, including the status-check one,
 * goes to onError instead. Both callbacks run on the worker thread, not the UI thread.
 */
package com.fennotor.mobile.sdk.service;

import android.os.AsyncTask;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.sdk.listener.ServerTimeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ServerTimeTask extends AsyncTask<Void,Void,String> {
    final String serverUri;
    final ServerTimeListener timeListener;
    private static final Logger LOG = Logger.getInstance(ServerTimeTask.class);

    public ServerTimeTask(String serverUri, ServerTimeListener serverTimeListener) {
        this.timeListener = serverTimeListener;
        this.serverUri = serverUri;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder content = new StringBuilder();
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(serverUri);
        HttpResponse httpResponse;
        InputStream inputStream = null;

        try {
            LOG.d("making request for UTC time from server:" + serverUri);
            httpResponse = httpClient.execute(get);
            // An error status carries an error page, not the time.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Thrown so that the catch below reports a bad status through onError, the same
                // way as a network failure.
                throw new IOException("Time server answered " + httpResponse.getStatusLine());
            }
            final HttpEntity entity = httpResponse.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine drops line terminators, so a multi-line body is joined without separators;
            // for example "12\n34" becomes "1234".
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }

            // The zoned DateTime feeds only the log lines below and has no effect on the string
            // passed to the listener.
            DateTimeZone expectedZone = DateTimeZone.forID("America/Los_Angeles");
            DateTime dateTime = new DateTime();
            // withZone changes only the displayed zone; getMillis stays the same instant.
            dateTime = dateTime.withZone(expectedZone);
            LOG.d("Device Time from server:" + serverUri + " is " + content);
            LOG.d("Local time is " + dateTime.getMillis());
            LOG.d("Local time toS() " + dateTime.toString());

            timeListener.onSuccess(content.toString());

        } catch (final IOException e) {
            LOG.w(e,"Unable to get UTC Time from the server URL: "+serverUri);
            timeListener.onError(e, "Unable to retrieve time from server URL:" + serverUri);
        }finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Holds the body read so far, which is empty if the request failed before reading; callers
        // get the result through the listener.
        return content.toString();
    }
}

/*
 * Downloads a URL in the background, joins the response lines, parses them with
 * Utils.XMLfromString and hands the Document to the listener on the UI thread. Any failure is
 * logged and the listener receives null.
 */
package com.tormeto.android.classes;

import android.os.AsyncTask;
import android.util.Log;

import com.tormeto.android.XMLDownloadTaskCompleted;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Document;

public class XMLDownloadTask  extends AsyncTask<Void, Void, Document> {


    private XMLDownloadTaskCompleted listener;
    private String url;

    public XMLDownloadTask(XMLDownloadTaskCompleted listener, String url) {
        this.url = url;
        this.listener = listener;

    }

    /**
     * Runs on the UI thread after doInBackground; doc may be null, so the listener must handle
     * that.
     */
    protected void onPostExecute(Document doc){
        listener.onXMLDownloadTaskCompleted(doc);
    }

    @Override
    protected Document doInBackground(Void... params) {

        Document docXML = null;

        try {

            StringBuilder response = new StringBuilder();

            URL url = new URL(this.url);
            HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
            // On any status other than 200 nothing is read and the empty response is still passed
            // to the parser below.
            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192)) {
                    String strLine = null;
                    while ((strLine = input.readLine()) != null) {
                        // readLine strips the line breaks, so the lines are joined with no
                        // separators between them.
                        response.append(strLine);
                    }
                }
            }
            httpconn.disconnect();

            docXML = Utils.XMLfromString(response.toString());
        } catch (IOException e) {
            Log.e("ImageDownload", "IOException " + url, e);
        } catch (Exception e) {
            Log.e("ImageDownload", "Exception " + url, e);
        }

        // Stays null when opening, reading or parsing throws.
        return docXML;

    }
}

package com.mivorio.dev594165.app804810;

import android.text.Html;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page "/7.html" of a live stream's server and parses it into a ShoutcastInfo.
 * The listener's onResponse gets the stream URL and, from the worker thread, the HTTP code of a
 * usable page or a negative code: -1 when the server gave no answer, -3 when the answer is not a
 * status page. onShoutcastInfo always follows on the main thread, with ShoutcastInfo.empty() when
 * there is no info.
 */
final class StreamInfoTask extends InfoTask<String, ShoutcastInfo> {
  interface TrackListener {
    void onShoutcastInfo(ShoutcastInfo info);

    void onResponse(String html, int httpResponse);
  }

  private static final int MAX_PAGE_CHARS = 8192;
  private final TrackListener listener;

  StreamInfoTask(TrackListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    String url = urls[0];
    int code;
    StringBuilder page = new StringBuilder();
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // A SHOUTCAST server sends the stream itself instead of the page to clients that are not
      // browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        char[] buffer = new char[1024];
        for (int n; page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1; ) {
          page.append(buffer, 0, n);
        }
        reader.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      listener.onResponse(url, -1);
      return ShoutcastInfo.empty();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    ShoutcastInfo info = code == HttpURLConnection.HTTP_OK
        ? ShoutcastInfo.parse(Html.fromHtml(page.toString()).toString()) : null;
    listener.onResponse(url, info != null ? code : -3);
    return info != null ? info : ShoutcastInfo.empty();
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    listener.onShoutcastInfo(info);
  }
}

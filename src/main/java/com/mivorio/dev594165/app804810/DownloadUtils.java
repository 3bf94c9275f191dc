package com.mivorio.dev594165.app804810;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class DownloadUtils {

  public interface ProgressCallback {
    void setTotalBytes(long totalBytes);

    int getBufferSize();

    /**
     * @return true to stop the download
     */
    boolean onProgress(long currentBytes);
  }

  private DownloadUtils() {
  }

  /**
   * GET fromUri with the Accept header into to. A non-2xx status or a Content-Type listed in
   * unacceptableMimeTypes is an IOException. Progress is reported after every getBufferSize()
   * bytes and at the end; when onProgress returns true the download stops, the partial file is
   * removed and this returns normally. On an error no partial file is left behind.
   */
  public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        throw new IOException("Download of " + fromUri + " failed: HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      if (type != null && unacceptableMimeTypes != null
          && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Download of " + fromUri + " failed: unacceptable content type " + type);
      }
      callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
      int step = callback.getBufferSize();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(to);
      boolean complete = false;
      try {
        byte[] buffer = new byte[8192];
        long total = 0;
        long nextReport = step;
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          total += n;
          if (total >= nextReport) {
            nextReport = total + step;
            if (callback.onProgress(total)) {
              return;
            }
          }
        }
        out.close();
        complete = !callback.onProgress(total);
      } finally {
        out.close();
        in.close();
        if (!complete) {
          to.delete();
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}

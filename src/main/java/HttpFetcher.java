import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class is a methodologist structure suitable to
 * make HTTP connection and get data from URL
 */
public final class HttpFetcher implements Runnable {
   //here the URL address is located
   private String url;
   //whether to make a POST or a GET request
   private int reqType;
   //parent of this instance
   public Game owner;

   /**
    * Constructor of this class
    * @param url The URL address to load
    * @param reqType Whether to make a GET or a POST request
    * @param owner Main instance of game
    */
   public HttpFetcher(String url, int reqType, Game owner) {
      this.url = url;
      this.reqType = reqType;
      this.owner = owner;
   }

   /**
    * This method is to be run to activate the thread
    * @throws java.io.IOException throws when there is an error in connection
    */
   public final synchronized void startFetch() throws IOException {
      // Returns at once; the result arrives through owner.onResponse on the new thread.
      new Thread(this).start();
   }

   /**
    * This is the main thread for loading the URL
    */
   public final void run() {
      InputStream is = null;
      HttpConnection conn = null;
      String str;
      try {
         conn = (HttpConnection) Connector.open(url);

         // reqType 1 means POST, anything else GET; the same value is handed back with the
         // response.
         if (reqType == 1) {
            conn.setRequestMethod("POST");
         } else {
            conn.setRequestMethod("GET");
         }

         is = conn.openInputStream();
         StringBuffer sb;
         int c;

         // getLength gives -1 when the length is unknown, which falls back to the default buffer
         // size.
         long len = conn.getLength();

         if (len > 0) {
            sb = new StringBuffer((int) len);
         } else {
            sb = new StringBuffer();
         }

         while ((c = is.read()) != -1) {
            // Each byte becomes one char, so only single-byte text arrives intact.
            sb.append((char) c);
         }
         str = sb.toString().trim();

         // wrong response code, should normally be 200
         if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
            str = "RC=3&MS=RET" + conn.getResponseCode();
         }

      } catch (Exception e) {
         str = "exception";
      } finally {
         try {
            if (is != null) {
               is.close();
            }
            if (conn != null) {
               conn.close();
            }
         } catch (IOException e) {
         }
      }
      // Reached on success, bad status or exception, after the stream and connection are closed.
      owner.onResponse(str, reqType);
   }


}

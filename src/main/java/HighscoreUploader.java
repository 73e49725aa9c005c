/*
 * Sends one HTTP POST on its own thread and holds the reply for the caller to poll. The caller
 * writes the body into the stream returned by openRequestStream, then calls postTo, which copies
 * the bytes, sets the status to sending and starts the thread. run posts the body and ends either
 * with status DONE and responseBody filled, or with FAILED and errorMessage set. A Thread can be
 * started only once, so each instance carries one request, and Game makes a new one for each
 * submission.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HighscoreUploader extends Thread {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    private String postUrl;
    private byte[] requestBody;
    public byte[] responseBody;
    /**
     * Written by run on the upload thread and read by the caller's polling; the caller sets it
     * back to IDLE after use.
     */
    public int status = STATUS_IDLE;
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestStream;
    public String errorMessage;

    /**
     * Must be called before postTo, which reads the buffer created here.
     */
    public DataOutputStream openRequestStream() {
        requestBuffer = new ByteArrayOutputStream();
        requestStream = new DataOutputStream(requestBuffer);
        return requestStream;
    }

    public void postTo(String url) {
        try {
            postUrl = url;
            // The body is copied out before the streams are closed.
            requestBody = requestBuffer.toByteArray();
            status = STATUS_SENDING;
            requestStream.close();
            requestBuffer.close();
            start();
        } catch (IOException e) {
            status = STATUS_FAILED;
            errorMessage = e.toString();
        }
    }

    public void run() {
        HttpConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        String message = null;
        int read = 0;

        try {

            connection = (HttpConnection) Connector.open(postUrl);
            connection.setRequestMethod("POST");
            // A request header whose name and value are string entries 46 and 47.
            connection.setRequestProperty(GameCanvasScreen.getString(46), GameCanvasScreen.getString(47));
            connection.setRequestProperty("Content-Type", "application/x-mhi");
            connection.setRequestProperty("Content-Length", "" + requestBody.length);

            output = connection.openOutputStream();
            output.write(requestBody);
            output.flush();

            int responseCode = connection.getResponseCode();
            message = connection.getResponseMessage();
            if (responseCode != HttpConnection.HTTP_OK) {
                status = STATUS_FAILED;
                errorMessage = responseCode + " - " + message;
            } else {
                input = connection.openInputStream();
                // getLength is -1 when the server gives no length; such replies are treated as
                // failures, as are empty ones.
                int length = (int) connection.getLength();
                if (length <= 0) {
                    status = STATUS_FAILED;
                    errorMessage = "invalid response length";
                } else {
                    int received = 0;
                    responseBody = new byte[length];
                    // read may return fewer bytes than asked, so it loops until the buffer is full
                    // or the stream ends; a stream that ends first leaves the reply failed.
                    while (received != length && read != -1) {
                        read = input.read(responseBody, received, length - received);
                        received += read;
                    }

                    if (received == length) {
                        status = STATUS_DONE;
                    } else {
                        status = STATUS_FAILED;
                        errorMessage = "response shorter than its length";
                    }
                }
            }
        } catch (Exception e) {
            status = STATUS_FAILED;
            errorMessage = e.toString();
        }

        // Each close has its own try, so a stream that was never opened (still null) or that fails
        // to close does not stop the others from closing.
        try {
            input.close();
        } catch (Exception _ex) {
        }

        try {
            output.close();
        } catch (Exception _ex) {
        }

        try {
            connection.close();
        } catch (Exception _ex) {
        }
    }

}

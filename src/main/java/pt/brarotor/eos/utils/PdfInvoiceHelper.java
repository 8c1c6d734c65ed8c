/*
 * Downloads an invoice PDF into a pdf folder on external storage and opens it with a viewer.
 * downloadInvoice and openInvoice each build the same path, invoice_<number>.pdf, so a document
 * must be downloaded before it is opened. The download sends the user session token and the client
 * token as request headers and reports success as a boolean. Opening falls back to the in-app PDF
 * viewer when no external app handles the intent.
 */
package pt.brarotor.eos.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import pt.brarotor.eos.activities.historic.PDFViewerActivity;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSRestApi;

public class PdfInvoiceHelper {

    public static boolean downloadInvoice(String documentUrl, String documentNumber) {

        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File folder = new File(extStorageDirectory, "pdf");
        // Keeps an existing folder. If the folder cannot be created, createNewFile below throws
        // and the method returns false.
        folder.mkdir();

        File file = new File(folder, "invoice_" + documentNumber + ".pdf");
        try {
            // Keeps an existing file, which is then truncated when downloadToFile opens its output
            // stream.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return downloadToFile(documentUrl, file);
    }

    public static void openInvoice(Context context, String documentNumber) {

        String invoiceFileName = "invoice_" + documentNumber + ".pdf";

        File pdfFile = new File(Environment.getExternalStorageDirectory() + "/pdf/" + invoiceFileName);

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setType("application/pdf");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

	    // Builds a file-scheme URI for the local copy, and the fallback viewer receives the same
	    // URI.
	    Uri pdfUri = Uri.fromFile(pdfFile);
	    intent.setDataAndType(pdfUri, "application/pdf");

	    try {
		    context.startActivity(intent);

	    } catch (ActivityNotFoundException e) {
		    // Instead of failing, use the custom pdf viewer!
		    e.printStackTrace();
		    openPdfViewer(context, pdfUri);
	    }
    }

	protected static void openPdfViewer(Context context, Uri pdfUri) {
		Intent intent = new Intent(context, PDFViewerActivity.class);
		// The viewer receives the URI text under the pdfFileName extra.
		intent.putExtra("pdfFileName", pdfUri.toString());
		context.startActivity(intent);
	}

    private static boolean downloadToFile(String documentUrl, File file) {

        FileOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            // The session token is form-URL-encoded before it is sent as a header value.
            String userToken = URLEncoder.encode(EOSContentManager.getInstance().getUserSessionToken(), "UTF-8");

            outputStream = new FileOutputStream(file);
            URL url = new URL(documentUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestProperty("X-EOS-USER-TOKEN", userToken);
            connection.setRequestProperty("X-EOS-CLIENT-TOKEN", EOSRestApi.EOS_TOKEN_VALUE);
            connection.setRequestMethod("GET");

            connection.connect();

            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after the whole response body has been copied into the file.
        return true;
    }

}

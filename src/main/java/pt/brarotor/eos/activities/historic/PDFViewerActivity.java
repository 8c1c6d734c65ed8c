/*
 * Displays the PDF whose file URI string arrives in the "pdfFileName" extra, with a counter such
 * as "3 de 10". The counter pairs the current page with pageCount, which stays 0 until the viewer
 * reports loading complete.
 */
package pt.brarotor.eos.activities.historic;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.net.URI;

import pt.brarotor.eos.R;

/**
 * Shows a PDF file given by its URI in the intent, with the current page number.
 */
public class PDFViewerActivity extends Activity implements OnLoadCompleteListener, OnPageChangeListener {

    PDFView pdfView;
    Integer currentPage = 1;
    TextView pageNumberView;
    int pageCount = 0;
    boolean fileLoaded;
    String fileName;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdf_viewer);
        pageNumberView = (TextView) findViewById(R.id.page_number);
        // Shows "0 de 0" until the file has loaded.
        showPageNumber(pageCount);
        pdfView = (PDFView) findViewById(R.id.pdfview);

        loadFileFromIntent();
    }



    private void loadFileFromIntent() {
        // fileLoaded keeps this instance from loading the file twice.
        if (!fileLoaded) {
            fileName = getIntent().getStringExtra("pdfFileName");
            loadPdf(fileName, true);
            fileLoaded = true;
        }
    }

    private void loadPdf(String fileName, boolean isFullFileName) {
        if (isFullFileName) {
            currentPage = 1;
        }
        try {
            // The extra must be a file: URI string. Any failure, such as a malformed URI or a null
            // extra, is only printed and leaves the viewer empty.
            File file = new File(new URI(fileName));
            pdfView.fromFile(file).defaultPage(currentPage).onPageChange(this).onLoad(this).load();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The pageCount argument shadows the field and is not stored; the total shown comes from
        // loadComplete.
        currentPage = page;
        showPageNumber(currentPage);
    }

    public void showPageNumber(int number) {
        pageNumberView.setText(String.valueOf(number) + " de " + String.valueOf(pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        // Stores the total and redraws, so a 10-page file opened at page 1 shows "1 de 10".
        pageCount = nbPages;
        showPageNumber(currentPage);
    }
}

// Stand-in for a PDF viewer library that can't be had here. It draws nothing: load() counts the
// pages of the file and reports them as the viewer would (load complete, then the first page shown).
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    /**
     * A page object: "/Type /Page", but not the "/Type /Pages" of the page tree.
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Counts the page objects in the file's bytes.
     */
    static int countPages(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        Matcher matcher = PAGE_OBJECT.matcher(new String(bytes, "ISO-8859-1"));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    public class Configurator {

        private final File file;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * The page shown first, counted from 1.
         */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * Reads the file at once. A file that can't be read is reported as an IllegalStateException.
         */
        public void load() {
            int pageCount;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
            // Both listeners run on the calling thread before load returns; the real viewer
            // decodes in the background and reports later.
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(defaultPage, pageCount);
            }
        }
    }
}

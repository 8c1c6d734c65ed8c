// Stand-in for a PDF viewer library that can't be had here (see com.joanzapata.pdfview.PDFView).
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    /**
     * @param page      the page now shown, counted from 1
     * @param pageCount the number of pages of the document
     */
    void onPageChanged(int page, int pageCount);
}

// Stand-in for a PDF viewer library that can't be had here (see com.joanzapata.pdfview.PDFView).
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}

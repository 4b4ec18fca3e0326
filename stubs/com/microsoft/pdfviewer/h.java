// Stands in for the maker's PDF viewer library (com.microsoft.pdfviewer), under the shrunk name the
// app uses: the options a PDF is opened with.
package com.microsoft.pdfviewer;

public class h {

    /**
     * The title shown for the document.
     */
    public String b;

    public h() {
    }
}

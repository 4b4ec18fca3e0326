// Stands in for the maker's PDF viewer library (com.microsoft.pdfviewer), under the shrunk name the
// app uses: the fragment that shows a PDF file. Plain stand-in: it shows the document's title and
// its number of pages (counted with android.graphics.pdf.PdfRenderer).
package com.microsoft.pdfviewer;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c extends Fragment {

    private static final String FILE_PATH_KEY = "pdfFilePath";
    private static final String TITLE_KEY = "pdfTitle";

    public c() {
    }

    /**
     * A viewer for the PDF file at filePath, titled with the options' b.
     */
    public static c newInstance(Context context, String filePath, h options) {
        c fragment = new c();
        Bundle arguments = new Bundle();
        arguments.putString(FILE_PATH_KEY, filePath);
        arguments.putString(TITLE_KEY, options == null ? null : options.b);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle arguments = getArguments();
        String filePath = arguments == null ? null : arguments.getString(FILE_PATH_KEY);
        String title = arguments == null ? null : arguments.getString(TITLE_KEY);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setText(title != null ? title : filePath == null ? null : new File(filePath).getName());
        layout.addView(titleView);

        TextView pagesView = new TextView(context);
        pagesView.setText(describePages(filePath));
        layout.addView(pagesView);

        return layout;
    }

    private static String describePages(String filePath) {
        if (filePath == null) {
            return "No file";
        }
        File file = new File(filePath);
        int pages;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            pages = renderer.getPageCount();
        } catch (IOException e) {
            return "Cannot open the file: " + e.getMessage();
        } catch (LinkageError e) {
            // Without the platform's native PDF support (as on a desktop JVM host) the page count
            // is read from the document's page tree instead.
            try {
                pages = countPagesInPageTree(file);
            } catch (IOException readError) {
                return "Cannot open the file: " + readError.getMessage();
            }
        }
        return pages == 1 ? "1 page" : pages + " pages";
    }

    /**
     * The root of a PDF's page tree holds the largest /Count entry: the number of pages.
     */
    private static int countPagesInPageTree(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.readFully(bytes);
        }
        String content = new String(bytes, "ISO-8859-1");
        Matcher matcher = Pattern.compile("/Count\\s+(\\d+)").matcher(content);
        int pages = 0;
        while (matcher.find()) {
            pages = Math.max(pages, Integer.parseInt(matcher.group(1)));
        }
        return pages;
    }
}

package ols.microsoft.com.shiftr.fragment;

import android.content.Context;

import com.microsoft.pdfviewer.h;

import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.Logger;

/**
 * Adds navigation logging with the runtime class name to onResume and onPause. onResume also records a screen view.
 */
public class PdfScreen extends com.microsoft.pdfviewer.c
{
    /**
     * The viewer's own factory builds the library's base fragment, so this screen takes over its
     * arguments.
     */
    public static PdfScreen newInstance(Context context, String filePath, h options)
    {
        PdfScreen screen = new PdfScreen();
        screen.setArguments(com.microsoft.pdfviewer.c.newInstance(context, filePath, options).getArguments());
        return screen;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logDebug("Navigation", "onResume: " + getClass().toString());
        Analytics.getInstance().trackScreenWithEvent("ViewPdfScreen");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.logDebug("Navigation", "onPause: " + getClass().toString());
    }
}

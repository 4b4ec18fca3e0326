package ols.microsoft.com.shiftr.fragment;

import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.Logger;

/**
 * Adds navigation logging with the runtime class name to onResume and onPause. onResume also records a screen view.
 */
public class PdfScreen extends com.microsoft.pdfviewer.c
{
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

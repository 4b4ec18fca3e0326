package ols.microsoft.com.shiftr.fragment;

import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.Logger;

/**
 * Adds navigation logging with the runtime class name to y and z. y also records a screen view.
 */
public class PdfScreen extends com.microsoft.pdfviewer.c
{
    @Override
    public void y()
    {
        super.y();
        Logger.logDebug("Navigation", "onResume: " + getClass().toString());
        Analytics.getInstance().trackScreenWithEvent("ViewPdfScreen");
    }

    @Override
    public void z()
    {
        super.z();
        Logger.logDebug("Navigation", "onPause: " + getClass().toString());
    }
}

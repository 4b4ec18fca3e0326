package ols.microsoft.com.shiftr.listener;

/**
 * Implemented by screens and views that react to being shown.
 */
public interface OnShownListener {
    void onShown();
}

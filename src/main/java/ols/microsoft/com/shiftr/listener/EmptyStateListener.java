package ols.microsoft.com.shiftr.listener;

/**
 * Implemented by screens that can show their empty state.
 */
public interface EmptyStateListener {
    void showEmptyState();
}

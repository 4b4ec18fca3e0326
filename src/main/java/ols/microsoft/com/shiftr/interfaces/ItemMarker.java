package ols.microsoft.com.shiftr.interfaces;

/**
 * Marks a view holder that shows a header or another non-item row of a list.
 */
public interface ItemMarker {
}

/*
 * Shows a static page inflated from the open-source attribution layout, and declines event-bus
 * use, team data and screen-view tracking.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ols.microsoft.com.shiftr.R;

public class OssAttributionFragment extends ProgressFragment {

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of OssAttributionFragment.
     */
    public static ProgressFragment newInstance() {
        return ProgressFragment.attachArguments(new OssAttributionFragment());
    }

    /**
     * attachToRoot is false because the framework adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_oss_attribution, container, false);
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "OSSAttributionScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}

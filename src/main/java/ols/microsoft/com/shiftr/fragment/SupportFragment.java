package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The help screen: its entries open Helpshift's help topics (event 561) and a support
 * conversation (event 560), which the hosting activity starts with its support metadata.
 */
public class SupportFragment extends ProgressFragment {

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of SupportFragment.
     */
    public static ProgressFragment newInstance() {
        return ProgressFragment.attachArguments(new SupportFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);

        view.findViewById(R.id.support_help_topics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UIEvent(561));
            }
        });

        view.findViewById(R.id.support_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UIEvent(560));
            }
        });

        return view;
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
        return "SupportScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}

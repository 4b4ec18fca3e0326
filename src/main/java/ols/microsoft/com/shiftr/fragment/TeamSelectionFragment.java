/*
 * Lets the user choose the current team from a dropdown. When data is ready, it lists the
 * service's teams sorted, or shows a no-teams panel and starts an analytics funnel. The spinner
 * listener tracks selectedPosition, which is saved and restored across state changes. The submit
 * button clears local data, makes the chosen team current and posts a UI event. TeamAdded and
 * TeamDeleted events rebuild the list on the main thread.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Team;
import ols.microsoft.com.shiftr.ratings.Analytics;

import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment shows teams to the user.
 */
public class TeamSelectionFragment extends ProgressFragment {
    /**
     * An index into the sorted team list, not a team id. It preselects the spinner row and picks
     * the team on submit.
     */
    private int selectedPosition;

    private RelativeLayout teamContainer;
    private RelativeLayout noTeamsContainer;
    private Button submitButton;
    private Spinner teamsDropdown;

    public static ProgressFragment newInstance() {
        ProgressFragment fragment = new TeamSelectionFragment();
        return attachArguments(fragment);
    }

    // Restores the selected team position, defaulting to the first team.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selectedPositionKey", 0);
        } else {
            selectedPosition = 0;
        }
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "TeamSelectionScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be an AppCompatActivity with a support action
        // bar. The bar's title, up arrow and home icon are then hidden.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_selection, container, false);
        teamContainer = (RelativeLayout) view.findViewById(R.id.team_selection_container);
        noTeamsContainer = (RelativeLayout) view.findViewById(R.id.team_selection_no_teams_container);
        submitButton = (Button) view.findViewById(R.id.team_selection_submit_team);
        teamsDropdown = (Spinner) view.findViewById(R.id.team_selection_teams_dropdown);

        return view;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        // The returned list may be null or empty; showTeams handles both.
        List<Team> teams = dataService.getTeams();
        showTeams(teams);
    }

    /**
     * Rebuilds the adapter and both listeners on each call, so it can run again for every team
     * event.
     */
    private void showTeams(final List<Team> teams) {
        if (teams == null || teams.isEmpty()) {
            noTeamsContainer.setVisibility(View.VISIBLE);
            teamContainer.setVisibility(View.GONE);
            Analytics.getInstance().startFunnel("AccountNotFound");
        } else {
            noTeamsContainer.setVisibility(View.GONE);
            teamContainer.setVisibility(View.VISIBLE);
            // Sorts the given list in place, so the names and teams share indices and
            // teams.get(selectedPosition) matches the spinner row. For example, if the comparator
            // puts B before A, row 0 shows B and submitting row 0 picks B.
            Collections.sort(teams, Team.getComparator());

            List<String> names = new ArrayList<>();
            for (Team team : teams) {
                names.add(team.getName());
            }

            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(getContext(),
                            R.layout.select_team_drop_down_item,
                            names);
            arrayAdapter.setDropDownViewResource(R.layout.select_team_drop_down_item);
            teamsDropdown.setAdapter(arrayAdapter);
            // A restored position is applied only if that many teams still exist. For example,
            // position 3 with 2 teams is skipped.
            if (selectedPosition < names.size()) {
                teamsDropdown.setSelection(selectedPosition);
            }
            // Set after setSelection; from then on the listener keeps selectedPosition in step
            // with the user's picks.
            teamsDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the index the listener last recorded, in the same sorted list the names
                    // came from.
                    Team team = teams.get(selectedPosition);
                    // Meanwhile the home screen behind has loaded the first team: its data goes,
                    // as with the drawer's change team, before the chosen team becomes current.
                    dataService.clearLocalData();
                    dataService.setCurrentTeam(team);

                    // Notify that a team has been chosen.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent(130, null));
                }
            });
        }
    }

    // Restores the selected team position from saved state.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Reads the same key as onCreate, so both lifecycle steps agree on the position.
            selectedPosition = savedInstanceState.getInt("selectedPositionKey", 0);
        }
    }

    // Saves the selected team position.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read back in onCreate() and onActivityCreated(), or the selection resets to the
        // first team.
        outState.putInt("selectedPositionKey", selectedPosition);
    }

    /**
     * Views are touched, so both handlers run on the main thread. They reload teams from the
     * service, and the stored position is reapplied if it is still in range.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.TeamDeleted event) {
        showTeams(dataService.getTeams());
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.TeamAdded event) {
        showTeams(dataService.getTeams());
    }
}

package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * In-app notes for a shift. Shows the matching notes that are available in the loaded time range
 * and a pull-to-refresh action to reload the data. It also updates when Events
 * regarding note modifications occur.
 */
public class ShiftNotesFragment extends ProgressFragment {

    private SwipeRefreshLayout swipeRefresh;
    private View notesContainer;
    private View emptyStateView;
    private TextView notesTextView;
    private TextView dayNotesTextView;

    protected Shift shift;
    protected List<Note> notes;

    public static ProgressFragment newInstance() {
        return attachArguments(new ShiftNotesFragment());
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shift_detail_notes, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.shift_detail_notes_swipe_refresh);
        notesContainer = view.findViewById(R.id.shift_detail_notes_container);

        emptyStateView = view.findViewById(R.id.shift_detail_notes_empty_state);
        notesTextView = (TextView) view.findViewById(R.id.shift_detail_notes);
        dayNotesTextView = (TextView) view.findViewById(R.id.shift_detail_day_notes);
    }

    /**
     * Loads at once; loadNotes returns early without a data service, and onDataReady loads again
     * later.
     */
    public void setShift(Shift shift) {
        this.shift = shift;
        loadNotes();
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        loadNotes();

        // Set on every data-ready call, replacing the previous listener; the callback stops the
        // spinner when the refresh finishes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataService.sync(false, new Callbacks.FinishCallback() {
                    @Override
                    public void onFinished() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Loads Notes from the data service.
     */
    private void loadNotes() {
        if (shift == null || dataService == null) {
            return;
        }

        dataService.getNotes(shift.getStartTime(), shift.getEndTime(), new Callbacks.KeyListCallback() {
            @Override
            public void onResult(List<Note> notes) {
                if (notes != null && notes.size() > 0) {
                    // Any note in the shift's range marks the shift as scheduled, changing the
                    // shared Shift object.
                    shift.setScheduled(true);
                }
                // Replaces the previous list, possibly with null.
                ShiftNotesFragment.this.notes = notes;
                updateViews();
            }
        });
    }

    /**
     * Update the in-app notes tab with the available data.
     */
    private void updateViews() {
        if (isAdded()) {
            // The empty state shows only when the shift has no general notes and there are no day
            // notes.
            boolean showEmpty = true;

            String generalMessage = shift.getNotes();
            if (TextUtils.isEmpty(generalMessage)) {
                generalMessage = getString(R.string.shift_detail_no_notes_found);
            } else {
                showEmpty = false;
            }
            notesTextView.setText(generalMessage);

            if (notes != null && !notes.isEmpty()) {
                dayNotesTextView.setText(buildNotesText(notes));
                showEmpty = false;
            } else {
                dayNotesTextView.setText(getString(R.string.shift_detail_no_day_notes_found));
            }
            notesContainer.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
            emptyStateView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        }
    }

    public void onNoteChanged(Note note) {
        // Ignored until notes have been loaded; the next load picks the change up. Matching uses
        // Note equality, so an updated copy replaces the stored one in place.
        if (notes == null) {
            return;
        }
        int oldIndex = notes.indexOf(note);
        boolean isDeleted = TextUtils.equals(note.getState(), "Deleted");

        if (oldIndex >= 0) {
            if (isDeleted) {
                notes.remove(oldIndex);
            } else {
                notes.set(oldIndex, note);
            }
        } else {
            // Deleting an unknown note is only reported; the list is left unchanged.
            Logger.assertTrue("We should not be trying to remove a note not here",
                    !isDeleted, 1);
            if (!isDeleted) {
                // Keep the list sorted by start time.
                int newIndex = 0;
                for (Note noteToCompare : notes) {
                    if (note.getStartTime().after(noteToCompare.getStartTime())) {
                        newIndex++;
                    } else {
                        break;
                    }
                }
                notes.add(newIndex, note);
            }
        }
        updateViews();
    }

    public String buildNotesText(List<Note> notes) {
        StringBuilder valueString = new StringBuilder();

        if (notes != null) {
            // The shift starts and ends on the same display day: show only the first note.
            if (DateHelper.isSameDisplayDay(shift.getStartTime(), shift.getEndTime())) {
                valueString.append(notes.get(0).getText());

            } else {
                // The shift spans several days: prefix each note with its date.
                for (Note note : notes) {
                    // The first entry uses its own format string and later entries use the
                    // separator format, each with the note's weekday date.
                    if (valueString.length() > 0) {
                        valueString.append(getString(R.string.day_note_list_separator,
                                DateHelper.formatWeekdayDate(getContext(), note.getStartTime()),
                                note.getText()));
                    } else {
                        valueString.append(getString(R.string.day_note_list_separator_first_item,
                                DateHelper.formatWeekdayDate(getContext(), note.getStartTime()),
                                note.getText()));
                    }
                }
            }
        }

        return valueString.toString();
    }

    /**
     * Updates the notes when a note overlapping this shift is added, updated or deleted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.NoteAddedOrUpdatedOrDeleted event) {
        Note updatedNote = event.getNote();
        // Events for notes outside this shift's time range, or before the shift is set, are
        // ignored.
        if (shift != null && DateHelper.rangesOverlap(shift.getStartTime(), shift.getEndTime(),
                updatedNote.getStartTime(), updatedNote.getEndTime())) {
            onNoteChanged(updatedNote);
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}

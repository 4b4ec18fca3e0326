package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.ratings.ProfilePhotoDialog;

/**
 * The text box, attach button and send button under a conversation. The send button is enabled
 * only while the screen says there is something to send and no send is in progress. The attach
 * button asks for a picture source; the picked picture reaches the screen through its activity.
 */
public class ShiftrCommentEntryView extends LinearLayout {

    private final EditText commentEditText;
    private final View sendButton;
    private boolean hasContentToSend;
    private boolean commentSendButtonEnabled = true;

    public ShiftrCommentEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_shiftr_comment_entry, this, true);

        commentEditText = (EditText) findViewById(R.id.comment_entry_text);
        sendButton = findViewById(R.id.comment_entry_send);
        findViewById(R.id.comment_entry_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePhotoDialog.show(getContext());
            }
        });

        updateSendButton();
    }

    /**
     * @return the typed text, untrimmed; empty when nothing is typed.
     */
    public String getCommentToSend() {
        return commentEditText.getText().toString();
    }

    public void setHasContentToSend(boolean hasContentToSend) {
        this.hasContentToSend = hasContentToSend;
        updateSendButton();
    }

    /**
     * Turned off while a message is being sent and on again once it is done.
     */
    public void setCommentSendButtonEnabled(boolean enabled) {
        this.commentSendButtonEnabled = enabled;
        updateSendButton();
    }

    public void setCommentSendButtonListener(View.OnClickListener listener) {
        sendButton.setOnClickListener(listener);
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        commentEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Focuses the text box and brings up the keyboard.
     */
    public void requestInputFocus() {
        commentEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void clearComment() {
        commentEditText.setText("");
    }

    private void updateSendButton() {
        boolean enabled = hasContentToSend && commentSendButtonEnabled;
        sendButton.setEnabled(enabled);
        sendButton.setAlpha(enabled ? 1f : 0.4f);
    }
}

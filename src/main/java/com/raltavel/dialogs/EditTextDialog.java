/*
 * Shows a title, an optional message and an editable value with two buttons, then reports the
 * pressed button and the edited text to an EditTextDialogResponder. The constructors only store
 * the texts; onCreate binds them to the layout, and onClick calls the responder and dismisses the
 * dialog.
 */
package com.raltavel.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.thebanterapp.banter.R;

public class EditTextDialog extends Dialog implements android.view.View.OnClickListener {
    private EditTextDialogResponder responder;
    private String title;
    private String message;
    private String value;
    private String negativeLabel;
    private String positiveLabel;

    private Button negativeBtn;
    private Button positiveBtn;

    private TextView titleTextView;
    private TextView msgTextView;
    private EditText editText;

    /**
     * Variant without a message: message is set to null, which hides the message view in onCreate.
     */
    public EditTextDialog(Context context, String tl, String val, String nLabel, String pLabel, EditTextDialogResponder res) {
        super(context);
        responder = res;
        title = tl;
        message = null;
        value = val;
        negativeLabel = nLabel;
        positiveLabel = pLabel;

    }
    public EditTextDialog(Context context, String tl, String msg, String val, String nLabel, String pLabel, EditTextDialogResponder res) {
        super(context);
        responder = res;
        title = tl;
        message = msg;
        value = val;
        negativeLabel = nLabel;
        positiveLabel = pLabel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_text);

        negativeBtn = (Button) findViewById(R.id.dialog_edit_negativeBtn);
        positiveBtn = (Button) findViewById(R.id.dialog_edit_positiveBtn);
        titleTextView = (TextView) findViewById(R.id.dialog_edit_titleTextView);
        msgTextView = (TextView) findViewById(R.id.dialog_edit_msgTextView);
        editText = (EditText) findViewById(R.id.dialog_edit_editText);

        negativeBtn.setText(negativeLabel);
        positiveBtn.setText(positiveLabel);
        titleTextView.setText(title);
        editText.setText(value);

        negativeBtn.setOnClickListener(this);
        positiveBtn.setOnClickListener(this);

        // A null message collapses the view with GONE so it takes no space; any non-null text,
        // empty included, is shown.
        if(message == null){
            msgTextView.setVisibility(View.GONE);
        }
        else{
            msgTextView.setVisibility(View.VISIBLE);
            msgTextView.setText(message);

        }
    }

    public void onClick(View v) {
        boolean isPositiveBtn = false;
        // Any view id other than the two buttons leaves isPositiveBtn false, so it reports like
        // the negative button.
        switch(v.getId()){
            case R.id.dialog_edit_negativeBtn:
                isPositiveBtn = false;
                break;
            case R.id.dialog_edit_positiveBtn:
                isPositiveBtn = true;
                break;
        }
        // The responder gets the current text for either button, e.g. typing "abc" then pressing
        // negative still passes "abc" with false; with a null responder the dialog just dismisses.
        if(responder != null){
            responder.didClickBtn(this, v, isPositiveBtn, editText.getText().toString());
        }
        // Dismissal happens after the callback on every click, so the responder runs while the
        // dialog is still showing.
        dismiss();
    }

    /**
     * Implemented by callers to receive the button choice and the final text.
     */
    public interface EditTextDialogResponder{
        public void didClickBtn(EditTextDialog dialog, View view, boolean isPositiveBtn, String value);
    }
}

/*
 * Reuses the generic edit-text dialog layout with its message line hidden and both buttons handled
 * by one onClick.
 */
package com.raltavel.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltavel.around.BaseActivity;
import com.raltavel.around.MyApp;
import com.thebanterapp.banter.R;

/**
 * Asks for a text under the header MyApp.dialogHeader and hands it back in MyApp.commentText
 * (trimmed) with RESULT_OK. Cancel leaves MyApp.commentText as it was.
 */
public class CommentsDialog extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CommentsDialog";
    EditText editText;
    Button positiveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);

        ((TextView) findViewById(R.id.dialog_edit_titleTextView)).setText(MyApp.dialogHeader);
        findViewById(R.id.dialog_edit_msgTextView).setVisibility(View.GONE);
        editText = (EditText) findViewById(R.id.dialog_edit_editText);
        Button negativeBtn = (Button) findViewById(R.id.dialog_edit_negativeBtn);
        positiveBtn = (Button) findViewById(R.id.dialog_edit_positiveBtn);
        negativeBtn.setText(R.string.cancel);
        positiveBtn.setText(R.string.commentOk);
        // The activity itself listens, so onClick tells the buttons apart by identity.
        negativeBtn.setOnClickListener(this);
        positiveBtn.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Both buttons close the dialog; only the positive one stores the text and sets RESULT_OK,
        // so Cancel returns the default canceled result.
        if (v == positiveBtn) {
            // An all-space entry becomes "" and is still returned with RESULT_OK.
            MyApp.commentText = editText.getText().toString().trim();
            Log.d(TAG, "Text: " + MyApp.commentText);
            setResult(RESULT_OK);
        }
        finish();
    }
}

package com.raltavel.dialogs;

import com.raltavel.around.BaseActivity;

/**
 * Asks for a text under the header MyApp.dialogHeader and hands it back in MyApp.commentText.
 */
public class CommentsDialog extends BaseActivity {
}

package com.raltavel.dialogs;

import com.raltavel.around.BaseActivity;

/**
 * Asks the user for a birthdate.
 */
public class BirthdateDialog extends BaseActivity {
}

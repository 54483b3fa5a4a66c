/*
 * Shows the venue popup layout as a full activity, with nothing added beyond the base class.
 */
package com.raltavel.around;

import android.os.Bundle;

import com.thebanterapp.banter.R;

public class TicketActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_venue);
	}
}

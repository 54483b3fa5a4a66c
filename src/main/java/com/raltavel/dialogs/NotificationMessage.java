/*
 * Shows the text from the launching intent's "message" extra in the notification layout, then
 * closes itself five seconds after it is created; with no extras it finishes at once.
 */
package com.raltavel.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.around.BaseActivity;
import com.thebanterapp.banter.R;

public class NotificationMessage extends BaseActivity{
	
	ImageView imageIcon;
	TextView textNotification;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		
		imageIcon = (ImageView) findViewById(R.id.imageIcon);
		textNotification = (TextView) findViewById(R.id.textNotification);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
			textNotification.setText(extras.getString("message"));
		else
			finish();
		
		// The delay is in milliseconds, so 5000 closes the screen five seconds after onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 5000);
	}
}

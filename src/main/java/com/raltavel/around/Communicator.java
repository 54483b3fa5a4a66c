/*
 * Keeps one shared status string and one message string, and calls registered listeners whenever
 * the status changes. getInstance creates the single instance on first use, and callers register
 * through setListener. setStatus stores the new value, logs it, then calls
 * communicatorStatusChanged on each listener synchronously, in registration order, before
 * returning. Setting the message never notifies anyone.
 */
package com.raltavel.around;

import android.util.Log;

import java.util.ArrayList;

public class Communicator {
	
	public interface CommunicatorListener
	{
		void communicatorStatusChanged();
	}

	private ArrayList<CommunicatorListener> mListener;
	
	private Communicator() {
		// This is a singleton
	}
	
	private static Communicator mInstance;
	public static Communicator getInstance() {
		if( mInstance == null )
			mInstance = new Communicator();
		return mInstance;
	}
	
	public void setListener(CommunicatorListener listener)
	{
		// The list is created on first registration; contains prevents the same listener from
		// being added twice.
		if (mListener == null) mListener = new ArrayList<CommunicatorListener>();
		if (!mListener.contains(listener))
			mListener.add(listener);
	}
	
	public void removeListener(CommunicatorListener listener)
	{
		if (mListener == null) return;
		mListener.remove(listener);
	}
	
	
	/*
	 * MESSAGES
	 */
	private static String message = "";
	public void setMessage(String newMessage)
	{
		message = newMessage;
	}
	public String getMessage()
	{
		return message;
	}	
	
	/*
	 * STATUS
	 */
	private static String status;
	public void setStatus(String newStatus)
	{
		status = newStatus;
		Log.d("communicator", "communicator received " + newStatus);
		notifyStateChange();
	}
	public String getStatus()
	{
		return status;
	}
	
	
	// NOTIFY LISTENERS OF CHANGE
	private void notifyStateChange()
	{
		if (mListener == null) return;
		for (CommunicatorListener l : mListener) {
			l.communicatorStatusChanged();
		}
	}
	
}

package com.raltavel.around;

/**
 * The people attending an event (extras event_id, event_name).
 */
public class ListOfAttendees extends BaseActivity {
}

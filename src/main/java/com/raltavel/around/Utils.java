/*
 * Static helpers for the app's time and date strings, event timing, simple input checks, random
 * draws, photo orientation and label translation. Clock values are passed around as four-digit
 * "HHmm" strings or ints (hours*100+minutes), and timestamps as "yyyy-MM-dd HH:mm:ss" text that
 * the GMT helpers treat as GMT. Those helpers shift by the default zone's offset in whole hours
 * from difGmtLocal or an inline copy of it, and timeApart and daysApart feed the display strings
 * built by getClockMessage and getLocalTimeFromGMT. Event status, authorization, occupancy text
 * and translation read settings through MyApp, and the class holds no fields of its own.
 */
package com.raltavel.around;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.raltavel.models.Event;
import com.raltavel.models.Parameters;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Every method is static except validar_hora_total and expired, which need a Utils instance even
 * though they read no instance state.
 */
public class Utils {

	
	/**
	 * Builds the current local wall-clock time as "HHmm" from HOUR_OF_DAY (0-23), so 9:05 gives
	 * "0905" and 21:40 gives "2140".
	 */
	public static String hora_actual() {

		Calendar today;
		String retorno = new String();
		String actual_mins, actual_hours;
		int minutes, hours;

		today = Calendar.getInstance();
		hours = today.get(Calendar.HOUR_OF_DAY);
		minutes = today.get(Calendar.MINUTE);

		// Hours and minutes are padded separately so the result is always four digits, which the
		// HHmm arithmetic below relies on.
		if( hours < 10 ) actual_hours = "0" + Integer.toString(hours);
		else actual_hours = Integer.toString(hours);

		if( minutes < 10 ) actual_mins = "0" + Integer.toString(minutes);
		else actual_mins = Integer.toString(minutes);
		
		retorno = actual_hours + actual_mins;
		return retorno;
	}	
	
	/**
	 * Same as hora_actual but with a colon between hours and minutes, so 9:05 gives "09:05".
	 */
	public static String hora_actual_colon() {

		Calendar today;
		String retorno = new String();
		String actual_mins, actual_hours;
		int minutes, hours;

		today = Calendar.getInstance();
		hours = today.get(Calendar.HOUR_OF_DAY);
		minutes = today.get(Calendar.MINUTE);

		if( hours < 10 ) actual_hours = "0" + Integer.toString(hours);
		else actual_hours = Integer.toString(hours);

		// The colon travels with the minutes part, so the padded form is ":0" plus the digit.
		if( minutes < 10 ) actual_mins = ":0" + Integer.toString(minutes);
		else actual_mins = ":" + Integer.toString(minutes);
		
		retorno = actual_hours + actual_mins;
		return retorno;
	}		
	
	/**
	 * Builds today's local date as "yyyyMMdd"; for example month index 2 and day 7 give "...0307".
	 */
	public static String fecha_actual() {

		Calendar today;
		String fecha_s;
		int mes, dia, anio;

		today = Calendar.getInstance();
		dia = today.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so one is added before padding.
		mes = today.get(Calendar.MONTH) + 1;
		anio = today.get(Calendar.YEAR);

		
		fecha_s = Integer.toString(anio);
		if( mes < 10 ) {
			fecha_s += "0" + Integer.toString(mes);
		}
		else {
			fecha_s += Integer.toString(mes);
		}
		if( dia < 10 ) {
			fecha_s += "0" + Integer.toString(dia);}
		else {
			fecha_s += Integer.toString(dia);
		}
		return fecha_s;
	}	
	
	
	/**
	 * Formats c as "yyyy-MM-ddTHH:mm:00" using c's own zone; seconds are always written as zero
	 * and the year is not padded.
	 */
	public static String cal2string(Calendar c) {
		
		String retorno = Integer.toString(c.get(Calendar.YEAR));
		retorno += "-" + (c.get(Calendar.MONTH)+1 > 9 ? Integer.toString(c.get(Calendar.MONTH)+1) : "0" + Integer.toString(c.get(Calendar.MONTH)+1));
		retorno += "-" + (c.get(Calendar.DAY_OF_MONTH)> 9 ? Integer.toString(c.get(Calendar.DAY_OF_MONTH)) : "0" + Integer.toString(c.get(Calendar.DAY_OF_MONTH)) );
		retorno += "T" + (c.get(Calendar.HOUR_OF_DAY)> 9 ? Integer.toString(c.get(Calendar.HOUR_OF_DAY)) : "0" + Integer.toString(c.get(Calendar.HOUR_OF_DAY)) );
		retorno += ":" + (c.get(Calendar.MINUTE)> 9 ? Integer.toString(c.get(Calendar.MINUTE)) : "0" + Integer.toString(c.get(Calendar.MINUTE)) );
		retorno += ":00";
		return retorno;
	}

	/**
	 * Date-only variant that gives "yyyy-MM-dd" from c's fields.
	 */
	public static String cal2stringDate(Calendar c) {
		
		String retorno = Integer.toString(c.get(Calendar.YEAR));
		retorno += "-" + (c.get(Calendar.MONTH)+1 > 9 ? Integer.toString(c.get(Calendar.MONTH)+1) : "0" + Integer.toString(c.get(Calendar.MONTH)+1));
		retorno += "-" + (c.get(Calendar.DAY_OF_MONTH)> 9 ? Integer.toString(c.get(Calendar.DAY_OF_MONTH)) : "0" + Integer.toString(c.get(Calendar.DAY_OF_MONTH)) );
		return retorno;
	}
	
	/**
	 * Same as cal2string but with a space instead of "T", matching the "yyyy-MM-dd HH:mm:ss"
	 * pattern the parsers below use.
	 */
	public static String cal2string2(Calendar c) {
		
		String retorno = Integer.toString(c.get(Calendar.YEAR));
		retorno += "-" + (c.get(Calendar.MONTH)+1 > 9 ? Integer.toString(c.get(Calendar.MONTH)+1) : "0" + Integer.toString(c.get(Calendar.MONTH)+1));
		retorno += "-" + (c.get(Calendar.DAY_OF_MONTH)> 9 ? Integer.toString(c.get(Calendar.DAY_OF_MONTH)) : "0" + Integer.toString(c.get(Calendar.DAY_OF_MONTH)) );
		retorno += " " + (c.get(Calendar.HOUR_OF_DAY)> 9 ? Integer.toString(c.get(Calendar.HOUR_OF_DAY)) : "0" + Integer.toString(c.get(Calendar.HOUR_OF_DAY)) );
		retorno += ":" + (c.get(Calendar.MINUTE)> 9 ? Integer.toString(c.get(Calendar.MINUTE)) : "0" + Integer.toString(c.get(Calendar.MINUTE)) );
		retorno += ":00";
		return retorno;
	}

	/**
	 * Reads a "yyyy-MM-dd HH:mm:ss" style string by fixed character positions, so any separator
	 * characters are accepted and only the digit slots matter.
	 */
	public static Calendar string2cal(String s) {
		
		// Each field starts at 1, so a failed parse keeps 1 for that field and every later one
		// while earlier fields keep their parsed values; month 1 becomes index 0 after the -1
		// below.
		int year = 1, month = 1, day = 1, hour=1, min=1, sec=1;
		
		// A short string, a non-digit slot or a null input throws inside the try and is caught by
		// the generic handler, which only logs.
		try {
			year = Integer.parseInt(s.substring(0, 4));
			month = Integer.parseInt(s.substring(5, 7));
			day = Integer.parseInt(s.substring(8, 10));
			hour = Integer.parseInt(s.substring(11, 13));
			min = Integer.parseInt(s.substring(14, 16));
			sec = Integer.parseInt(s.substring(17, 19));
		} catch (Exception e) {
			Log.d("DZMGetLifts", "Exception caught converting date " + s);
		}

		// Calendar months are zero-based
		Calendar retorno = new GregorianCalendar(year, month - 1, day, hour, min, sec);
		return retorno;
	}
	
	
	/**
	 * Produces the same "yyyyMMdd" text as fecha_actual.
	 */
	public static String Date2String() {

		Calendar today;
		String fecha = new String();
		String fecha_s;
		int mes, dia, anio;

		today = Calendar.getInstance();
		dia = today.get(Calendar.DAY_OF_MONTH);
		mes = today.get(Calendar.MONTH) + 1;
		anio = today.get(Calendar.YEAR);

		
		fecha_s = Integer.toString(anio);
		if( mes < 10 ) {
			fecha_s += "0" + Integer.toString(mes);
		}
		else {
			fecha_s += Integer.toString(mes);
		}
		if( dia < 10 ) {
			fecha_s += "0" + Integer.toString(dia);}
		else {
			fecha_s += Integer.toString(dia);
		}
		fecha = fecha_s;
		return fecha;
	}	
	
	/**
	 * Adds two "HHmm" strings with one minute carry: "0945" + "0130" gives 9+1 hours and 75
	 * minutes, carried to "1115". Hours are not wrapped, so "2000" + "0500" gives "2500".
	 */
	public static String sumar_horas(String f1, String f2) {
		
		int v1, v2, hh1, mm1, hh2, mm2, mm, hh;
		// Stays "0000" when either input fails isNumeric.
		String retorno = "0000";
		// isNumeric also accepts '+', '-', '.' and ';', so parseInt below can still throw
		// NumberFormatException.
		if( Utils.isNumeric(f1) && Utils.isNumeric(f2) ) {
			v1=Integer.parseInt(f1);
			v2=Integer.parseInt(f2);
			// Integer division splits HHmm: 945 gives hh1 = 9 and mm1 = 45.
			hh1=v1/100;
			mm1=v1-hh1*100;
			hh2=v2/100;
			mm2=v2-hh2*100;
			mm=mm1+mm2;
			hh=hh1+hh2;
			// Only one carry is applied, so each input's minutes are expected to be under 60.
			if( mm >= 60 ) {
				hh++;
				mm=mm-60;
			}

			if( hh<10) retorno = "0" + Integer.toString(hh);
			else retorno = Integer.toString(hh);

			if( mm<10) retorno += "0" + mm;
			else retorno += mm;
		}
		return retorno;
	}
	
	/**
	 * Takes two numbers whose decimal digits are "yyyyMMddHHmm" (as from noDashesDateTime) and
	 * returns the clock difference as a signed HHmm int. The full values decide the order, and
	 * only the hour and minute digits are subtracted.
	 */
	public static int restar_horas(long l1, long l2) {
		
		int h1, h2, m1, m2, rs, rm, retorno;
		String saux1 = Long.toString(l1), saux2 = Long.toString(l2);
		
		// Characters 8-12 are the HHmm part, so each value needs at least 12 digits or substring
		// throws.
		saux1 = saux1.substring(8, 12);
		saux2 = saux2.substring(8, 12);
		h1 = Integer.parseInt(saux1.substring(0, 2));
		m1 = Integer.parseInt(saux1.substring(2, 4));
		h2 = Integer.parseInt(saux2.substring(0, 2));
		m2 = Integer.parseInt(saux2.substring(2, 4));

		// The earlier time is subtracted from the later one with a minute borrow. For clocks 10:50
		// and 12:10 with l1 < l2: m1 = 50 > m2 = 10, so rs = 20, h1 becomes 11, rm = -1, and the
		// result is 120, negated to -120.
		if( l1 <= l2 ) {
			if( m1 <= m2 ) {
				rs = m2 - m1;						
			} else {
				rs = 60 - m1 + m2;
				h1++;
			}
			rm = h1 - h2;
		} else {
			if( m2 <= m1 ) {
				rs = m1 - m2;						
			} else {
				rs = 60 - m2 + m1;
				h2++;
			}
			rm = h1 - h2;
		}
		retorno = Math.abs(rm) * 100 + rs;
		// The sign marks l1 as earlier; a zero result stays zero.
		if( (l1 < l2) && (retorno > 0) ) retorno *= -1;
		
		return retorno;	
	}
	
	/**
	 * Subtracts "HHmm" f2 from f1 with one minute borrow: "1210" - "1050" gives hh 2 and mm -40,
	 * borrowed to 1 and 20, so "0120".
	 */
	public static String restar_horas(String f1, String f2) {
		
		int v1, v2, hh1, mm1, hh2, mm2, mm, hh;
		String retorno;
		v1 = Integer.parseInt(f1);
		v2 = Integer.parseInt(f2);
		hh1 = v1/100;
		mm1 = v1-hh1*100;
		hh2 = v2/100;
		mm2 = v2-hh2*100;
		hh = hh1-hh2;
		mm = mm1-mm2;
		if( mm < 0 ) {
			mm = mm + 60;
			hh = hh-1;
		}

		if( hh<10) retorno = "0" + Integer.toString(hh);
		else retorno = Integer.toString(hh);
		
		if( mm<10) retorno += "0" + mm;
		else retorno += mm;
		
		return retorno;
	}
	
	/**
	 * Divides an "HHmm" duration by divisor, turning the hour remainder into minutes. For "0330" /
	 * 2: hh = 1, t = 1.5 - 1 = 0.5, mm = (int)(0.5*60 + 30/2) = 45, giving "0145".
	 */
	public static String divide_horas(String hora, int divisor) {
		
		int hh, mm, v1, hh1, mm1;
		String retorno;

		v1 = Integer.parseInt(hora);
		hh1 = v1/100;
		mm1 = v1-hh1*100;
		// Integer division, so a divisor of zero throws ArithmeticException here.
		hh = hh1/divisor;
		float t = (float) hh1 / divisor;
		t -= hh;
		// The cast drops fractions, so minutes are truncated rather than rounded.
		mm = (int) (t*60 + (float) mm1 / divisor);

		if( hh<10) retorno = "0" + Integer.toString(hh);
		else retorno = Integer.toString(hh);
		
		if( mm<10) retorno += "0" + mm;
		else retorno += mm;
		
		return retorno;
	}
	
	/**
	 * Accepts any four-character string whose last two characters parse to at most 60; hours are
	 * not bounded, and non-digits throw NumberFormatException.
	 */
	public boolean validar_hora_total (String f) {
		boolean retorno = true;

		if(f.length() != 4) retorno = false;
		else {
			if(Integer.parseInt(f.substring(2, 4)) > 60) retorno = false;
		}
		return retorno;
	}

	/**
	 * Plain integer subtraction of two digit strings, padded to four characters, with no base-60
	 * borrow, unlike restar_horas: "0130" - "0045" gives 85, so "0085".
	 */
	public static String restar_minutos_decimales(String smayor, String smenor) {

		String retorno, saux1, saux2;
		int iauxMayor, iauxMenor;
		
		saux1 = new String();
		saux2 = new String();
		saux1 = smayor;
		saux2 = smenor;		
		
		iauxMayor = Integer.parseInt(saux1);
		iauxMenor = Integer.parseInt(saux2);
		retorno = Integer.toString(iauxMayor - iauxMenor);

		// Case 3 falls through into default, which only breaks; results of four or more characters
		// are returned unchanged.
		switch (retorno.length()) {
			case 1:
				retorno = "000" + retorno;
				break;
			case 2:
				retorno = "00" + retorno;
				break;
			case 3:
				retorno = "0" + retorno;
			default:
				break;
		}
		
		return retorno;		
	}

	/**
	 * Expects exactly eight characters "yyyyMMdd"; the year must be at least 1950, and month and
	 * day are only checked against upper limits of 12 and 31, with no per-month day check.
	 */
	public static boolean validar_fecha (String f) {
		boolean retorno = true;

		if(f.length() != 8) retorno = false;
		else {
			if(Integer.parseInt(f.substring(0, 4)) < 1950) retorno = false;
			if(Integer.parseInt(f.substring(4, 6)) > 12) retorno = false;
			if(Integer.parseInt(f.substring(6, 8)) > 31) retorno = false;
		}
		return retorno;
	}
	

	/**
	 * Null or any length other than four gives false; hours up to 24 and minutes up to 60 are
	 * accepted, and non-digits throw NumberFormatException.
	 */
	public static boolean validar_hora (String f) {
		boolean retorno = true;

		if (f != null) {
			if(f.length() != 4) retorno = false;
			else {
				if(Integer.parseInt(f.substring(2, 4)) > 60) retorno = false;
				if(Integer.parseInt(f.substring(0, 2)) > 24) retorno = false;
			}
		} else
			retorno = false;
		return retorno;
	}
	
	/**
	 * Returns true only for a non-empty string made of digits and the characters '+', '-', '.' and
	 * ';'. A null argument throws NullPointerException, because the catch handles only
	 * NumberFormatException.
	 */
	public static boolean isNumeric(String cadena) {
		 
	    boolean retorno = false;
	 
	    try {
	 
	    	retorno = true;
	    	
	    	if ( cadena.length() > 0  ) {

	    		for (int i=0; i<cadena.length(); i++) {
	    	        char c= cadena.charAt(i);

	    	        // Once one character fails, retorno stays false for the rest of the loop
	    	        // because of the retorno && guard.
	    	        if(retorno && (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == '+' || c == '-' || c == '.' || c == ';' ) ) { 
	    	        	retorno = true;
	    	        }
	    	        else retorno = false;
	    	 
	    	    }
	    	}
	    	else retorno = false;
	    	
	    } catch (NumberFormatException excepcion) {
	    }
	 
	    return retorno;
	}
	
	/**
	 * True for integers from 0 to 100; strings isNumeric accepts but parseInt rejects, such as
	 * "1.5", are caught and give false.
	 */
	public static boolean is_percentage(String s) {
		
		boolean retorno = false;
		
		try {
			if( isNumeric(s) ) 
				if( Integer.parseInt(s) >= 0 && Integer.parseInt(s) <= 100  )
					retorno = true;
		} catch (NumberFormatException excepcion) {
		}
		
		return retorno;
		
	}
	
	/**
	 * Removes the dashes from a "yyyy-MM-dd..." prefix by position, giving "yyyyMMdd".
	 */
	public static String noDashesDate(String s) {
		return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10);
	}

	/**
	 * Takes hour and minute from a full "yyyy-MM-dd HH:mm:ss" string at positions 11-16, giving
	 * "HHmm".
	 */
	public static String noColonsTime(String s) {

		String retorno = s.substring(11, 13) + s.substring(14, 16);
		return retorno;
	}

	public static String noDashesDateTime(String s) {
		//	yyyy-MM-dd HH:mm:ss
		return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10) + s.substring(11, 13) + s.substring(14, 16); 
	}

	/**
	 * Compares the first eight characters, meaning the "yyyyMMdd" prefix of compact dates; either
	 * string shorter than eight throws.
	 */
	public static boolean sameDay(String s, String t) {
		boolean retorno;
		
		retorno = s.substring(0, 8).equals(t.substring(0, 8));
		
		return retorno;
	}
	
	// -----------------------------------------------------------------------------------
	//
	// Parte Entera
	//
	// -----------------------------------------------------------------------------------
	public static String parteEntera(String s) {
		// Collects characters up to the first '.', so "12.75" gives "12", text with no dot comes
		// back whole, and an empty string gives "".
		String retorno = "";
		boolean end = false;
		int i=0;
		
		if( s.length() > 0 ) {
			while( !end && i < s.length()) {
				if( s.charAt(i) == '.' ) end = true;
				else retorno = retorno + s.charAt(i);
				i++;
			}
		}
		return retorno;
	}
	
	// -----------------------------------------------------------------------------------
	//
	// Parte Decimal
	//
	// -----------------------------------------------------------------------------------
	public static String parteDecimal(String s) {
		String retorno = "";
		boolean end = false;
		// i walks backward from the last character while j bounds the loop by the string length.
		int i=s.length()-1, j=0 ;

		
		// Strings of length 0 or 1 skip the loop and give "".
		if( i > 0 ) {
			while( !end && j < s.length()) {
				if( s.charAt(i) == '.' ) end = true;
				else retorno = s.charAt(i) + retorno;
				j++;
				i--;
			}
		}

		// Returns only the first digit after the last '.', so "12.75" collects "75" and yields
		// "7"; no dot or nothing after it gives "".
		if( end && retorno.length() > 0 ) return retorno.substring(0, 1);
		else return "";
	}

	// -----------------------------------------------------------------------------------
	//
	// Check if e-mail is in correct format
	//
	// -----------------------------------------------------------------------------------
	public static boolean emailFormat(String s) {
		// Only checks that '@' and '.' appear somewhere and that the length is at least six; their
		// order is not checked.
		return s.contains("@") && s.contains(".") && s.length() >= 6;
	}

	// -----------------------------------------------------------------------------------
	//
	// Validar password
	//
	// -----------------------------------------------------------------------------------
	public static boolean validPassword(String s) {
		// Accepts any password of six or more characters.
		return s.length() > 5;
	}
	
	
	// -----------------------------------------------------------------------------------
	//
	// Verify if Event is expired
	//
	// -----------------------------------------------------------------------------------
	public boolean expired(Event e) {
		
		// Parses the event's end text as "H:MM" or "HH:MM" with an optional am/pm marker, converts
		// it to 24-hour HHmm and compares it with the current local time. Parse errors are printed
		// and give false.
		boolean retorno = false;
		String endTime = e.end;
		
		try {
			int hours, minutes;
	
	        // Lectura de hora y minutos
			if( endTime.substring(1, 2).equals(":") ) {
				hours = Integer.parseInt(endTime.substring(0, 1));
				minutes = Integer.parseInt(endTime.substring(2, 4));
			}
			else {
				hours = Integer.parseInt(endTime.substring(0, 2));
				minutes = Integer.parseInt(endTime.substring(3, 5));
			}
			
			// 12 pm stays 12, other pm hours add 12, and 12 am becomes 0, so "7:30 pm" becomes
			// 1930.
			if( (endTime.contains("PM") || endTime.contains("pm")) && hours != 12 ) hours+=12;
			if( hours == 12 && (endTime.contains("AM") || endTime.contains("am")) ) hours = 0;
			
			Calendar today;
			today = Calendar.getInstance(TimeZone.getDefault());
			int h = today.get(Calendar.HOUR_OF_DAY);
			int min = today.get(Calendar.MINUTE);
			int timeA = hours*100 + minutes;
			int timeB = h * 100 + min;
			
			// Times are compared only when both lie on the same side of 0900. With end 1930 and
			// now 2015, the event is expired; with end 0100 and now 2300 they are split and the
			// result is false.
			if( (timeA < 900 && timeB < 900) || ( (timeB >= 900 & timeA >= 900) ) ) {
				if( timeA < timeB ) retorno = true;
				else retorno = false;
				
			} else return false;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retorno;
	}
	
	// -----------------------------------------------------------------------------------
	//
	// calculate Event status 
	//
	// -----------------------------------------------------------------------------------
	public static int calculateStatus(boolean is_ongoing, boolean is_upcoming) {
		
		// Returns 0 for neither flag, 1 for upcoming and 2 for ongoing; ongoing wins when both are
		// set because it is checked last.
		int retorno = 0;
		
		if ( is_upcoming ) retorno = 1;
		if ( is_ongoing ) retorno = 2;
		return retorno;
	}
	
	/**
	 * Gives the same codes from the event's start and end text compared with the current local
	 * time: 1 before the start, 2 from start through end, 0 after the end. Any parse exception is
	 * printed and leaves 0.
	 */
	public static int calculateStatus(Event e) {
		
		int retorno = 0;
		String endTime = e.end;
		String startTime = e.start;
		
		// The "day_limit" setting, read as HHmm, marks where the event day begins; a non-numeric
		// value leaves 0, which disables the next-day shift.
		String day_limit_s = MyApp.getParameterByField("day_limit");
		int day_limit = 0;
		if ( isNumeric(day_limit_s) ) day_limit= Integer.parseInt(day_limit_s);
		
		// Logs the event's type and times when the end text contains uppercase "AM"; this does not
		// affect the result.
		if( endTime.contains("AM")) {
			Log.d("Stop", "Type: " + e.type + " Start:" + startTime + " End:" + endTime);
			Log.d("Stop", "stop here");
		}

		try {
			int hours, minutes;
			
			// Lectura de hora y minutos
			if( startTime.substring(1, 2).equals(":") ) {
				hours = Integer.parseInt(startTime.substring(0, 1));
				minutes = Integer.parseInt(startTime.substring(2, 4));
				
			}
			else {
				hours = Integer.parseInt(startTime.substring(0, 2));
				minutes = Integer.parseInt(startTime.substring(3, 5));
			}

			if( (startTime.contains("PM") || startTime.contains("pm")) && hours != 12 ) hours+=12;
			
			// 12 am becomes hour 24, so a midnight start counts as the end of the current day,
			// 2400 plus minutes.
			if ( hours == 12 && (startTime.contains("AM") || startTime.contains("am")) ) {
				hours = 24;
			}
			
			// Times before day_limit belong to the following day
			int timeIni = hours*100 + minutes;
			// Times before day_limit count as the next day. With day_limit 600, a 2:00 am end
			// becomes 2600, so an event from 10:00 pm to 2:00 am spans 2200-2600.
			if( timeIni < day_limit ) timeIni += 2400;
			
	
	        // Lectura de hora y minutos
			if( endTime.substring(1, 2).equals(":") ) {
				hours = Integer.parseInt(endTime.substring(0, 1));
				minutes = Integer.parseInt(endTime.substring(2, 4));
			}
			else {
				hours = Integer.parseInt(endTime.substring(0, 2));
				minutes = Integer.parseInt(endTime.substring(3, 5));
			}
			
			if( (endTime.contains("PM") || endTime.contains("pm")) && hours != 12 ) hours+=12;
			
			if ( hours == 12 && (endTime.contains("AM") || endTime.contains("am")) ) {
				hours = 24;
			}
			int timeEnd = hours*100 + minutes;

			if( timeEnd < day_limit ) timeEnd += 2400;
			
			Calendar today = Calendar.getInstance(TimeZone.getDefault());
			int h = today.get(Calendar.HOUR_OF_DAY);
			// Hour 0 is treated as 24 to match the 12 am handling above, so 00:30 becomes 2430.
			if( h == 0 ) h = 24;
			int min = today.get(Calendar.MINUTE);
			int timeCur = h * 100 + min;
			// With day_limit 600, a current time of 1:15 becomes 2515, which falls inside
			// 2200-2600 and gives status 2.
			if( timeCur < day_limit) timeCur += 2400;

			// The three tests run in order and later ones overwrite earlier ones; if timeIni is
			// above timeEnd, a time between them passes the first and last tests and ends as 0.
			if( timeCur < timeIni ) retorno = 1;
			if( timeCur >= timeIni && timeCur <= timeEnd ) retorno = 2;
			if( timeCur > timeEnd ) retorno = 0;
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retorno;
	}
	
	
	// -----------------------------------------------------------------------------------
	//
	// Check whether the email is in the authorized users list
	//
	// -----------------------------------------------------------------------------------
	public static boolean authorized(String email, String operation) {
		
		// True when any value stored under the "users" parameter name equals email, ignoring case;
		// the loop checks every row and does not stop early.
		boolean retorno = false;
		
		ArrayList<Parameters> users = new ArrayList<Parameters>();
		
		users = MyApp.getParameterbyName("users");
		
		for (Parameters row: users) {
			if( row.value.toUpperCase(Locale.ENGLISH).equals(email.toUpperCase(Locale.ENGLISH)) ) retorno = true;
		}

		return retorno;
		
	}
	
	// -----------------------------------------------------------------------------------
	//
	// Occupancy Level
	//
	// -----------------------------------------------------------------------------------
	public static String getOccupancyLevelText(String s) {
		
		String retorno;
		
		// Reads the text configured under "occupancy_level" followed by s, for example
		// "occupancy_level3".
		retorno = MyApp.getParameterByField("occupancy_level" + s);
		// An empty configured value falls back to the built-in wording.
		if( retorno.equals("") ) retorno = "Not too bad";
		
		return retorno;
	}
	
	
	/**
	 * Returns a value from aStart to aEnd, both included. With 3 and 5 the range is 3, and a
	 * nextDouble of 0.7 gives fraction 2 and the result 5.
	 */
	public static int getRandomInteger(int aStart, int aEnd, Random aRandom){
		if ( aStart > aEnd ) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		//get the range, casting to long to avoid overflow problems
		long range = (long)aEnd - (long)aStart + 1;
		// compute a fraction of the range, 0 <= frac < range
		long fraction = (long)(range * aRandom.nextDouble());
		int randomNumber =  (int)(fraction + aStart);    
		return randomNumber;
	}

	public static boolean lotteryWon(int x) {
		
		// X = 50 = 5
		// X = 60 = 4
		// X = 70 = 3
		// X = 80 = 2
		// X = 90 = 1
		
		int min = 1, max, cota;
		// Two independent draws in 1..cota must match, so the chance is 1/cota, for example 1/4
		// when x is 60. Any x above 90 makes cota 0, and nextInt(0) throws
		// IllegalArgumentException.
		cota = (100-x)/10;
		max = cota ;
		Random rand = new Random();

		// nextInt excludes the top value so we have to add 1 to include the top value
		int randomNum = rand.nextInt((max - min) + 1) + min;
		int myBet = rand.nextInt((max - min) + 1) + min;

		return randomNum == myBet;
	}
	
	/**
	 * Parses s as "yyyy-MM-dd HH:mm:ss", adds the default zone's whole-hour offset and formats it
	 * back in the same pattern. Parsing and formatting use the same zone, so only the added hours
	 * change the text.
	 */
	public static String getFormattedLocalTimeFromGMT(String s) {

		String retorno;
		SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int hours_apart;
		
		try {
			
			Date gmtTime = gmtFormat.parse(s);
			
			TimeZone timezone = TimeZone.getDefault();
			// Integer division keeps whole hours only, so a +5:30 zone gives 5; one more hour is
			// added when daylight time is in effect now.
			hours_apart = timezone.getOffset(15) / 3600000;
			Boolean inDaylightTime = timezone.inDaylightTime(new Date());
			if(inDaylightTime) hours_apart += 1;          

			Calendar c = new GregorianCalendar();
			c.setTime(gmtTime);
			c.add(Calendar.HOUR_OF_DAY, hours_apart);
			
			retorno = gmtFormat.format(c.getTime());
			
		} catch (ParseException e) {
			// An unparseable input is returned as it was.
			retorno = s;
			e.printStackTrace();
		}
		
		return retorno;
	}
	
	/**
	 * Builds text such as "Updated today at 3:05 pm" from the hour and minute of a GMT timestamp,
	 * shifted by the local whole-hour offset. The day word comes from daysApart, and any exception
	 * leaves the default text.
	 */
	public static String getLocalTimeFromGMT(String s) {

		String retorno = "Last update unknown";
		
		try {
			int hora, minuto, hours_apart;
			
	        hora=Integer.parseInt(s.substring(11,13));
	        minuto=Integer.parseInt(s.substring(14,16));
	        
	        TimeZone timezone = TimeZone.getDefault();
	        hours_apart = timezone.getOffset(15) / 3600000;
    		Boolean inDaylightTime = timezone.inDaylightTime(new Date());
    		if(inDaylightTime) hours_apart += 1;          
	        
    		// The shifted hour is wrapped into 0..23, so 22 + 3 becomes 1 and 1 - 5 becomes 20.
    		hora = hora + hours_apart;
    		if ( hora < 0 ) hora += 24;
    		if ( hora > 23) hora -= 24;
    		
	        String aux_min;
	        if(minuto < 10) aux_min = "0"+Integer.toString(minuto);
	        else aux_min = Integer.toString(minuto);
	        String am_pm = " am";
	        // Hours after noon lose 12 and hour 12 alone is marked pm, so 15 gives "3 pm" and 12
	        // gives "12 pm".
	        if( hora > 12 ) {
	        	hora = hora - 12;
	        	am_pm = " pm";
	        } else if ( hora == 12 ) {
	        	am_pm = " pm";
	        }
	        
			long dif = minutesApart(s);
			int h = (int) dif / 60;
			
        	retorno = "Updated " + daysApart(s) + " at "+Integer.toString(hora)+":"+ aux_min + am_pm;
        
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retorno;
	}
	
	/**
	 * The whole-hour GMT offset shared by daysApart and timeApart, counted the same way as in
	 * getFormattedLocalTimeFromGMT.
	 */
	public static int difGmtLocal() {
		int hours_apart;
		
        TimeZone timezone = TimeZone.getDefault();
        hours_apart = timezone.getOffset(15) / 3600000;
        Boolean inDaylightTime = timezone.inDaylightTime(new Date());
        if(inDaylightTime) hours_apart += 1;          
    		
		return hours_apart;
	}
	
	/**
	 * Drops only plain space characters, one at a time; tabs and other whitespace stay.
	 */
	public static String removeBlanks(String s) {
		
		String retorno = "";
		int i;
		
		for(i=0; i<s.length(); i++) {
			if( !s.substring(i, i+1).equals(" ") ) retorno = retorno + s.substring(i, i+1);
		}
		return retorno;
	}
	
	/**
	 * Returns whole minutes from oldTime to now, with oldTime read as GMT. Both texts are parsed
	 * with the same default-zone formatter, so the zone cancels in the difference. Parse errors
	 * give 0 and a future oldTime gives a negative value.
	 */
	public static long minutesApart(String oldTime) {

		long retorno = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {

			Date oldMoment = format.parse(oldTime);
			
			// The current moment is rendered as GMT wall-clock text so that it can be parsed under
			// the same rules as oldTime.
			Calendar calCurrMoment = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			String aux = Integer.toString(calCurrMoment.get(Calendar.YEAR)) + "-";
			aux += (calCurrMoment.get(Calendar.MONTH) + 1) < 10 ? "0" : "";
			aux += Integer.toString(calCurrMoment.get(Calendar.MONTH) + 1) + "-";
			aux += calCurrMoment.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
			aux += Integer.toString(calCurrMoment.get(Calendar.DAY_OF_MONTH)) + " ";
			aux += calCurrMoment.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : ""; 
            aux += Integer.toString(calCurrMoment.get(Calendar.HOUR_OF_DAY)) + ":";
            aux += calCurrMoment.get(Calendar.MINUTE) < 10 ? "0" : "";
            aux += Integer.toString(calCurrMoment.get(Calendar.MINUTE)) + ":";
            aux += calCurrMoment.get(Calendar.SECOND) < 10 ? "0" : "";
            aux += Integer.toString(calCurrMoment.get(Calendar.SECOND));

			Date currMoment = format.parse(aux);
			
			// Long division truncates toward zero, so 119 seconds counts as 1 minute.
			retorno = (currMoment.getTime() - oldMoment.getTime()) / 60000 ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retorno;
	}
	
	/**
	 * Returns "today", "yesterday", a short date when oldTime is in the current month, or ""
	 * otherwise, comparing both moments after shifting them by the local whole-hour offset.
	 */
	public static String daysApart(String oldTime) {

		String retorno = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {

			Date oldMoment = format.parse(oldTime);
			Date oldMoment1 = new Date(oldMoment.getTime() + 3600000 * difGmtLocal() );
			
			Calendar calCurrMoment = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			String aux = Integer.toString(calCurrMoment.get(Calendar.YEAR)) + "-";
			aux += (calCurrMoment.get(Calendar.MONTH) + 1) < 10 ? "0" : "";
			aux += Integer.toString(calCurrMoment.get(Calendar.MONTH) + 1) + "-";
			aux += calCurrMoment.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
			aux += Integer.toString(calCurrMoment.get(Calendar.DAY_OF_MONTH)) + " ";
			aux += calCurrMoment.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : ""; 
            aux += Integer.toString(calCurrMoment.get(Calendar.HOUR_OF_DAY)) + ":";
            aux += calCurrMoment.get(Calendar.MINUTE) < 10 ? "0" : "";
            aux += Integer.toString(calCurrMoment.get(Calendar.MINUTE)) + ":";
            aux += calCurrMoment.get(Calendar.SECOND) < 10 ? "0" : "";
            aux += Integer.toString(calCurrMoment.get(Calendar.SECOND));

			Date currMoment = format.parse(aux);
			Date currMoment1 = new Date(currMoment.getTime() + 3600000 * difGmtLocal() );
			
			// getYear, getMonth and getDate read the shifted instants in the default zone, so the
			// calendar fields reflect local days.
			if ( oldMoment1.getYear() == currMoment1.getYear() && oldMoment1.getMonth() == currMoment1.getMonth() && oldMoment1.getDate() == currMoment1.getDate()
					) retorno = "today";
			// "Yesterday" is detected only within the same month, so on the first of a month the
			// previous day falls to "".
			if ( oldMoment1.getYear() == currMoment1.getYear() && oldMoment1.getMonth() == currMoment1.getMonth() && oldMoment1.getDate() == currMoment1.getDate() - 1
					) retorno = "yesterday";
			if ( oldMoment1.getYear() == currMoment1.getYear() && oldMoment1.getMonth() == currMoment1.getMonth() && 
					oldMoment1.getDate() != currMoment1.getDate() && oldMoment1.getDate() != currMoment1.getDate() - 1) {
				// US locales get "MM/dd/yy" and others "dd/MM/yy", both cut from the unshifted
				// oldTime string.
				if( Locale.getDefault().getCountry().toLowerCase().equals("us") )
					retorno = oldTime.substring(5, 7) + "/" +  oldTime.substring(8, 10) + "/" + oldTime.substring(2, 4) ;
				else retorno =  oldTime.substring(8, 10) + "/" + oldTime.substring(5, 7) + "/" + oldTime.substring(2, 4) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retorno;
	}

	/**
	 * Returns 1 when ts1 is later and -1 otherwise, including when the two are equal; 0 appears
	 * only when parsing fails.
	 */
	public static int compareTimestamps(String ts1, String ts2) {
		int retorno = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date d1 = format.parse(ts1);
			Date d2 = format.parse(ts2);
			
			if( d1.getTime() > d2.getTime() ) retorno = 1;
			else retorno = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retorno;
	}

	/**
	 * Returns false only when now is within 15 minutes of lastCall, in either direction, and both
	 * fall in the same quarter bucket. For example :14 and :20 are in different buckets, so the
	 * result is true; parse errors give false.
	 */
	public static boolean quarterCrossed(String lastCall) {
		
		boolean retorno = false;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date dLastCall = format.parse(lastCall);
			Date dNow = new Date();
			
			// The current time is formatted in the default zone before its minutes are bucketed.
			if( (Math.abs(dNow.getTime() - dLastCall.getTime())) / 60000 <= 15 && Utils.getQuarterMin(lastCall) == Utils.getQuarterMin(format.format(dNow)) ) return retorno;
			else retorno = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retorno;
	}
	
	/**
	 * Maps the minute at positions 14-16 of a timestamp to a bucket: 0-15 gives 0, 16-30 gives 1,
	 * 31-45 gives 2 and 46-59 gives 3, so the first bucket spans 16 minutes.
	 */
	private static int getQuarterMin(String s) {
		
		int min, retorno = 0;
        try {

            min=Integer.parseInt(s.substring(14,16));
 
            if ( min >= 0 && min < 16 ) retorno = 0;
            if ( min >= 16 && min < 31 ) retorno = 1;
            if ( min >= 31 && min < 46 ) retorno = 2;
            if ( min >= 46 && min < 60 ) retorno = 3;

        } catch (Exception e) {
            e.printStackTrace();
        }
		return retorno;
		
		
	}
	
	// -----------------------------------------------------------------------------------
	//
	// getClockMessage
	//
	// -----------------------------------------------------------------------------------
	public static String getClockMessage(String s) {

		// Returns the timeApart text and, for day-scale ages such as "3d", appends "@" and the
		// local time with an unpadded hour, for example "3d@9:05". Of the timeApart outputs, only
		// the day form contains "d".
		String retorno = "";
		
		try {
			int hour, minute, hours_apart;
			
		    hour=Integer.parseInt(s.substring(11,13));
	        minute=Integer.parseInt(s.substring(14,16));
	        
	        TimeZone timezone = TimeZone.getDefault();
	        hours_apart = timezone.getOffset(15) / 3600000;
    		Boolean inDaylightTime = timezone.inDaylightTime(new Date());
    		if(inDaylightTime) hours_apart += 1;          
	        
    		// Shifts the GMT hour by the whole-hour offset and wraps it into 0..23, as in
    		// getLocalTimeFromGMT.
    		hour = hour + hours_apart;
    		if ( hour < 0 ) hour += 24;
    		if ( hour > 23) hour -= 24;
    		
	        String aux_min;
	        if(minute < 10) aux_min = "0"+Integer.toString(minute);
	        else aux_min = Integer.toString(minute);
	        
			long dif = minutesApart(s);
			int h = (int) dif / 60;
			
        	retorno = timeApart(s);
        	if ( retorno.contains("d")) retorno += "@"+Integer.toString(hour) + ":"+ aux_min;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retorno;
	}
	
	/**
	 * Describes the age of a GMT timestamp. Both moments get the same offset, so it cancels and
	 * only the gap in seconds matters.
	 */
	public static String timeApart(String oldTime) {

		String retorno = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {

			Date oldMoment = format.parse(oldTime);
			Date oldMoment1 = new Date(oldMoment.getTime() + 3600000 * difGmtLocal() );
			
			Calendar calCurrMoment = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			String aux = Integer.toString(calCurrMoment.get(Calendar.YEAR)) + "-";
			aux += (calCurrMoment.get(Calendar.MONTH) + 1) < 10 ? "0" : "";
			aux += Integer.toString(calCurrMoment.get(Calendar.MONTH) + 1) + "-";
			aux += calCurrMoment.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
			aux += Integer.toString(calCurrMoment.get(Calendar.DAY_OF_MONTH)) + " ";
			aux += calCurrMoment.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : ""; 
            aux += Integer.toString(calCurrMoment.get(Calendar.HOUR_OF_DAY)) + ":";
            aux += calCurrMoment.get(Calendar.MINUTE) < 10 ? "0" : "";
            aux += Integer.toString(calCurrMoment.get(Calendar.MINUTE)) + ":";
            aux += calCurrMoment.get(Calendar.SECOND) < 10 ? "0" : "";
            aux += Integer.toString(calCurrMoment.get(Calendar.SECOND));

			Date currMoment = format.parse(aux);
			Date currMoment1 = new Date(currMoment.getTime() + 3600000 * difGmtLocal() );
			
            long dif = (currMoment1.getTime() - oldMoment1.getTime()) / 1000 ;
            DecimalFormat formatter = new DecimalFormat("0");
			
			// Later tests overwrite earlier ones: 100000 s gives "1d", 5400 s gives "1h ago", 600
			// s gives "10min", and anything under 60, including negative gaps, gives "now".
			if ( dif >= 86400 )
				retorno = formatter.format(dif / 86400) + "d";
			if ( dif < 86400 )
				retorno = formatter.format(dif / 3600) + "h ago";
			if ( dif < 3600)
				retorno = formatter.format(dif / 60) + "min";
			if ( dif < 60 )
				retorno = "now";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retorno;
	}
	
	/**
	 * Converts "HH:mm" to 12-hour text with no space before the suffix: 13:05 gives "1:05pm",
	 * 00:10 gives "12:10am" and 12:00 gives "12:00pm". Parse failures return s.
	 */
	public static String from24h2ampm(String s) {
		String retorno;
		
		try {
			int hour, min;
	        String ampm = "am", smin;
			
		    hour=Integer.parseInt(s.substring(0,2));
		    min=Integer.parseInt(s.substring(3,5));
		    
			if( hour > 12 ) {
				hour = hour - 12;
				ampm = "pm";
			}
	        if( hour == 0 ) {
	        	hour = 12;
	        	ampm = "am";
	        }
	        else if( hour == 12 ) ampm = "pm";
	        
			if (min < 10) smin = "0" + Integer.toString(min);
			else smin = Integer.toString(min);
	        
			retorno = Integer.toString(hour) + ":" + smin + ampm;
			
		} catch (Exception e) {
			retorno = s;
			e.printStackTrace();
		}
		return retorno;
	}
	
	public static Bitmap rotateIfNeeded(Bitmap bm, String picturePath) {
			
		// Stays null if reading the EXIF data or creating the bitmap throws.
		Bitmap bmretorno = null;
		try {
			ExifInterface exif = new ExifInterface(picturePath);
			// Missing orientation data defaults to 1, which leads to the unrotated branch.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			Matrix m = new Matrix();
			
			// Only the three pure rotations produce a new bitmap; every other orientation value,
			// mirrored ones included, returns bm itself.
			if ((orientation == ExifInterface.ORIENTATION_ROTATE_180)) {
				m.postRotate(180);
				Log.e("in orientation", "" + orientation);
				bmretorno = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
			
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				m.postRotate(90);
				Log.e("in orientation", "" + orientation);
				bmretorno = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
			
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				m.postRotate(270);
				Log.e("in orientation", "" + orientation);
				bmretorno = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
			
			} else bmretorno = bm;
		} catch (Exception e) {
			e.printStackTrace();
		}
			return bmretorno;
	}
	
	public static String extractBucketName(String s) {
		String key;

		// Returns the text between "bucket:" and two characters before "file:". In "bucket:abc,
		// file:x.jpg" the bounds are 7 and 10, giving "abc"; a missing marker makes substring
		// throw.
		int bucPos = s.indexOf("bucket:");
		int filPos = s.indexOf("file:");
		key = s.substring(bucPos+7,filPos-2);
		
		return key;
	}

	public static String extractFileName(String s) {
		String key;

		int filPos = s.indexOf("file:");
		// Everything after the first "file:" is returned, so "x.jpg" in the example above.
		key = s.substring(filPos+5);
		
		return  key;
	}
	
	/**
	 * Replaces acute and grave vowels in both cases with plain letters; other marks such as tilde
	 * or diaeresis are kept.
	 */
	public static String removeAcutes(String s) {
		String retorno = s;
		
		if ( s.contains("á") ) retorno = retorno.replace("á", "a");
		if ( s.contains("é") ) retorno = retorno.replace("é", "e");
		if ( s.contains("í") ) retorno = retorno.replace("í", "i");
		if ( s.contains("ó") ) retorno = retorno.replace("ó", "o");
		if ( s.contains("ú") ) retorno = retorno.replace("ú", "u");
		if ( s.contains("Á") ) retorno = retorno.replace("Á", "A");
		if ( s.contains("É") ) retorno = retorno.replace("É", "E");
		if ( s.contains("Í") ) retorno = retorno.replace("Í", "I");
		if ( s.contains("Ó") ) retorno = retorno.replace("Ó", "O");
		if ( s.contains("Ú") ) retorno = retorno.replace("Ú", "U");
		if ( s.contains("à") ) retorno = retorno.replace("à", "a");
		if ( s.contains("è") ) retorno = retorno.replace("è", "e");
		if ( s.contains("ì") ) retorno = retorno.replace("ì", "i");
		if ( s.contains("ò") ) retorno = retorno.replace("ò", "o");
		if ( s.contains("ù") ) retorno = retorno.replace("ù", "u");
		if ( s.contains("À") ) retorno = retorno.replace("À", "A");
		if ( s.contains("È") ) retorno = retorno.replace("È", "E");
		if ( s.contains("Ì") ) retorno = retorno.replace("Ì", "I");
		if ( s.contains("Ò") ) retorno = retorno.replace("Ò", "O");
		if ( s.contains("Ù") ) retorno = retorno.replace("Ù", "U");
		
		return retorno;
	}

	/**
	 * Maps label keys to display text, Spanish when MyApp reports "es" and English otherwise;
	 * unknown keys come back unchanged.
	 */
	public static String translation(String s) {
		String retorno = s;
		
		if ( MyApp.getLanguage().equals("es") ) {
			if ( s.equals("like-us-on-facebook") ) retorno = "Dale a Me Gusta en Facebook";
			if ( s.equals("follow-us-on-twitter") ) retorno = "Síguenos en Twitter";
			if ( s.equals("follow-us-on-instagram") ) retorno = "Síguenos en Instagram";
			if ( s.equals("give-us-feedback") ) retorno = "Danos Feedback";
			if ( s.equals("create-first-post") ) retorno = "Crea el primer Post";
			if ( s.equals("invite-a-friend") ) retorno = "Invita a un amigo";
			if ( s.equals("create-a-post") ) retorno = "Crea un post";
			if ( s.equals("sign-up") ) retorno = "Regístrate";
			if ( s.equals("rate-us-on-the-store") ) retorno = "Puntúanos en Google Play";
			if ( s.equals("become-banter-ambassador") ) retorno = "Hazte embajador de Banter";
			if ( s.equals("erase-post") ) retorno = "Eliminar Post";
			// "Redeem" and "Redeemed" are translated only in Spanish, and in English they pass
			// through as they are.
			if ( s.equals("Redeem") ) retorno = "Canjear";
			if ( s.equals("Redeemed") ) retorno = "Canjeado";
		} else {
			if ( s.equals("like-us-on-facebook") ) retorno = "Like us on Facebook";
			if ( s.equals("follow-us-on-twitter") ) retorno = "Follow us on Twitter";
			if ( s.equals("follow-us-on-instagram") ) retorno = "Follow us on Instagram";
			if ( s.equals("give-us-feedback") ) retorno = "Give us Feedback";
			if ( s.equals("create-first-post") ) retorno = "Create your first Bant";
			if ( s.equals("invite-a-friend") ) retorno = "Invite a friend";
			if ( s.equals("create-a-post") ) retorno = "Create a Bant";
			if ( s.equals("sign-up") ) retorno = "Sign up";
			if ( s.equals("rate-us-on-the-store") ) retorno = "Rate us on Google Play";
			if ( s.equals("become-banter-ambassador") ) retorno = "Become Banter ambassador";
			if ( s.equals("erase-post") ) retorno = "Erase a Post";
		}
		
		return retorno;
	}
	
	/**
	 * Reverses translation from either language back to the key; unmatched text comes back
	 * unchanged.
	 */
	public static String detranslation(String s) {
		String retorno = s;
		
		if ( s.equals("Dale a Me Gusta en Facebook") || s.equals("Like us on Facebook") ) retorno = "like-us-on-facebook";
		if ( s.equals("Síguenos en Twitter") || s.equals("Follow us on Twitter") ) retorno = "follow-us-on-twitter";
		if ( s.equals("Síguenos en Instagram") || s.equals("Follow us on Instagram") ) retorno = "follow-us-on-instagram";
		if ( s.equals("Danos Feedback") || s.equals("Give us Feedback") ) retorno = "give-us-feedback";
		if ( s.equals("Crea el primer Post") || s.equals("Create your first Bant") ) retorno = "create-first-post";
		if ( s.equals("Invita a un amigo") || s.equals("Invite a friend") ) retorno = "invite-a-friend";
		if ( s.equals("Create a Bant") || s.equals("Crea un post") ) retorno = "create-a-post";
		if ( s.equals("Regístrate") || s.equals("Sign up") ) retorno = "sign-up";
		if ( s.equals("Puntúanos en Google Play") || s.equals("Rate us on Google Play") ) retorno = "rate-us-on-the-store";
		if ( s.equals("Hazte embajador de Banter") || s.equals("Become Banter ambassador") ) retorno = "become-banter-ambassador";
		if ( s.equals("Eliminar Post") || s.equals("Erase a Post") ) retorno = "erase-post";
		if ( s.equals("Canjear") ) retorno = "Redeem";
		if ( s.equals("Canjeado") ) retorno = "Redeemed";

		return retorno;
	}
	
	/**
	 * Reorders "MM/dd/yyyy" to "yyyy-MM-dd" by position, whatever the separators are; input
	 * shorter than ten characters throws at the first substring and keeps the initial fallback
	 * value.
	 */
	public static String FBFormat2Standard(String s) {
		String retorno="1900-01-01";
		
		try {
			retorno = s.substring(6,10);
		
			retorno += "-" + s.substring(0,2);

			retorno += "-" + s.substring(3,5);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retorno;
	}
	
	public static String dateToLocalFormat(String s) {
		//fecha local es "MM-dd-yyyy" para Estados Unidos.
		
		String retorno;
		
		// Rewrites "yyyy-MM-dd" as "MM-dd-yyyy" when the default country code is exactly "US" and
		// as "dd-MM-yyyy" otherwise.
		if( Locale.getDefault().getCountry().equals("US") ) retorno = s.substring(5, 7) + "-" + s.substring(8, 10) + "-" + s.substring(0, 4);
		else retorno = s.substring(8, 10) + "-" + s.substring(5, 7) + "-" + s.substring(0, 4);
		
		return retorno;
	}

	/**
	 * Returns a value from min to max, both included; max below min makes the bound non-positive
	 * and nextInt throws IllegalArgumentException.
	 */
	public static int getRandom(int min, int max) {
		Random rand = new Random();

		// nextInt excludes the top value so we have to add 1 to include the top value
		int randomNum = rand.nextInt((max - min) + 1) + min;
		
		return randomNum;
	}
	
	
}

/*
 * Maps a packed date and time (year since 1990, month, day, hour, minute, second) in a Short list
 * to Java time values and back. formatUnit must be called first to bind the fields to their bit
 * positions; the getters then read those fields and setUTCTime writes into them.
 */
package com.zendazo.gats4j;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUnit 
{
	public BitValue year; 
	public BitValue month;
	public BitValue day;
	public BitValue hour;
	public BitValue minute;
	public BitValue second;

	/**
	 * Field widths are 6, 4, 5, 5, 6 and 6 bits, 32 bits in total, read in that order.
	 */
	public int formatUnit(ArrayList<Short> data, int pos)
	{
		year = new BitValue(data, pos, 6);
		pos = year.getLastBit();
		month = new BitValue(data, pos, 4);
		pos = month.getLastBit();
		day = new BitValue(data, pos, 5);
		pos = day.getLastBit();
		hour = new BitValue(data, pos, 5);
		pos = hour.getLastBit();
		minute = new BitValue(data, pos, 6);
		pos = minute.getLastBit();
		second = new BitValue(data, pos, 6);
		pos = second.getLastBit();
		return pos;
	}
	
	public long getUtcMillis()
	{
		GregorianCalendar utcR = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// The year field is an offset from 1990 and the month field is 1-based, so a month of 3
		// becomes Calendar index 2.
		utcR.set((int)year.getValue()+1990,(int)month.getValue()-1,(int)day.getValue(),(int)(hour.getValue()),(int)minute.getValue(),(int)second.getValue());
		// The calendar starts at the current time, so the milliseconds must be cleared or they
		// would leak into the result.
		utcR.set(Calendar.MILLISECOND, 0);
		return utcR.getTimeInMillis();
	}
	
	public Date getUtc()
	{
		GregorianCalendar utcR = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utcR.set((int)year.getValue()+1990,(int)month.getValue()-1,(int)day.getValue(),(int)(hour.getValue()),(int)minute.getValue(),(int)second.getValue());
		utcR.set(Calendar.MILLISECOND, 0);
		return utcR.getTime();
	}
	
	/**
	 * Builds the fields in the JVM default zone, formats that instant in CET and parses the text
	 * back as UTC, which gives a Date whose UTC clock shows the CET wall time; if parsing fails,
	 * the unshifted instant is returned.
	 */
	public Date getLocalTime()
	{
		GregorianCalendar cet = new GregorianCalendar();
		cet.set((int)year.getValue()+1990,(int)month.getValue()-1,(int)day.getValue(),(int)(hour.getValue()),(int)minute.getValue(),(int)second.getValue());
		SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		dt.setTimeZone(TimeZone.getTimeZone("CET"));
		Date gmtDate = cet.getTime();
		String isoDate = dt.format(gmtDate);
		Date localDate = cet.getTime();
		dt.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			localDate = dt.parse(isoDate);
		} catch (ParseException e) {
		}
		return localDate;
	}

	/**
	 * time is in epoch milliseconds; the fields are stored as year minus 1990 and a 1-based month,
	 * the inverse of getUtcMillis.
	 */
	public void setUTCTime(long time)
	{
		GregorianCalendar utcC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utcC.setTimeInMillis(time);
		year.setValue(utcC.get(Calendar.YEAR)-1990);
		month.setValue(utcC.get(Calendar.MONTH)+1);
		day.setValue(utcC.get(Calendar.DATE));
		hour.setValue(utcC.get(Calendar.HOUR_OF_DAY));
		minute.setValue(utcC.get(Calendar.MINUTE));
		second.setValue(utcC.get(Calendar.SECOND));
	}
}

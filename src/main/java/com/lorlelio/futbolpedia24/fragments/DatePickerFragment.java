/*
 * Opens a dialog preset with the stored year, month and day, and reports the choice back to this
 * fragment's onDateSet.
 */
package com.lorlelio.futbolpedia24.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog; it opens on today unless a date was set, and the caller overrides onDateSet.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * The defaults come from the moment the fragment is constructed. Month uses Calendar's
	 * zero-based numbering, so setMonth(3) opens April.
	 */
	private final Calendar today = Calendar.getInstance();
	private int year = today.get(Calendar.YEAR);
	private int month = today.get(Calendar.MONTH);
	private int day = today.get(Calendar.DAY_OF_MONTH);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The setters only take effect if they are called before the dialog is created here.
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setDay(int day) {
		this.day = day;
	}
}

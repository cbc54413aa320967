package com.mireno.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mireno.R;

import java.text.NumberFormat;

/**
 * Progress dialog on the app's own layouts: a spinner with a message (STYLE_SPINNER) or a bar with
 * the message above it and the percentage and "progress/max" below it (STYLE_HORIZONTAL). The
 * style values equal android.app.ProgressDialog's. Values set before show() are kept and applied
 * once the views exist.
 */
public class ProgressDialog extends AlertDialog {

	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;

	/**
	 * Builds the text shown in place of "progress/max".
	 */
	public interface Formatter {
		String format(int progress, int max);
	}

	private ProgressBar mProgress;
	private TextView mMessageView;
	private TextView mProgressNumber;
	private TextView mProgressPercent;

	private int mProgressStyle = STYLE_SPINNER;
	private Formatter mProgressNumberFormatter;
	private final NumberFormat mProgressPercentFormat;

	private int mMax;
	private int mProgressVal;
	private boolean mIndeterminate;
	private CharSequence mMessage;

	public ProgressDialog(Context context) {
		super(context);
		// Percent format with no decimals, so progress 1 of 3 shows as 33% in an English locale.
		mProgressPercentFormat = NumberFormat.getPercentInstance();
		mProgressPercentFormat.setMaximumFractionDigits(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view;
		// The style is read only here, so a later setProgressStyle does not change the layout.
		if (mProgressStyle == STYLE_HORIZONTAL) {
			view = inflater.inflate(R.layout.alert_dialog_progress, null);
			mProgressNumber = view.findViewById(R.id.progress_number);
			// Only the horizontal layout has these views. onProgressChanged returns early for the
			// spinner style, so these fields are never read while null.
			mProgressPercent = view.findViewById(R.id.progress_percent);
		} else {
			view = inflater.inflate(R.layout.progress_dialog, null);
		}
		mProgress = view.findViewById(R.id.progress);
		mMessageView = view.findViewById(R.id.message);
		// The view must be set before AlertDialog builds its content in super.onCreate.
		setView(view);
		// Stored values are replayed through the setters now that the bar exists. A value left at
		// 0 is skipped, so the bar keeps its own max or progress.
		if (mMax > 0) {
			setMax(mMax);
		}
		if (mProgressVal > 0) {
			setProgress(mProgressVal);
		}
		if (mMessage != null) {
			setMessage(mMessage);
		}
		// Always applied, unlike max and progress, so a stored false also reaches the bar.
		setIndeterminate(mIndeterminate);
		// Fills the texts even when neither max nor progress was set.
		onProgressChanged();
		super.onCreate(savedInstanceState);
	}

	/** STYLE_SPINNER or STYLE_HORIZONTAL; takes effect when set before the dialog is shown. */
	public void setProgressStyle(int style) {
		mProgressStyle = style;
	}

	/**
	 * Before onCreate the value is only stored and onCreate applies it. Afterwards it goes
	 * straight to the bar, and the stored copy stays as it was.
	 */
	public void setIndeterminate(boolean indeterminate) {
		if (mProgress != null) {
			mProgress.setIndeterminate(indeterminate);
		} else {
			mIndeterminate = indeterminate;
		}
	}

	public boolean isIndeterminate() {
		if (mProgress != null) {
			return mProgress.isIndeterminate();
		}
		return mIndeterminate;
	}

	@Override
	public void setMessage(CharSequence message) {
		if (mMessageView != null) {
			mMessageView.setText(message);
		} else {
			mMessage = message;
		}
	}

	public void setMax(int max) {
		if (mProgress != null) {
			mProgress.setMax(max);
			onProgressChanged();
		} else {
			mMax = max;
		}
	}

	public void setProgress(int value) {
		if (mProgress != null) {
			mProgress.setProgress(value);
			onProgressChanged();
		} else {
			mProgressVal = value;
		}
	}

	public void setProgressNumberFormatter(Formatter formatter) {
		mProgressNumberFormatter = formatter;
		// Refreshes at once when the views exist; otherwise the refresh in onCreate uses the
		// formatter.
		onProgressChanged();
	}

	/** Refreshes the number and percentage texts of the horizontal style. */
	private void onProgressChanged() {
		if (mProgressStyle != STYLE_HORIZONTAL || mProgress == null) {
			return;
		}
		int progress = mProgress.getProgress();
		int max = mProgress.getMax();
		if (mProgressNumberFormatter != null) {
			mProgressNumber.setText(mProgressNumberFormatter.format(progress, max));
		} else {
			mProgressNumber.setText(progress + "/" + max);
		}
		// A max of 0 would divide by zero, so the percentage is left blank.
		if (max > 0) {
			// The cast avoids integer division: 1/3 becomes 0.333, shown as 33%.
			mProgressPercent.setText(mProgressPercentFormat.format((double) progress / max));
		} else {
			mProgressPercent.setText("");
		}
	}
}

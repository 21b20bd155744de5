/*
 * Shows a form for sending a report, in one of three modes chosen by the "reportType" extra.
 * "crash" takes its logs map from the intent. "sendlogs" builds the logs on the device and
 * requires a comment. "contact_dev" shows a compact dialog-themed layout. The map is kept in a
 * static field that ActivityReportContent reads and onDestroy clears. Sending shows a progress
 * dialog, submits the report on a background thread, and posts the result back to the main thread
 * to dismiss the dialog and show either a confirmation or a no-internet toast.
 */
package com.belmenix.wallpaper.crashreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.belmenix.visualizer.R;
import com.milabex.DebugLog;
import com.milabex.ExceptionHandlingThread;
import com.milabex.CrashReporter;

import java.util.HashMap;

public class ActivityCrashReporter extends Activity {

	private Button sendButton;
	private Button showContentButton;
	private EditText commentEdit;
	/**
	 * Static so ActivityReportContent can read it through getReportLogs while this activity is
	 * still alive.
	 */
	private static HashMap<String, String> reportLogs;
	private TextView infoText;
	private TextView titleText;
	
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		String reportType = intent.getStringExtra("reportType");

		// setTheme and requestWindowFeature have to come before setContentView, so the mode is
		// checked before any view is inflated.
		if ("contact_dev".equals(reportType)) {
			setTheme(R.style.N7Dialog);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_crash_reporter_contact);
		} else
			setContentView(R.layout.activity_crash_reporter);

		infoText = (TextView) findViewById(R.id.crash_reporter_info);
		titleText = (TextView) findViewById(R.id.crash_reporter_title);
		sendButton = (Button) findViewById(R.id.crash_reporter_btn_send);
		commentEdit = (EditText) findViewById(R.id.crash_reporter_comment);
		this.showContentButton = (Button) findViewById(R.id.crash_reporter_btn_show_content);
		
		if(reportType != null) {
			//CRASH
			if(reportType.equals("crash")) {
				// In crash mode the whole map, including the "app_title" entry used in the title,
				// comes from the "logs" extra.
				reportLogs = (HashMap<String, String>) intent.getSerializableExtra("logs");
				
				titleText.setText(getString(R.string.crash_reporter_activity_title) + " " + reportLogs.get("app_title"));
				infoText.setText(getString(R.string.crash_reporter_activity_info));
			}
			//SEND LOGS
			else if(reportType.equals("sendlogs")) {
				reportLogs = CrashReporter.buildLogReport(this, false);
				// BugType "sendLogs" is what makes sendReport demand a non-empty comment.
				reportLogs.put("BugType", "sendLogs");
				reportLogs.put("Source", "Android");
				
				titleText.setText(getString(R.string.crash_reporter_activity_title) + " " + reportLogs.get("app_title"));
				infoText.setText(getString(R.string.crash_reporter_activity_info));
			}
			//CONTACT DEVELOPER
			else if(reportType.equals("contact_dev")) {
				reportLogs = CrashReporter.buildLogReport(this, false);
				
				titleText.setText("Contact developer");
				infoText.setText("We are very sorry that you don't love Music Visualizer. Please tell us how we can make Music Visualizer better.");
				// Contact mode hides the content button and the title, leaving only the info text,
				// comment and send button.
				this.showContentButton.setVisibility(View.GONE);	
				titleText.setVisibility(View.GONE);	
			}
		}

		// A missing or unknown type leaves reportLogs as it was. finish() only schedules closing,
		// so setListeners still runs.
		if (reportLogs == null) {
			DebugLog.error("ActivityCrashReporter", "No Report Data");
			this.finish();
		}

		setListeners();
	}

	private void setListeners() {
		this.sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReport();
			}
		});

		this.commentEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Only the IME send action submits; returning false for other actions leaves them
				// to default handling.
				if (EditorInfo.IME_ACTION_SEND == actionId) {
					sendReport();
					handled = true;
				}
				return handled;
			}
		});

		this.showContentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The content activity reads the same static map, so it shows exactly what will be
				// sent.
				Intent intent = new Intent(getApplicationContext(), ActivityReportContent.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		reportLogs = null;
		super.onDestroy();
	}
	
	public static HashMap<String, String> getReportLogs() {
		return reportLogs;
	}

	final void sendReport() {
		if ((reportLogs != null) && (this.commentEdit != null)) {
			// For example a comment of "   " trims to length 0 and only shows a toast; other
			// report types send an empty comment.
			if("sendLogs".equals(reportLogs.get("BugType")) && commentEdit.getText().toString().trim().length() == 0) {
				Toast.makeText(this, getString(R.string.crash_reporter_empty_comment), Toast.LENGTH_SHORT).show();
				
			} else {
								
				// Dismissed in submitReport's posted runnable on both success and failure.
				progressDialog = ProgressDialog.show(this, getString(R.string.generic_working_message), getString(R.string.crash_reporter_activity_sending));
		
				new ExceptionHandlingThread(new Runnable() {
		
					@Override
					public void run() {
						submitReport();
					}
				}, "CrashRaportSender").start();
			}
		}
	}
	
	final void submitReport() {
		// Runs on the background thread: it reads the comment and stores it under "comment", then
		// sends the map and waits for the boolean result.
		reportLogs.put("comment", commentEdit.getText().toString());
		final boolean succeeded = CrashReporter.getInstance().sendReport(reportLogs);
		// The dialog and toast work must happen on the main thread, so the result is posted to the
		// main looper.
		new Handler(getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				SystemUtils.dismissDialog(progressDialog);
				if(succeeded)
					showReportSentDialog();
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.phonesettings_no_internet), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	final void showReportSentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.crash_reporter_activity_report_sended));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityCrashReporter.this.finish();
			}
		});
				
		AlertDialog alert = builder.create();
		
		// show() can fail when the activity's window is gone; the error is swallowed and no
		// confirmation appears.
		try {
			alert.show();
		} catch(Exception e) {
			
		}
	}
}

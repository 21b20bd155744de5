/*
 * Lists the report map held by ActivityCrashReporter as blocks of the form "key:  value". If no
 * report is held, the activity closes at once.
 */
package com.belmenix.wallpaper.crashreporter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belmenix.visualizer.R;

import java.util.HashMap;

public class ActivityReportContent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carsh_reporter_content);
		
		HashMap<String, String> reportLogs = ActivityCrashReporter.getReportLogs();
		
		if(reportLogs == null)
			this.finish();
		else {
			TextView t = (TextView) this.findViewById(R.id.text);
			
			t.setText(buildReportText(reportLogs));
		}
	}

	private String buildReportText(HashMap<String, String> reportLogs) {
		StringBuilder sb = new StringBuilder();
		// Entries appear in HashMap iteration order, not in the order they were added; for example
		// "comment" with "hi" becomes "comment:  hi" followed by a blank line.
		for(String k : reportLogs.keySet()) {
			sb.append(k);
			sb.append(":  ");
			sb.append(reportLogs.get(k));
			sb.append("\n\n");
		}
		return sb.toString();
	}
}

/*
 * Lets the user pick a log file from a folder on external storage and email it with free-text
 * notes through SendMailTask. onCreate inflates the layout into the inherited frame, wires the
 * send button and fills the spinner. The button path checks the selection and calls sendEmail.
 * setEmailResult switches the hidden result label to a success or error style.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.LogFilesSpinnerAdapter;
import pt.telnotec.accesscontrolapp.components.SendMailTask;

public class ReportBugActivity extends BaseActivity{
	
	private TextView emailResult;

	private Spinner spLogFile;

	private EditText additionalNotes;

	private Button sendEmailButton;

	private String FUNCTION = "ReportBugActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inflater.inflate(R.layout.fragment_report_bug, null, false);
		// Existing children of the inherited frame are cleared so this layout replaces whatever
		// was shown there.
		frame.removeAllViews();
		frame.addView(contentView);

		emailResult = contentView.findViewById(R.id.tv_send_email_result);

		spLogFile = contentView.findViewById(R.id.sp_log_file);
		additionalNotes = contentView.findViewById(R.id.et_notes);

		sendEmailButton = contentView.findViewById(R.id.btn_send_email);
		sendEmailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// Position 0 counts as no log file chosen and only shows a prompt.
					if(spLogFile.getSelectedItemPosition() == 0){
						Toast.makeText(ReportBugActivity.this, R.string.mustChooseLogFile, Toast.LENGTH_LONG).show();
					}else{
						sendEmail();
					}
				}catch(Exception e){
					// Any exception thrown while sending is shown as its message in a toast rather
					// than crashing the activity.
					Toast.makeText(ReportBugActivity.this, e.getMessage(),Toast.LENGTH_LONG).show();
				}
			}
		});

		setSpinner();
    }


	@Override
	public void onResume() {
		setNavItemChecked(R.id.nav_report_bug);
		super.onResume();
	}

	private void setSpinner() {
		// The folder is resolved under the external storage root each time the spinner is filled.
		String folderPath = Environment.getExternalStorageDirectory().toString()+"/BlueCAfullCAO/Logs";
		
		File file = new File(folderPath);

		File[] files = file.listFiles();
		// listFiles returns null when the folder is missing or unreadable
		if (files == null) {
			files = new File[0];
		}
		// Sort by file name, descending
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Arguments are reversed for descending order, so "b.log" is listed before
				// "a.log".
				return f2.getName().compareTo(f1.getName());
			}
		});
		
		// Arrays.asList gives a fixed-size list backed by the sorted array.
		LogFilesSpinnerAdapter logFilesSpinnerAdapter = new LogFilesSpinnerAdapter(this, Arrays.asList(files));
		spLogFile.setAdapter(logFilesSpinnerAdapter);
	}


	private void sendEmail(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden before sending so the result label is not covered.
		imm.hideSoftInputFromWindow(additionalNotes.getWindowToken(),0);

		List<String> toEmailList = new ArrayList<String>();
		toEmailList.add("dev.one@mail.example");
		toEmailList.add("reports@vendor.example ");

		// The cast holds only while the adapter's items are File objects.
		File selectedFile = (File) spLogFile.getSelectedItem();
		
		// The notes are passed as the EditText's Editable, not converted to a String.
		new SendMailTask(this).execute(toEmailList, "Report Bug CA", additionalNotes.getText(), selectedFile);
	}

	
	public void setEmailResult(boolean emailSent) {
		emailResult.setVisibility(View.VISIBLE);
		if(emailSent){
			emailResult.setBackgroundResource(R.drawable.status_validated_ok_background);
			emailResult.setText(R.string.email_sent);
		}else{
			emailResult.setBackgroundResource(R.drawable.status_error_background);
			emailResult.setText(R.string.email_not_sent);
		}
	}
}

/*
 * Lets the user pick a file category, then a file from the matching folder on external storage,
 * and sends that file's text with optional notes to a server call that emails it. onCreate wires
 * the views and the send button, then fills the category spinner. Choosing a category rebuilds the
 * file spinner from that folder's listing. Sending checks both selections, reads the whole file
 * into memory, builds a Report and enqueues an asynchronous Retrofit call, with a blocking
 * progress dialog until onResponse or onFailure updates the result label.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import pt.telnotec.accesscontrolapp.Models.Report;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.LogFilesSpinnerAdapter;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportLogActivity extends AppCompatActivity {

    private String FUNCTION = "ReportLogActivity";
    /**
     * Status label that the send path colours and fills with a sent or not-sent message.
     */
    private TextView emailResult;
    private Spinner spLogType, spLogFile;
    private Button sendEmailButton;
    private EditText additionalNotes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_report_log);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        emailResult = findViewById(R.id.tv_send_email_result);
        spLogType = findViewById(R.id.sp_log_type);
        spLogFile = findViewById(R.id.sp_log_file);
        additionalNotes = findViewById(R.id.et_notes);

        sendEmailButton = findViewById(R.id.btn_send_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 of each spinner counts as nothing chosen, so sendEmail only runs when
                // both spinners are past their first entry.
                if (spLogType.getSelectedItemPosition() == 0){
                    Toast.makeText(ReportLogActivity.this,R.string.mustChooseLogFileType,Toast.LENGTH_LONG).show();
                } else if (spLogFile.getSelectedItemPosition() == 0){
                    Toast.makeText(ReportLogActivity.this,R.string.mustChooseLogFile,Toast.LENGTH_LONG).show();
                } else {
                    sendEmail();
                }
            }
        });

        // Runs after spLogType has been looked up; its position 0 is the prompt entry, and
        // selecting it loads no files.
        setLogTypeSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The up arrow enabled above simply closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* --------------------------------------------------------------------------------------------
    * SPINNERS
    * ------------------------------------------------------------------------------------------*/

    public void setEmailResult(boolean emailSent) {
    }

    private void setLogTypeSpinner() {

        // Order matters: index 0 is the prompt, index 1 maps to the Logs folder and index 2 to the
        // Exports folder in the listener below.
        final String[] fileTypeOptions = {getString(R.string.chooseSpinnerFileType),
                getString(R.string.spinnerFileTypeOptionLog),
                getString(R.string.spinnerFileTypeOptionExports)};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                ReportLogActivity.this,
                android.R.layout.simple_spinner_item,
                fileTypeOptions);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        spLogType.setAdapter(adapter);

        spLogType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 leaves the file spinner untouched, so a list loaded earlier stays
                // shown.
                if (position == 1) {
                    setLogSpinner("/Logs");
                } else if (position == 2){
                    setLogSpinner("/Exports");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setLogSpinner(String uri) {

        // uri is a subfolder suffix with a leading slash, so "/Logs" gives the external storage
        // root followed by "/BlueCAfullCAO/Logs".
        String folderPath = Environment.getExternalStorageDirectory().toString() + "/BlueCAfullCAO" + uri;
        File directory = new File(folderPath);
        File[] files = directory.listFiles();
        // listFiles() returns null when the folder is missing or unreadable
        if (files == null) {
            files = new File[0];
        }

        // Sort the files by name, newest first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Arguments are swapped to give descending name order, e.g. "log_02.txt" comes
                // before "log_01.txt".
                return f2.getName().compareTo(f1.getName());
        }});

        // Arrays.asList wraps the sorted array, so the spinner lists files in that order.
        LogFilesSpinnerAdapter logFilesSpinnerAdapter = new LogFilesSpinnerAdapter(ReportLogActivity.this, Arrays.asList(files));
        spLogFile.setAdapter(logFilesSpinnerAdapter);
    }

    /* --------------------------------------------------------------------------------------------
    * EMAIL IMPLEMENTATION
    * ------------------------------------------------------------------------------------------*/

    private void sendEmail() {

        // Closes the soft keyboard tied to the notes field before the send starts.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(additionalNotes.getWindowToken(), 0);

        // Get the file to send
        File selectedFile = (File) spLogFile.getSelectedItem();

        // Get the data to send
        StringBuilder fileContent = new StringBuilder();
        // The whole file is held in memory as text, with "\n" appended to every line, so CRLF
        // endings become LF and a file with no final newline gains one.
        try{
            BufferedReader reader = new BufferedReader(new FileReader(selectedFile));
            String line;

            while ((line = reader.readLine()) != null) {
                fileContent.append(line);
                fileContent.append("\n");
            }

            reader.close();
        } catch (IOException e) {
            // A read failure stops here, before the dialog or any network call, and marks the send
            // as failed.
            emailResult.setBackgroundResource(R.drawable.status_error_background);
            emailResult.setText(R.string.email_not_sent);
            e.printStackTrace();
            return;
        }

        // Create the report object
        String subject = "Report Log CA";
        // Body and attachment name are both prefixed with the device serial, e.g. serial X and
        // file a.log give the attachment name "X_a.log".
        String body = Utils.getDeviceSerialNumber(ReportLogActivity.this) + ": " + additionalNotes.getText().toString();
        String fileName = Utils.getDeviceSerialNumber(ReportLogActivity.this) + "_" + selectedFile.getName();

        Report report = new Report(subject, body, fileName, fileContent.toString());

        final ProgressDialog progress = new ProgressDialog(ReportLogActivity.this);

        progress.setMessage(getString(R.string.loading_sending_email));
        progress.setCancelable(false); // the user cannot dismiss the dialog
        // Together with the line above, this means the dialog only goes away through dismiss() in
        // one of the callbacks below.
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        Call<String> call = MemoryData.getInstance().getApi().sendReportViaEmail(report);

        // Retrofit's enqueue runs the request off the main thread and, on Android, delivers these
        // callbacks on the main thread, so they can update views directly.
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Each callback dismisses the dialog first, and only one of them runs per call.
                progress.dismiss();
                emailResult.setVisibility(View.VISIBLE);
                // A completed call with a non-2xx HTTP status is reported the same way as a
                // failure.
                if (response.isSuccessful()){
                    emailResult.setBackgroundResource(R.drawable.status_validated_ok_background);
                    emailResult.setText(R.string.email_sent);
                } else {
                    emailResult.setBackgroundResource(R.drawable.status_error_background);
                    emailResult.setText(R.string.email_not_sent);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Covers calls that produced no usable response, such as network or conversion
                // errors, and shows the same error state as an unsuccessful response.
                progress.dismiss();
                emailResult.setVisibility(View.VISIBLE);
                emailResult.setBackgroundResource(R.drawable.status_error_background);
                emailResult.setText(R.string.email_not_sent);
            }
        });
    }
}

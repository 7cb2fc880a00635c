/*
 * Shows log files in a spinner under the log-file prompt, labelled by file name only. File i sits
 * at position i + 1.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.io.File;
import java.util.List;

import pt.telnotec.accesscontrolapp.R;

public class LogFilesSpinnerAdapter extends PromptSpinnerAdapter<File> {

    public LogFilesSpinnerAdapter(Context context, List<File> files) {
        super(context, R.string.chooseSpinnerLogFile, files);
    }

    @Override
    protected String getLabel(File file) {
        return file.getName();
    }
}

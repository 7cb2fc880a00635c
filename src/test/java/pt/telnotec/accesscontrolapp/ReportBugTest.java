/*
 * Tests the bug report screen, which mails a log file chosen from a spinner together with the
 * typed notes. Signing in writes that log file under external storage. A GreenMail SMTP server is
 * started for each test on a free local port, and its host and port are set as system properties
 * so the screen's mail reaches it. The second test stops that server early to check the failure
 * path.
 */
package pt.telnotec.accesscontrolapp;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import pt.telnotec.accesscontrolapp.activities.ChooseAccessActivity;
import pt.telnotec.accesscontrolapp.activities.ReportBugActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.telnotec.accesscontrolapp.TestSupport.navigate;
import static pt.telnotec.accesscontrolapp.TestSupport.next;
import static pt.telnotec.accesscontrolapp.TestSupport.signIn;
import static pt.telnotec.accesscontrolapp.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ReportBugTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Port 0 with dynamicPort lets GreenMail bind any free port. The real port is only known after
     * start().
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIn();
        greenMail.start();
        // These properties are set after greenMail.start() because the port is read back from the
        // running server.
        System.setProperty("smtp.host", "127.0.0.1");
        System.setProperty("smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private ReportBugActivity reportBug() throws Exception {
        // Each test signs in again, and that sign-in writes the log line checked below.
        navigate(signIn("staff", "staff123", ChooseAccessActivity.class), R.id.nav_report_bug);
        return next(ReportBugActivity.class);
    }

    private static TextView send(ReportBugActivity reportBug) throws Exception {
        final TextView result = reportBug.findViewById(R.id.tv_send_email_result);
        reportBug.findViewById(R.id.btn_send_email).performClick();
        // The result text becomes visible only when the send attempt has finished, whether it
        // succeeded or failed.
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        return result;
    }

    @Test
    public void signingInLogsAndTheLogIsMailedWithTheNotes() throws Exception {
        ReportBugActivity reportBug = reportBug();
        File[] logs = new File(Environment.getExternalStorageDirectory(), "BlueCAfullCAO/Logs").listFiles();
        // The single sign-in in this test produced exactly one log file.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // Each line begins with a timestamp down to milliseconds and then the activity tag. (?s)
        // lets .* span any lines after the first.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} LoginActivity: Login success for user: staff\n.*"));

        Spinner logFiles = reportBug.findViewById(R.id.sp_log_file);
        // The spinner holds a prompt plus the one log file, so position 1 selects that file.
        assertEquals(2, logFiles.getCount());
        logFiles.setSelection(1);
        ((EditText) reportBug.findViewById(R.id.et_notes)).setText("Reader stops at door 2");
        TextView result = send(reportBug);

        assertEquals(ctx.getString(R.string.email_sent), result.getText().toString());
        // Success is also shown by the validated background drawable.
        assertEquals(R.drawable.status_validated_ok_background, shadowOf(result.getBackground()).getCreatedFromResId());
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Report Bug CA", message.getSubject());
        assertEquals(2, message.getAllRecipients().length);
        // The message is multipart: the notes as the first part and the log file attached as the
        // second, under its own file name.
        MimeMultipart parts = (MimeMultipart) message.getContent();
        assertEquals("Reader stops at door 2", GreenMailUtil.getBody(parts.getBodyPart(0)));
        assertEquals(logs[0].getName(), parts.getBodyPart(1).getFileName());
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("Login success for user: staff"));
    }

    @Test
    public void noFileChosenOrServerDownSendsNothing() throws Exception {
        ReportBugActivity reportBug = reportBug();

        reportBug.findViewById(R.id.btn_send_email).performClick();
        // With no file selected, sending stops at this toast and no message goes out.
        assertEquals(ctx.getString(R.string.mustChooseLogFile), ShadowToast.getTextOfLatestToast());

        // Stopping the SMTP server makes the send fail, so the screen shows its error text and
        // background.
        greenMail.stop();
        ((Spinner) reportBug.findViewById(R.id.sp_log_file)).setSelection(1);
        TextView result = send(reportBug);
        assertEquals(ctx.getString(R.string.email_not_sent), result.getText().toString());
        assertEquals(R.drawable.status_error_background, shadowOf(result.getBackground()).getCreatedFromResId());
    }
}

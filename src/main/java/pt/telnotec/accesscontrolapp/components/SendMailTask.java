/*
 * Sends an email off the main thread and reports the outcome to ReportBugActivity. doInBackground
 * builds an SMTP session from system properties and a message with one text part and the given
 * file attached, then sends it. Any messaging or file error is logged and yields false.
 * onPostExecute then passes the result to the activity's setEmailResult on the main thread.
 */
package pt.telnotec.accesscontrolapp.components;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import pt.telnotec.accesscontrolapp.activities.ReportBugActivity;
import pt.telnotec.accesscontrolapp.utils.Utils;

/**
 * Mails the notes with a log file attached: execute(List<String> to, String subject,
 * CharSequence body, File attachment). The SMTP server is read from the system properties
 * "smtp.host" and "smtp.port".
 */
public class SendMailTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Receives the result in onPostExecute.
     */
    private final ReportBugActivity activity;

    public SendMailTask(ReportBugActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Boolean doInBackground(Object... params) {
        // params must follow the order in the class comment. A wrong type throws
        // ClassCastException, which is not caught.
        List<String> to = (List<String>) params[0];
        Properties properties = new Properties();
        // Falls back to the built-in host and to port 25 when the system properties are unset.
        properties.put("mail.smtp.host", System.getProperty("smtp.host", "smtp.mail.example"));
        properties.put("mail.smtp.port", System.getProperty("smtp.port", "25"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress("accesscontrol@mail.example"));
            // Each address becomes its own TO recipient. A malformed one throws AddressException,
            // a MessagingException, so nothing is sent.
            for (String address : to) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
            }
            message.setSubject((String) params[1]);

            MimeBodyPart body = new MimeBodyPart();
            // String.valueOf accepts any CharSequence and turns null into the text "null".
            body.setText(String.valueOf(params[2]));
            MimeBodyPart attachment = new MimeBodyPart();
            // Reading the file can throw IOException, which is caught below like a send failure.
            attachment.attachFile((File) params[3]);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(body);
            multipart.addBodyPart(attachment);
            message.setContent(multipart);

            // Transport.send connects, sends and closes in one blocking call, which is why it runs
            // in doInBackground.
            Transport.send(message);
            Utils.logToFile("SendMailTask", "Email sent with " + ((File) params[3]).getName());
            return true;
        } catch (MessagingException | IOException e) {
            Utils.logToFile("SendMailTask", "Email not sent: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        activity.setEmailResult(sent);
    }
}

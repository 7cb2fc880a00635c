/*
 * Holds a report to send: a subject and body, plus a file name and that file's content as a
 * string, all set by the constructor.
 */
package pt.telnotec.accesscontrolapp.Models;

public class Report {
    public String subject;
    public String body;
    public String fileName;
    public String fileContent;

    public Report(String subject, String body, String fileName, String fileContent) {
        this.subject = subject;
        this.body = body;
        this.fileName = fileName;
        this.fileContent = fileContent;
    }
}

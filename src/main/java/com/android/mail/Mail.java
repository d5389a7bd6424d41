/*
 * Setters collect the addresses, text and attached files. send then builds a fresh SMTP session
 * from them and sends one MIME message whose first part is the text and whose other parts are the
 * files. The class is also its own Authenticator, which gives the session the credentials when a
 * password is set.
 */
package com.android.mail;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An e-mail with attachments sent over SMTP. With an empty user name the sender address signs in;
 * with an empty password no sign-in is made.
 */
public class Mail extends Authenticator {

    private final String user;
    private String password;
    /**
     * Empty by default, so a Mail without a setTo call has no recipients.
     */
    private String[] to = new String[0];
    private String from = "";
    private String fromName = "";
    private String host = "";
    private String port = "25";
    private String subject = "";
    private String body = "";
    private final Multipart multipart = new MimeMultipart();

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Returns true once the server has taken the message; any refusal, authentication included,
     * throws.
     */
    public boolean send() throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        // Sign-in is requested only with a non-empty password; STARTTLS is enabled either way.
        props.put("mail.smtp.auth", String.valueOf(!password.isEmpty()));
        props.put("mail.smtp.starttls.enable", "true");
        // The connect and read timeouts are 10000 ms, so an unreachable server fails after about
        // ten seconds instead of hanging.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        Session session = Session.getInstance(props, password.isEmpty() ? null : this);

        MimeMessage msg = new MimeMessage(session);
        try {
            // The display name is encoded as UTF-8, so accented names survive in the header.
            msg.setFrom(new InternetAddress(from, fromName, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            // Each address is trimmed, so a list split on commas with spaces still parses. A
            // malformed address throws AddressException, which is a MessagingException.
            addressTo[i] = new InternetAddress(to[i].trim());
        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());

        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, "UTF-8");
        // Index 0 puts the text before any attachments that were added earlier.
        multipart.addBodyPart(text, 0);
        msg.setContent(multipart);

        Transport.send(msg);
        return true;
    }

    /**
     * Must be called before send, which sets the multipart as the content. The file is read when
     * the message is sent, so it must still exist then. The attachment is named by the last
     * component of the path only.
     */
    public void addAttachment(String filename) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new FileDataSource(filename)));
        part.setFileName(new File(filename).getName());
        multipart.addBodyPart(part);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // An empty user falls back to the sender address as the login name.
        return new PasswordAuthentication(user.isEmpty() ? from : user, password);
    }

    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

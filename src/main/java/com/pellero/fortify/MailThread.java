/*
 * Sends one email from the credential's account to the to addresses over SMTP with STARTTLS and
 * XOAUTH2, so the credential's password carries an OAuth2 token. The content is the first MIME
 * part, and each path is attached after it in array order. All the work runs on this thread, so
 * the caller gets no result and exceptions are only printed.
 */
package com.pellero.fortify;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails the pictures from the signed-in Google account over SMTP with XOAUTH2.
 */
public class MailThread extends Thread {

	private PasswordAuthentication credential;
	private String[] paths;
	private String to;
	private String subject;
	private String content;

	public MailThread(PasswordAuthentication credential, String[] paths, String to, String subject, String content) {
		this.credential = credential;
		this.paths = paths;
		this.to = to;
		this.subject = subject;
		this.content = content;
	}

	@Override
	public void run() {
		Properties props = new Properties();
		// Host and port are read from system properties at each run, so tests can aim the send at
		// a local server; the defaults are Gmail's.
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");

		try {
			Message message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(credential.getUserName()));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);

			Multipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content);
			multipart.addBodyPart(text);

			for (String path : paths) {
				MimeBodyPart picture = new MimeBodyPart();
				// The content type follows the file extension, so .jpg pictures arrive as
				// image/jpeg.
				picture.attachFile(path);
				multipart.addBodyPart(picture);
			}
			message.setContent(multipart);

			Transport.send(message, credential.getUserName(), credential.getPassword());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Holds one outgoing mail's fields as set from strings and turns them into a MIME message sent
 * through a caller's Session and Transport. The setters turn empty input into "" or null, and they
 * drop address text that does not parse. getValidity reports which required fields are present.
 * The cooked getters add a demo prefix and footers when the license is not valid, plus spacing
 * when attachments exist. sendMimeMessage fetches attachment files, chooses between a single text
 * body and nested mixed, alternative and related multiparts, sends, and then deletes the temporary
 * files.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class FileMakerMailRecord {

	/**
	 * Header names under which each sent message carries the mail id and the value of getSourceId.
	 */
	protected static final String kInternetHeaderTag_FileMakerMailID      = "fmMailId";
	protected static final String kInternetHeaderTag_SourceID             = "fmConfigurationId";
	
	/**
	 * Prepended to the subject by getCookedSubject when the license is not valid. The footer lines
	 * below are appended to the text and HTML bodies in the same case.
	 */
	static final String kDemoSubjectPrefix = "[Sent with Examplesoft AutoSender] - ";
	
	static final String kDemoFooter1 = "This message was sent with Examplesoft's AutoSender.";
	static final String kDemoFooter2 = "Find more information at www.vendor.example";

	static final String kDemoFooterHtml1 = "This message was sent with Examplesoft's AutoSender.";
	static final String kDemoFooterHtml2 = "Find more information at <a href=\"www.vendor.example\">www.vendor.example</a>";

	/**
	 * Used when setEncoding gets an empty value. US-ASCII replaces it for the subject and text
	 * body whenever they hold only plain ASCII.
	 */
	static final String kEncoding_Default = "UTF-8";
	static final String kEncoding_ASCII = "US-ASCII";

	private Source.Source2 source;
	private String mailId;
	private String subject;
	private String encoding;

	private InternetAddress from;
	private InternetAddress[] replyTo;
	private InternetAddress[] to;
	private InternetAddress[] cc;
	private InternetAddress[] bcc;

	private String body;
	private String htmlBody;

	private String[] attachmentURLs;
	
	/**
	 * Strings start as "" and addresses and attachments as null, so getValidity gives "0000" until
	 * the setters run.
	 */
	public FileMakerMailRecord(Source.Source2 source) {
		this.source = source;
		this.encoding = kEncoding_Default;
		this.from = null;
		this.replyTo = null;
		this.to = null;
		this.cc = null;
		this.bcc = null;
		this.subject = "";
		this.body = "";
		this.htmlBody = "";
		this.attachmentURLs = null;
		this.mailId = "";
	}

	/**
	 * The getValidity result when from, to, subject and mail id are all present.
	 */
	public static final String kMailValidity_NoError = "1111";
	
	/**
	 * One character per field in the fixed order from, to, subject, mail id. For example, a record
	 * with from and subject set but no parsable "to" and no mail id gives "1010".
	 */
	public String getValidity() {
		String result =
			(this.from != null ? "1" : "0") +
			(this.to != null ? "1" : "0") +
			(Utilities.isNotEmpty(this.subject) ? "1" : "0") +
			(Utilities.isNotEmpty(this.mailId) ? "1" : "0");
		return result;
	}
	
	/**
	 * Picks the first of ';', ':', ',' found past index 0, else whitespace as a regex, unless the
	 * string is one "name <address>", whose white space belongs to the name. A delimiter only at
	 * index 0 is not detected, e.g. ";a@x" splits on "\s".
	 */
	private static String guessDelimiter(final String addresses) {
		String result;
		if (Utilities.isEmpty(addresses))
			result = ";";
		else if (addresses.indexOf(";") > 0)
			result = ";";
		else if (addresses.indexOf(":") > 0)
			result = ":";
		else if (addresses.indexOf(",") > 0)
			result = ",";
		else if (addresses.indexOf("<") >= 0)
			result = ";";
		else
			result = "\\s";
		return result;
	}

	/**
	 * "\r\n" is tested before "\r" so that CRLF text is not split on the bare "\r", which would
	 * leave a "\n" at the start of each piece. Only matches past index 0 count. Empty text or text
	 * with no break gives "\n". For example, "a\r\nb" gives "\r\n".
	 */
	private static String guessEndOfLine(final String nText) {
		String result = null;
		if (Utilities.isEmpty(nText))
			result = "\n";
		else if (nText.indexOf("\r\n") > 0)
			result = "\r\n";
		else if (nText.indexOf("\r") > 0)
			result = "\r";
		else if (nText.indexOf("\n") > 0)
			result = "\n";
		else
			result = "\n";
		return result;
	}

	/**
	 * Only these two exact spellings are recognized past index 0; anything else gives "<br>".
	 */
	private String guessHtmlBreakTag(final String nText) {
		String result;
		if (nText.indexOf("<br/>") > 0)
			result = "<br/>";
		else if (nText.indexOf("<BR>") > 0)
			result = "<BR>";
		else
			result = "<br>";
		return result;
	}

	/**
	 * Only all-upper or all-lower spellings are told apart. "</Html>" gives "</html>", which
	 * getCookedHtmlBody then fails to find, so it appends its additions at the end instead.
	 */
	private String guessHtmlEndTag(final String nText) {
		String result;
		if (nText.indexOf("</HTML>") > 0)
			result = "</HTML>";
		else
			result = "</html>";
		return result;
	}

	private static InternetAddress[] getInternetAddressArrayFromString(final String addressstring) {
		InternetAddress[] result = null;
		if (!Utilities.isEmpty(addressstring)) {
			final String[] addressStringArray = addressstring.split(guessDelimiter(addressstring));
			ArrayList<InternetAddress> addresses = new ArrayList<InternetAddress>();
			for (int i = 0; i < addressStringArray.length; i++) {
				try {
					addresses.add(new InternetAddress(addressStringArray[i]));
				} catch (AddressException e) {
					// just ignore that one
				}
			}
			// Returns null rather than an empty array when the input is empty or no piece parses,
			// so callers test for null.
			if (!addresses.isEmpty()) {
				result = new InternetAddress[addresses.size()];
				for (int i = 0; i < addresses.size(); i++) {
					result[i] = addresses.get(i);
				}
			}
		}
		return result;
	}

	/**
	 * True when the string holds more than one address, split and parsed as the setters do.
	 */
	public static boolean isMultiAddressString(final String addresses) {
		InternetAddress[] result = getInternetAddressArrayFromString(addresses);
		return (result != null) && (result.length > 1);
	}

	/**
	 * Gives "datasource/occurrence@server", or "" without a source. sendMimeMessage sends it in
	 * the source-id header.
	 */
	public String getSourceId() {
		if (this.source == null)
			return "";
		else 
			return this.source.getDatasource()+"/"+this.source.getOccurrence()+"@"+this.source.getServer();
	}

	public String getEncoding() {
		return this.encoding;
	}
	public void setEncoding(final String nEncoding) {
		if (Utilities.isEmpty(nEncoding))
			this.encoding = kEncoding_Default;
		else
			this.encoding = nEncoding;
	}
	
	public String getMailId() {
		return this.mailId;
	}

	public void setMailId(final String nMailId) {
		if (Utilities.isEmpty(nMailId))
			this.mailId = "";
		else
			this.mailId = nMailId;
	}
	
	public InternetAddress getFrom() {
		return this.from;
	}

	/**
	 * Any exception while parsing leaves from null and is only logged, which turns the first
	 * getValidity flag to 0.
	 */
	public void setFrom(final String nFrom) {
		try {
			this.from = new InternetAddress(nFrom);
		} catch (Exception e) {
			Log.main.info("FileMakerRecord.setFrom: Exception thrown when using 'from'-field:" + e.toString());
			this.from = null;
		}
	}

	public InternetAddress[] getReplyTo() {
		return this.replyTo;
	}
	/**
	 * Empty input clears the field, and input where no address parses also ends up null.
	 * sendMimeMessage only sets the header when the array is non-empty.
	 */
	public void setReplyTo(final String nReplyTo) {
		if (Utilities.isEmpty(nReplyTo))
			this.replyTo = null;
		else
			try {
				this.replyTo = getInternetAddressArrayFromString(nReplyTo);
			} catch (Exception e) {
				Log.main.info("FileMakerRecord.setReplyTo: Exception thrown when using 'replyTo'-field:" + e.toString());
				this.replyTo = null;
			}
	}

	public InternetAddress[] getTo() {
		return this.to;
	}
	/**
	 * Unlike the other address setters there is no empty check here, but empty input still yields
	 * null through getInternetAddressArrayFromString.
	 */
	public void setTo(final String nTo) {
		try {
			this.to = getInternetAddressArrayFromString(nTo);
		} catch (Exception e) {
			Log.main.info("FileMakerRecord.setTo: Exception thrown when using 'to'-field:" + e.toString());
			this.to = null;
		}
	}

	public InternetAddress[] getCc() {
		return this.cc;
	}
	public void setCc(final String nCc) {
		if (Utilities.isEmpty(nCc))
			this.cc = null;
		else
			try {
				this.cc = getInternetAddressArrayFromString(nCc);
			} catch (Exception e) {
				Log.main.info("FileMakerRecord.setCc: Exception thrown when using 'cc'-field:" + e.toString());
				this.cc = null;
			}
	}

	public InternetAddress[] getBcc() {
		return this.bcc;
	}
	public void setBcc(final String nBcc) {
		if (Utilities.isEmpty(nBcc))
			this.bcc = null;
		else
			try {
				this.bcc = getInternetAddressArrayFromString(nBcc);
			} catch (Exception e) {
				Log.main.info("FileMakerRecord.setBcc: Exception thrown when using 'bcc'-field:" + e.toString());
				this.bcc = null;
			}
	}

	public String getRawSubject() {
		return this.subject;
	}

	public String getCookedSubject() {
		if (LicenseData.getInstance().getIsLicenseValid()) 
			return this.subject;
		else
			return kDemoSubjectPrefix + this.subject;
	}

	public void setRawSubject(final String nSubject) {
		if (Utilities.isEmpty(nSubject))
			this.subject = "";
		else
			this.subject = nSubject;
	}
	
	public void setRawBody(final String nBody) {
		if (Utilities.isEmpty(nBody))
			this.body = "";
		else
			this.body = nBody;
	}

	public String getRawBody() {
		return this.body;
	}

	/**
	 * A body starting with "<" counts as HTML and gives no text part; getCookedHtmlBody picks it
	 * up instead. The footer uses the body's own line break. For example, "Hi\nBye" with an
	 * invalid license and one attachment becomes "Hi\nBye\n\n" + footer1 + "\n" + footer2 +
	 * "\n\n\n". An empty body stays "" and gets no footer.
	 */
	public String getCookedBody() {
		String result = this.body;
		if (result.startsWith("<")) // this is an HTML mail
			result = "";
		if (Utilities.isNotEmpty(result)) {
			final String eol = guessEndOfLine(result);
			if (!LicenseData.getInstance().getIsLicenseValid()) {
				result = result +
					eol + eol + kDemoFooter1 + eol + kDemoFooter2 + eol;
			}
			if ((this.attachmentURLs != null) && (this.attachmentURLs.length > 0)) {
				result = result +
					eol + eol;
			}
		}
		return result;
	}

	public void setRawHtmlBody(final String nBody) {
		if (Utilities.isEmpty(nBody))
			this.htmlBody = "";
		else
			this.htmlBody = nBody;
	}

	public String getRawHtmlBody() {
		return this.htmlBody;
	}

	public String getCookedHtmlBody() {
		String result = this.htmlBody;
		// The raw body is used only when no HTML body was set and the body starts with "<", the
		// same test getCookedBody uses to drop it.
		if (Utilities.isEmpty(this.htmlBody) && (Utilities.isNotEmpty(this.body))) {
			if (this.body.startsWith("<")) // this is an HTML mail
				result = this.body;
		}

		if (Utilities.isNotEmpty(result)) {
			final String breakTag = guessHtmlBreakTag(result);
			final String endTag = guessHtmlEndTag(result);

			if (!LicenseData.getInstance().getIsLicenseValid()) {
				// The footer goes just before the end tag, and only a match past index 0 counts.
				// replaceAll treats the tag as a regex and inserts the footer before every
				// occurrence of it.
				if (result.indexOf(endTag) > 0)
					result = result.replaceAll(
							endTag,
							breakTag + breakTag +
							kDemoFooterHtml1 + breakTag + kDemoFooterHtml2 + breakTag + 
							endTag
							);
				else
					result = result +
						breakTag + breakTag + 
						kDemoFooterHtml1 + breakTag + kDemoFooterHtml2 + breakTag;
			}
			// Attachments add two break tags, placed the same way as the footer: before each end
			// tag, or else at the end.
			if ((this.attachmentURLs != null) && (this.attachmentURLs.length > 0)) {
				if (result.indexOf(endTag) > 0)
					result = result.replaceAll(
							endTag,
							breakTag + breakTag +
							endTag
							);
				else 
					result = result + breakTag + breakTag;
			}
		}
		return result;
	}
	
	public String[] getAttachmentURLs() {
		return this.attachmentURLs;
	}

	/**
	 * Each line is one attachment URL, split on the guessed line break. For example,
	 * "a.pdf\nb.pdf\n" gives two entries, because split drops trailing empty strings.
	 */
	public void setAttachmentURLs(final String nURLs) {
		final String eol = guessEndOfLine(nURLs);
		if (Utilities.isEmpty(nURLs))
			this.attachmentURLs = null;
		else
			this.attachmentURLs = nURLs.split(eol);
	}

	/**
	 * Sets the headers first, then builds the body from the cooked subject, text and HTML, then
	 * sends.
	 */
	public void sendMimeMessage(Session mailSession, Transport mailTransport) throws MessagingException {
		MimeMessage message = new MimeMessage(mailSession);

		// add header fields
		message.addHeader(FileMakerMailRecord.kInternetHeaderTag_FileMakerMailID, this.mailId);
		message.addHeader(FileMakerMailRecord.kInternetHeaderTag_SourceID, this.getSourceId());
		message.setFrom(this.from);
		message.setRecipients(Message.RecipientType.TO, this.to);
		if ((this.replyTo != null) && (this.replyTo.length > 0))
			message.setReplyTo(this.replyTo);
		if ((this.cc != null) && (this.cc.length > 0))
			message.setRecipients(Message.RecipientType.CC, this.cc);
		if ((this.bcc != null) && (this.bcc.length > 0))
			message.setRecipients(Message.RecipientType.BCC, this.bcc);
		message.setSentDate(new Date());

		final String aCookedSubject = getCookedSubject();
		// Each part gets US-ASCII when it is plain ASCII and the record's encoding otherwise. The
		// HTML part always uses the record's encoding.
		message.setSubject(
				aCookedSubject,
				(Utilities.isPlainASCIIString(aCookedSubject) ? kEncoding_ASCII : this.encoding));
		
		final String aBody = getCookedBody();
		final String aBodyEncoding = (Utilities.isPlainASCIIString(aBody) ? kEncoding_ASCII : this.encoding);
		
		final String aHtmlBody = getCookedHtmlBody();

		boolean hasOneTextPart = Utilities.isNotEmpty(aBody);
		boolean hasOneHtmlPart = Utilities.isNotEmpty(aHtmlBody);
		boolean hasNoninlineParts = false;
		boolean hasInlineParts = false;
		
		File[] tempFiles;
		File[] attachments;
		boolean[] inlines;
		if (Utilities.isEmpty(this.attachmentURLs)) {
			attachments = null;
			tempFiles = null;
			inlines = null;
		} else {
			final boolean useCacheFolder = Preferences.getGeneral().getCacheAttachments();
			
			AutoSenderAttachmentFetcher fetcher =
				new AutoSenderAttachmentFetcher(
						this.source,
						this.attachmentURLs,
						useCacheFolder
				);
			attachments = fetcher.getAttachedFiles();
			// Files the fetcher marks for deletion are removed in the finally block after sending.
			tempFiles = fetcher.getFilesToDeleteAfterUse();
			inlines = new boolean[attachments.length];
			if (attachments.length > 0) {
				if (hasOneHtmlPart) {
					for (int i=0; i < attachments.length; i++) {
						// Attachment i, counted from 0, is inline when the HTML contains
						// src="cid:attachment_(i+1)". For example, the second file is inline if
						// the HTML has src="cid:attachment_2". Without an HTML part, every
						// attachment is non-inline.
						boolean isInline = aHtmlBody.indexOf("src=\"cid:attachment_" + String.valueOf(i + 1) + "\"") >= 0;
						hasInlineParts = hasInlineParts || isInline;
						hasNoninlineParts = hasNoninlineParts || !isInline;
						inlines[i] = isInline;
					}
				} else
					hasNoninlineParts = true;
			}
		} 
		
		// A single-part text message is used only for plain text with no HTML and no attachments.
		// Any other combination builds a multipart.
		if (hasOneTextPart && !hasOneHtmlPart && !hasNoninlineParts && !hasInlineParts) {
			message.setText(aBody, aBodyEncoding);
		} else {
			BodyPart bodyPartText = null;
			if (hasOneTextPart) {
				bodyPartText = new MimeBodyPart();
				bodyPartText.setContent(aBody, "text/plain; charset=" + aBodyEncoding);
			}
			BodyPart bodyPartHtml = null;
			if (hasOneHtmlPart) {
				bodyPartHtml = new MimeBodyPart();
				if (!hasInlineParts) {
					bodyPartHtml.setContent(aHtmlBody, "text/html; charset=" + this.encoding);
				} else {
					// The HTML comes first in the related part, followed by each inline file. Each
					// file gets a Content-ID of <attachment_n>, matching the cid reference that
					// marked it inline.
					MimeMultipart mmp = new MimeMultipart("related");
					MimeBodyPart abp = new MimeBodyPart();
					abp.setContent(aHtmlBody, "text/html; charset=" + this.encoding);
					mmp.addBodyPart(abp);
					for (int i = 0; i < attachments.length; i++) {
						if (inlines[i]) { // inline attachment
							File f = attachments[i];
							abp = new MimeBodyPart();
							DataHandler dha = new DataHandler(
									new FileDataSource(f));
							abp.setDataHandler(dha);
							abp.setFileName(f.getName());
							abp.addHeader("Content-ID", "<attachment_" + String.valueOf(i + 1)
									+ ">");
							mmp.addBodyPart(abp);
						}
					}
					bodyPartHtml.setContent(mmp);
				}
			} 

			// The outer multipart is "mixed". When both bodies exist, they go into one
			// "alternative" part with plain text first and HTML second.
			MimeMultipart mixed = new MimeMultipart();
			if (hasOneTextPart && !hasOneHtmlPart) {
				mixed.addBodyPart(bodyPartText);
			} else if (hasOneHtmlPart && !hasOneTextPart) {
				mixed.addBodyPart(bodyPartHtml);
			} else if (hasOneHtmlPart && hasOneTextPart) {
				MimeMultipart alternative = new MimeMultipart("alternative");
				alternative.addBodyPart(bodyPartText);
				alternative.addBodyPart(bodyPartHtml);
				MimeBodyPart abp = new MimeBodyPart();
				abp.setContent(alternative);
				mixed.addBodyPart(abp);
			}
			// add non-inline parts of attachment
			if (hasNoninlineParts) {
				for (int i = 0; i < attachments.length; i++) {
					if (!inlines[i]) {
						File f = attachments[i];
						MimeBodyPart abp = new MimeBodyPart();
						DataHandler dha = new DataHandler(new FileDataSource(f));
						abp.setDataHandler(dha);
						abp.setFileName(f.getName());
						mixed.addBodyPart(abp);
					}
				}
			}
			message.setContent(mixed);
		}
		
		try {
			// saveChanges updates the message headers before the send. getAllRecipients covers to,
			// cc and bcc.
			message.saveChanges();
			mailTransport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Temporary files are deleted whether or not the send succeeded.
			Utilities.deleteFiles(tempFiles);
		}
	}
	
}

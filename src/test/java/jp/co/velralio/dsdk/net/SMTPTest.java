package jp.co.velralio.dsdk.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** SMTP.send() always uses port 25, so the server binds 127.0.0.1:25 (the tests run as root). */
class SMTPTest
{
	@TempDir
	Path mDir;
	private GreenMail mServer;

	@BeforeEach
	void startServer()
	{
		mServer = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mServer.start();
	}

	@AfterEach
	void stopServer()
	{
		mServer.stop();
	}

	private SMTP message()
	{
		SMTP smtp = new SMTP("127.0.0.1", "", "");
		smtp.from("device@example.com");
		smtp.to("alice@example.com");
		// The subject holds a CRLF followed by a space, which is a folded header line; unfolded,
		// it reads Status report, as the first test expects.
		smtp.subject("Status\r\n report");
		smtp.appendContents("Paper is low.\r\nToner is fine.");
		return smtp;
	}

	@Test
	void sendsAPlainMessageToEveryRecipient() throws Exception
	{
		SMTP smtp = message();
		smtp.to("bob@example.com");
		smtp.cc("carol@example.com");
		smtp.addHeader("X-Mailer", "dsdk");
		smtp.addHeader("X-Removed", "yes");
		smtp.removeHeader("X-Removed");
		smtp.send();

		MimeMessage[] received = mServer.getReceivedMessages();
		// GreenMail stores one copy per recipient: alice and bob in To plus carol in Cc give
		// three.
		assertEquals(3, received.length);
		MimeMessage mail = received[0];
		assertEquals("Status report", mail.getSubject());
		assertEquals("device@example.com", mail.getFrom()[0].toString());
		assertEquals(2, mail.getRecipients(Message.RecipientType.TO).length);
		assertEquals("carol@example.com", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("dsdk", mail.getHeader("X-Mailer", null));
		assertNull(mail.getHeader("X-Removed"));
		assertTrue(mail.getContentType().startsWith("text/plain"), mail.getContentType());
		// The content is trimmed, since a line ending may be added after the body.
		assertEquals("Paper is low.\r\nToner is fine.", ((String) mail.getContent()).trim());
	}

	@Test
	void sendsLinesThatStartWithADot() throws Exception
	{
		SMTP smtp = message();
		smtp.clearContents();
		// A line holding only a dot would end the DATA phase, and a leading dot would be stripped,
		// so the client must double leading dots for this text to arrive unchanged.
		smtp.appendContents("Paper is low.\r\n.\r\n.hidden\r\nToner is fine.");
		smtp.send();
		assertEquals("Paper is low.\r\n.\r\n.hidden\r\nToner is fine.",
				((String) mServer.getReceivedMessages()[0].getContent()).trim());
	}

	@Test
	void sendsAttachments() throws Exception
	{
		File text = mDir.resolve("notes.txt").toFile();
		Files.writeString(text.toPath(), "a text attachment\r\n");
		File binary = mDir.resolve("data.bin").toFile();
		byte[] data = new byte[2000];
		for (int i = 0; i < data.length; i++) {
			// Since 7 is odd, the values cycle through all 256 byte values, so any text-mode
			// handling of the attachment would show.
			data[i] = (byte) (i * 7);
		}
		Files.write(binary.toPath(), data);

		SMTP smtp = message();
		smtp.addHeader("X-Mailer", "dsdk");
		smtp.attach(text.getPath());
		smtp.attach(binary.getPath());
		// A missing file fails at attach time and adds no part, so the part count below stays at
		// three.
		assertThrows(FileNotFoundException.class, () -> smtp.attach(mDir.resolve("missing.txt").toString()));
		smtp.send();

		MimeMessage mail = mServer.getReceivedMessages()[0];
		assertTrue(mail.getContentType().startsWith("multipart/mixed"), mail.getContentType());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		// Part 0 is the body text, followed by the attachments in the order they were attached.
		assertEquals(3, parts.getCount());
		assertEquals("Paper is low.\r\nToner is fine.", ((String) parts.getBodyPart(0).getContent()).trim());
		BodyPart part = parts.getBodyPart(1);
		assertEquals("notes.txt", part.getFileName());
		assertTrue(part.getContentType().startsWith("text/plain"), part.getContentType());
		assertArrayEquals(Files.readAllBytes(text.toPath()), part.getInputStream().readAllBytes());
		part = parts.getBodyPart(2);
		assertEquals("data.bin", part.getFileName());
		// The .bin name is expected to map to no known type and fall back to
		// application/octet-stream.
		assertTrue(part.getContentType().startsWith("application/octet-stream"), part.getContentType());
		assertArrayEquals(data, part.getInputStream().readAllBytes());
	}
}

/*
 * Exercises the FTP client against an in-process FakeFtpServer whose in-memory Unix file system
 * gives user alice the home directory /home/alice, holding notes.txt. Each test gets a fresh
 * server and an already logged-in client from startServer, drives the client, and checks results
 * by reading the fake file system directly through remote, not through FTP. stopServer disconnects
 * the client before stopping the server, so it also runs after tests that have already
 * disconnected.
 */
package jp.co.velralio.dsdk.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.mockftpserver.stub.command.StorCommandHandler;

class FTPTest
{
	/**
	 * JUnit creates and deletes this directory for each test; the local files for get and put live
	 * here.
	 */
	@TempDir
	Path mDir;
	private FakeFtpServer mServer;
	private UnixFakeFileSystem mFiles;
	private FTP mFtp;

	@BeforeEach
	void startServer() throws Exception
	{
		mFiles = new UnixFakeFileSystem();
		mFiles.add(new DirectoryEntry("/home/alice"));
		mFiles.add(new FileEntry("/home/alice/notes.txt", "first line\nsecond line\n"));
		mServer = new FakeFtpServer();
		// Port 0 lets the server pick a free port; getServerControlPort after start returns the
		// port actually bound, which is why the client is built only after start.
		mServer.setServerControlPort(0);
		mServer.addUserAccount(new UserAccount("alice", "secret", "/home/alice"));
		mServer.setFileSystem(mFiles);
		mServer.start();
		// Tests use mFtp without calling connect, so this constructor is expected to connect and
		// log in.
		mFtp = new FTP("127.0.0.1", mServer.getServerControlPort(), "alice", "secret");
	}

	@AfterEach
	void stopServer() throws Exception
	{
		// refusesCallsAfterDisconnect has already disconnected mFtp, so disconnect on a closed
		// client must not throw.
		mFtp.disconnect();
		mServer.stop();
	}

	private byte[] remote(String path) throws Exception
	{
		// Reads the stored bytes straight from the fake file system, bypassing FTP; the cast fails
		// for a directory, so pass only file paths.
		return ((FileEntry) mFiles.getEntry(path)).createInputStream().readAllBytes();
	}

	@Test
	void logsInThroughConnectAndRejectsAWrongPassword() throws Exception
	{
		FTP ftp = new FTP();
		ftp.connect("127.0.0.1", mServer.getServerControlPort(), "alice", "secret");
		assertNotNull(ftp.listCurrentDir());
		ftp.disconnect();

		FtpException e = assertThrows(FtpException.class,
				() -> new FTP().connect("127.0.0.1", mServer.getServerControlPort(), "alice", "wrong"));
		// 530 is the FTP reply for a failed login, and the exception is expected to carry the
		// server's code.
		assertEquals(530, e.getReplyCode());
	}

	@Test
	void changesListsAndMakesDirectories() throws Exception
	{
		// Relative names resolve against the login directory /home/alice.
		mFtp.makeDirectory("reports");
		assertTrue(mFiles.isDirectory("/home/alice/reports"));
		// The file is added directly to the fake file system so the listing has exactly one known
		// entry.
		mFiles.add(new FileEntry("/home/alice/reports/june.txt", "june"));
		mFtp.setCurrentDirectory("reports");
		String[] listing = mFtp.listCurrentDir();
		assertEquals(1, listing.length);
		// A listing line may carry more than the name, so only its ending is checked.
		assertTrue(listing[0].endsWith("june.txt"), listing[0]);
	}

	@Test
	void getsAndPutsBinaryFiles() throws Exception
	{
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			// Multiplying by the odd number 31 cycles through every byte value, including 10 and
			// 13, so any line-ending translation in binary mode would change the content.
			data[i] = (byte) (i * 31);
		}
		File local = mDir.resolve("data.bin").toFile();
		Files.write(local.toPath(), data);
		mFtp.put(local.getPath(), "data.bin");
		assertArrayEquals(data, remote("/home/alice/data.bin"));

		File back = mDir.resolve("back.bin").toFile();
		mFtp.get(back.getPath(), "data.bin");
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@Test
	void getsAndPutsAsciiFiles() throws Exception
	{
		mFtp.setTransferType(FTP.FTP_TYPE_ASCII);
		File local = mDir.resolve("notes.txt").toFile();
		mFtp.get(local.getPath(), "notes.txt");
		// readAllLines accepts LF or CRLF endings, so this checks the text, not which ending the
		// client wrote.
		assertEquals(Arrays.asList("first line", "second line"), Files.readAllLines(local.toPath()));

		Files.write(local.toPath(), "one\ntwo\n".getBytes(StandardCharsets.US_ASCII));
		mFtp.put(local.getPath(), "copy.txt");
		// An ASCII upload is expected to turn each LF into CRLF: the eight bytes on disk become
		// ten on the server.
		assertEquals("one\r\ntwo\r\n", new String(remote("/home/alice/copy.txt"), StandardCharsets.US_ASCII));
	}

	@Test
	void writesAndReadsAnOpenFile() throws Exception
	{
		byte[] data = "streamed contents".getBytes(StandardCharsets.US_ASCII);
		mFtp.openFile("stream.txt", FTP.FTP_WRITE, FTP.FTP_TYPE_BINARY);
		mFtp.write(data, data.length);
		mFtp.closeFile();
		assertArrayEquals(data, remote("/home/alice/stream.txt"));

		mFtp.openFile("stream.txt", FTP.FTP_READ, FTP.FTP_TYPE_BINARY);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// An eight-byte buffer makes the 17-byte content arrive as reads of 8, 8 and 1, followed
		// by a non-positive count at end of file.
		byte[] buffer = new byte[8];
		int read;
		while ((read = mFtp.read(buffer, buffer.length)) > 0) {
			got.write(buffer, 0, read);
		}
		mFtp.closeFile();
		assertArrayEquals(data, got.toByteArray());
	}

	@Test
	void leavesNoFileOpenAfterARefusedTransfer() throws Exception
	{
		File local = mDir.resolve("local.txt").toFile();
		Files.writeString(local.toPath(), "local copy\n");
		// Each failure is tried in both transfer types, since each type may take its own code
		// path.
		for (String type : new String[] {FTP.FTP_TYPE_BINARY, FTP.FTP_TYPE_ASCII}) {
			mFtp.setTransferType(type);
			assertThrows(FtpException.class, () -> mFtp.get(local.getPath(), "missing.txt"));
			// A listing after each failure shows that the control connection is not left waiting
			// on an unfinished transfer.
			assertNotNull(mFtp.listCurrentDir());
			assertThrows(FtpException.class, () -> mFtp.put(local.getPath(), "nodir/copy.txt"));
			assertNotNull(mFtp.listCurrentDir());
			// A missing local file must fail before anything reaches the server; the next line
			// checks that notes.txt kept its contents.
			assertThrows(FileNotFoundException.class, () -> mFtp.put(mDir.resolve("none.txt").toString(), "notes.txt"));
			assertEquals("first line\nsecond line\n", new String(remote("/home/alice/notes.txt"), StandardCharsets.US_ASCII));
		}
	}

	@Test
	void reportsAFailedUploadWhenTheFileIsClosed() throws Exception
	{
		// A stub STOR handler replaces the fake one on the running server and answers the transfer
		// with the final reply 452.
		StorCommandHandler diskFull = new StorCommandHandler();
		diskFull.setFinalReplyCode(452);
		mServer.setCommandHandler(CommandNames.STOR, diskFull);
		mFtp.openFile("full.txt", FTP.FTP_WRITE, FTP.FTP_TYPE_BINARY);
		mFtp.write(new byte[10], 10);
		// The write succeeds locally; the 452 arrives only with the final reply, so closeFile is
		// where the error must surface.
		assertEquals(452, assertThrows(FtpException.class, mFtp::closeFile).getReplyCode());
	}

	@Test
	void refusesCallsAfterDisconnect() throws Exception
	{
		mFtp.disconnect();
		assertThrows(FtpNotConnectedException.class, () -> mFtp.setCurrentDirectory("/"));
		assertThrows(FtpNotConnectedException.class, () -> mFtp.listCurrentDir());
	}
}

/*
 * Runs WelvaLio.main on temporary folders and checks the copied files and the stderr behaviour. A
 * line is dropped when its second tab-separated field is exactly 4, line endings become LF, and
 * raw bytes survive. A missing option or an absent output folder prints usage, while I/O failures
 * propagate as exceptions.
 */
package welvalio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WelvaLioTest {

	@TempDir
	Path dir;

	@Test
	public void copiesTreeWithoutDroppedLines() throws Exception {
		Path in = dir.resolve("in"), out = dir.resolve("out");
		Files.createDirectories(in.resolve("sub"));
		Files.createDirectories(out);
		// "a 4 b" and "4 4 4" must vanish; "notab" has no tab and stays; CRLF comes out as LF.
		Files.writeString(in.resolve("one.txt"), "a\t4\tb\r\nk\u00e9ep\t5\tx\r\nnotab\n4\t4\t4\n");
		// A lone 0xe9 byte is not valid UTF-8, and the expected output keeps it unchanged.
		Files.write(in.resolve("sub/latin.txt"), new byte[] {'c', (byte) 0xe9, '\t', '4', '\t', '\n', 'c', (byte) 0xe9, '\n'});
		Files.writeString(in.resolve("sub/two.txt"), "x\t4\ty\nz\t44\tw");
		// The longer old file proves the output is fully replaced, with no leftover tail.
		Files.writeString(out.resolve("one.txt"), "an older and much longer file\nsecond line\nthird line\n");

		// Equal descriptor counts in /proc before and after mean main closed every stream it
		// opened.
		int openFiles = new File("/proc/self/fd").list().length;
		WelvaLio.main(new String[] {"-i", in.toString(), "--output", out.toString()});
		assertEquals(openFiles, new File("/proc/self/fd").list().length);

		assertEquals("k\u00e9ep\t5\tx\nnotab\n", Files.readString(out.resolve("one.txt")));
		assertArrayEquals(new byte[] {'c', (byte) 0xe9, '\n'}, Files.readAllBytes(out.resolve("sub/latin.txt")));
		// "44" is not "4", so this line stays, and the unterminated last line gains a newline.
		assertEquals("z\t44\tw\n", Files.readString(out.resolve("sub/two.txt")));
	}

	@Test
	public void printsUsageOnMissingOptionOrBadPath() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in space"));
		Files.writeString(in.resolve("f.txt"), "line\n");
		Path out = dir.resolve("out");
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			WelvaLio.main(new String[] {"-i", in.toString()});
			String usage = err.toString();
			assertTrue(usage.contains("-i --input\tInput folder [required]"), usage);
			assertTrue(usage.contains("-o --output\tOutput folder [required]"), usage);
			err.reset();
			// The output folder does not exist yet, and the same usage text is expected as for the
			// missing option.
			WelvaLio.main(new String[] {"-i", in.toString(), "-o", out.toString()});
			assertEquals(usage, err.toString());
			err.reset();
			// I/O errors are thrown, not shown as usage
			assertThrows(NoSuchFileException.class, () -> WelvaLio.main(new String[] {"-i", dir.resolve("none").toString(), "-o", out.toString()}));
			Files.createDirectories(dir.resolve("ok"));
			Files.writeString(dir.resolve("ok/f.txt"), "line\n");
			Path file = Files.writeString(dir.resolve("file"), "");
			assertThrows(FileSystemException.class, () -> WelvaLio.main(new String[] {"-i", dir.resolve("ok").toString(), "-o", file.toString()}));
			assertEquals("", err.toString());
		} finally {
			System.setErr(stderr);
		}
		// None of these calls may create the output folder.
		assertFalse(Files.exists(out));
	}

}

/*
 * Tests for the submission validator that build zips in memory with nested zips and settings
 * files, write them to a temporary folder and check what the validator reports. Most tests call
 * the command-line entry point through run, which captures standard output and checks the text it
 * prints. One test calls SubmissionValidation directly to show that a second validation reports
 * only its own zips. The last test covers FileFinder's lookup of a single entry's content.
 */
package eag.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eag.util.FileFinder;

/**
 * Runs the validator's jobs on zips made in a temporary folder.
 */
class SubmissionValidatorTest {

	@TempDir
	Path dir;

	/** Entries given as name, content pairs; a content is a String or the bytes of a nested zip. */
	private static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Reads the arguments two at a time, so an odd count throws an index exception on the
			// last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				// A byte[] content is stored unchanged, so a nested zip stays readable; a String
				// uses the platform charset.
				out.write(entries[i + 1] instanceof byte[] b ? b : ((String) entries[i + 1]).getBytes());
			}
		}
		return bytes.toByteArray();
	}

	private String file(String name, byte[] content) throws IOException {
		return Files.write(dir.resolve(name), content).toString();
	}

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Auto-flush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(captured, true));
		try {
			SubmissionValidator.main(args);
		} finally {
			// Restoring in finally keeps later tests printing to the console even when main
			// throws.
			System.setOut(out);
		}
		return captured.toString();
	}

	private String template() throws IOException {
		// The settings file sits in proj, so the expected output treats .txt entries under proj as
		// additional, and those elsewhere as ignored.
		return file("template.zip", zip("proj/.submission_validator", ".txt\n", "proj/Main.java", "class Main {}",
				"proj/lib.zip", zip("inner/A.java", "a", "inner/B.java", "b")));
	}

	@Test
	void validatesNestedZipsAgainstTheSettingsFolder() throws IOException {
		String template = template();
		String submission = file("submission.zip", zip("proj/Main.java", "class Main { int x; }", "proj/notes.txt",
				"n", "doc/notes.txt", "n", "proj/lib.zip", zip("inner/A.java", "a", "inner/extra.txt", "e")));

		String output = run(template, submission);
		// Entries inside a nested zip are reported as the outer name, a colon and the inner name.
		assertTrue(output.contains("additional entry: proj/notes.txt\nadditional entry: proj/lib.zip: inner/extra.txt\n\n"
				+ "Submission contains 2 additional entries."), output);
		assertTrue(output.contains("ignored entry: doc/notes.txt\n\nSubmission contains 1 ignored entry."), output);
		assertTrue(output.contains("missing entry: proj/lib.zip: inner/B.java\n\n"
				+ "*** 1 Entry is missing in the submission zip file! ***"), output);

		// A byte-for-byte copy of the template has no additional, ignored or missing entries.
		String complete = file("complete.zip", Files.readAllBytes(Path.of(template)));
		assertTrue(run(template, complete).endsWith("+++ The submission contains the expected directory structure. +++\n"));

		// CRLF settings in a folder and at the root; two nested zips with the same name.
		template = file("t2.zip", zip("a/.submission_validator", ".md\r\n", ".submission_validator", ".txt\r\n",
				"a/lib.zip", zip("X.java", "x"), "b/lib.zip", zip("Y.java", "y")));
		output = run(template, file("s2.zip", zip("a/lib.zip", zip("X.java", "x"), "b/lib.zip", zip("Z.java", "z"),
				"n.txt", "n", "a/m.md", "m", "m.md", "m")));
		// Each folder's settings apply only to that folder, so a/m.md is additional but the root
		// m.md is ignored.
		assertTrue(output.startsWith("\nInformation:\nadditional entry: n.txt\nadditional entry: a/m.md\n"), output);
		assertTrue(output.contains("ignored entry: b/lib.zip: Z.java\nignored entry: m.md\n"), output);
		// Both nested zips are named lib.zip, and each is compared with its own template
		// counterpart.
		assertTrue(output.contains("missing entry: b/lib.zip: Y.java\n\n*** 1 Entry"), output);
	}

	@Test
	void detailAddsMatchingAndMultipleEntries() throws IOException {
		String template = file("template.zip", zip("p/src/Main.java", "a"));
		String submission = file("submission.zip", zip("p/src/Main.java", "b", "p/src/old/Main.java", "c"));

		String detailed = run("-d", template, submission);
		assertTrue(detailed.contains("ok: p/src/Main.java"), detailed);
		assertTrue(detailed.contains("Multiple entries:\np/src/Main.java\np/src/old/Main.java\n"), detailed);
		String plain = run(template, submission);
		// Without -d, neither matching entries nor the list of entries sharing a name is printed.
		assertFalse(plain.contains("Multiple entries:") || plain.contains("ok: "), plain);
	}

	@Test
	void helpAndUsage() {
		assertTrue(run("-h").contains("usage: SubmissionValidator [options] exercise-template-zip submission-zip"));
		assertTrue(run("template.zip").contains("Run the tool with 2 arguments:"));
	}

	@Test
	void errors() throws IOException {
		String template = template();
		assertTrue(run(template, dir.resolve("none.zip").toString())
				.startsWith("*** Submission zip file none.zip does not exist. ***"));
		assertTrue(run(template, file("submission.txt", zip("a", "a")))
				.startsWith("*** Submission file: Zip file is required! ***"));
		// A file that cannot be read as a zip still ends with the failure banner rather than an
		// exception.
		assertTrue(run(template, file("corrupt.zip", "no zip".getBytes())).endsWith("***  Validation failed! ***\n"));
	}

	@Test
	void repeatedCallsSeeOnlyTheirOwnZips() throws IOException {
		// The result is discarded; this call only loads other zips before the second call.
		SubmissionValidation.validateSubmission(new File(template()),
				new File(file("first.zip", zip("proj/notes.txt", "n", "doc/notes.txt", "n"))), false);

		String[] second = SubmissionValidation.validateSubmission(new File(file("t2.zip", zip("a/X.java", "x"))),
				new File(file("s2.zip", zip("a/X.java", "x", "a/Y.java", "y"))), false);
		// Only a/Y.java is reported, so entries from the first call's zips must not carry over.
		assertEquals(Arrays.asList("", "Information:", "additional entry: a/Y.java", "",
				"Submission contains 1 additional entry.", "", "+++ The submission contains the expected directory structure. +++"),
				Arrays.asList(second));
	}

	@Test
	void readFileInZipMatchesRegexOrSuffix() throws IOException {
		File zip = new File(file("files.zip", zip("res/base/test.txt", "hello", "other.md", "other")));
		assertEquals("hello", FileFinder.readFileInZip(zip, "res/.*/test\\.txt"));
		// A plain name also matches an entry that ends with it; no match gives null.
		assertEquals("hello", FileFinder.readFileInZip(zip, "test.txt"));
		assertNull(FileFinder.readFileInZip(zip, "none.txt"));
	}
}

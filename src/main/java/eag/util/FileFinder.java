package eag.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Looks up a single entry of a zip file by pattern and returns its text.
 */
public class FileFinder {

	/**
	 * Returns the content of the specified file (using a regular expression) in a
	 * Zip file. If the file could be found, the content will be returned. If the
	 * file could not be found, the method will return null.
	 * 
	 * Regular expressions will be matched against the FULL path/name of the file,
	 * e.g. resources/base/test.txt.
	 * 
	 * If the given file could not be found, null will be returned.
	 * 
	 * @param zipFile     The zip file to be searched
	 * @param regexSearch The regular expression to search for the given file
	 * @return String containing the content of the file if the specified file
	 *         (using a regular expression) could be found. null otherwise.
	 */
	public static String readFileInZip(File zipFile, String regexSearch) {
		try (ZipFile zip = new ZipFile(zipFile)) {
			List<? extends ZipEntry> entries = Collections.list(zip.entries());
			List<ZipEntry> matchingEntries = new ArrayList<>();

			for (ZipEntry entry : entries) {
				// Entries under a __MACOSX path never count as matches, not even in the count of
				// duplicates.
				if (entry.getName().contains("__MACOSX"))
					continue;
				// A name matches if the whole name matches the regex or, failing that, if it ends
				// with the pattern taken as plain text. So "test.txt" finds
				// "resources/base/test.txt".
				if (entry.getName().matches(regexSearch))
					matchingEntries.add(entry);
				else if (entry.getName().endsWith(regexSearch))
					matchingEntries.add(entry);
			}

			if (matchingEntries.isEmpty()) {
				System.out.println("Warning: Zip file '" + zipFile + "' contains no entry matching pattern '"
						+ regexSearch + "'.");
				System.out.println("All entries (is one roughly matching?):");
				for (ZipEntry entry : entries) {
					System.out.println("\t" + entry);
				}
				return null;
			}

			// Several matches only cause a warning. The first matching entry in zip order is the
			// one read.
			if (matchingEntries.size() > 1) {
				System.out.println("Warning: Zip file '" + zipFile
						+ "' contains more than one entry matching pattern '" + regexSearch + "'.");
				System.out.println("All matching entries:");
				for (ZipEntry matchingEntry : matchingEntries) {
					System.out.println("\t" + matchingEntry);
				}
			}

			InputStream inputStream = zip.getInputStream(matchingEntries.get(0));
			// Decoded with the platform default charset.
			return IOUtils.toString(inputStream, Charset.defaultCharset());
		} catch (IOException e) {
			// A read failure also returns null, after a message that tells it from no match.
			System.out.println("Warning: Zip file '" + zipFile + "' could not be read: " + e.getMessage());
			return null;
		}
	}
}

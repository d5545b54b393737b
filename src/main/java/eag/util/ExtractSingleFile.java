package eag.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a single entry of a zip file, found by its name, to a file.
 */
public class ExtractSingleFile {

	/**
	 * Writes the entry of the zip file with the given name to the destination file. Nothing is
	 * written when the zip file has no such entry.
	 * 
	 * @param destination The file to be written
	 * @param zipFilePath The zip file to be read
	 * @param entryName   The full name of the entry, with its directories
	 * @throws IOException if the zip file cannot be read or the destination cannot be written
	 */
	public static void extractSingleFile(String destination, String zipFilePath, String entryName) throws IOException {
		try (ZipFile zip = new ZipFile(zipFilePath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry != null) {
				try (InputStream inputStream = zip.getInputStream(entry)) {
					Files.copy(inputStream, Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}

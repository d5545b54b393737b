package eag.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a single entry of a zip file, found by its file name, to a file.
 */
public class ExtractSingleFile {

	/**
	 * Writes the first entry of the zip file whose file name (the last part of its path) equals
	 * the given name to the destination file. Nothing is written when no entry has that name.
	 * 
	 * @param destination The file to be written
	 * @param zipFilePath The zip file to be read
	 * @param fileName    The file name of the entry, without its directories
	 * @throws IOException if the zip file cannot be read or the destination cannot be written
	 */
	public static void extractSingleFile(String destination, String zipFilePath, String fileName) throws IOException {
		try (ZipFile zip = new ZipFile(zipFilePath)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (!entry.isDirectory() && Paths.get(entry.getName()).getFileName().toString().equals(fileName)) {
					try (InputStream inputStream = zip.getInputStream(entry)) {
						Files.copy(inputStream, Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
					}
					return;
				}
			}
		}
	}
}

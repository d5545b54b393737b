package eag.validation;

import eag.util.ExtractSingleFile;
import eag.util.FileFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Structure validation of a submission zip file against an exercise template
 * zip file.
 */
public class SubmissionValidation {

	private static List<String> additionalEntries = new ArrayList<String>();
	private static List<String> missingEntries = new ArrayList<String>();
	private static List<String> ignoredEntries = new ArrayList<String>();
	/**
	 * The second element is either the entry's CRC or POSSIBLY_TEMPLATE.
	 */
	private static List<String[]> matchingEntries = new ArrayList<String[]>();

	private static List<String[]> templateEntries = new ArrayList<String[]>();
	private static List<String[]> submissionEntries = new ArrayList<String[]>();

	private static List<String> ignoredSuffixes = new ArrayList<String>();
	private static HashMap<String, ArrayList<String>> multipleEntries = new HashMap<String, ArrayList<String>>();

	/**
	 * Maps each line of a settings file to the directory prefixes of the settings files that
	 * listed it.
	 */
	private static HashMap<String, ArrayList<String>> validSuffixes = new HashMap<String, ArrayList<String>>();

	private static String templatedestination = "";
	private static String submissiondestination = "";

	private static final String VALIDATOR_SETTINGS_FILE = ".submission_validator";
	/**
	 * Marks a submission entry whose content likely matches the template file.
	 */
	private static final String POSSIBLY_TEMPLATE = "T";

	/**
	 * Validate the given template and submission zip file.
	 * @param exerciseTemplate The zip file with the template
	 * @param studentSubmission The zip file with the submission
	 * @param detail Show detailed information
	 * @return A list of results. 
	 */
	public static String[] validateSubmission(File exerciseTemplate, File studentSubmission, boolean detail) {

		// Validate and create result strings
		List<String> resultStrings = validate(exerciseTemplate, studentSubmission, detail);

		// Convert and return array of strings
		return resultStrings.toArray(new String[0]);
	
	}
	
	/**
	 * Any nonzero count adds the "Information:" header to the result.
	 */
	private static int possiblyTemplateCounter = 0;
	
	private static List<String> validate(File template, File submission, boolean detail) {

		// Each validation starts empty, so repeated calls see only their own zips.
		additionalEntries.clear();
		missingEntries.clear();
		ignoredEntries.clear();
		matchingEntries.clear();
		templateEntries.clear();
		submissionEntries.clear();
		ignoredSuffixes.clear();
		multipleEntries.clear();
		validSuffixes.clear();
		possiblyTemplateCounter = 0;

		// Class files and the settings file itself take no part in the comparison.
		ignoredSuffixes.add(".class");
		ignoredSuffixes.add(VALIDATOR_SETTINGS_FILE);
		
		List<String> result = new ArrayList<String>();
		boolean exexist;
		boolean subexist;
		exexist = template.exists();
		subexist = submission.exists();

		// Check if zip file has been entered
		boolean ret = false;
		// Both files must exist and end in .zip before any zip is opened. Otherwise only the error
		// lines are returned.
		if (exexist == true && (subexist == true)) {
			if (template.getName().endsWith(".zip") == false) {
				result.add("*** " + "Exercise template file: " + "Zip file is required! ***");
				ret = true;
			} else {
				// Directory for temporary nested extracts. It is empty when the file was given
				// without a directory.
				templatedestination = (template.getParent() != null ? template.getParent() : "");
			}
			if (submission.getName().endsWith(".zip") == false) {
				result.add("*** " + "Submission file: " + "Zip file is required! ***");
				ret = true;
			} else {
				// A distinct object even when empty: extractAll tells the template's destination from
				// the submission's by identity.
				submissiondestination = (submission.getParent() != null ? submission.getParent() : new String(""));
			}
		} else {
			if (exexist == false) {
				result.add("*** " + "Exercise template zip file does not exist. ***");
			}
			if (subexist == false) {
				result.add("*** " + "Submission zip file does not exist. ***");
			}
			ret = true;
		}
		if (ret)
			return result;

		int validation_return = validateZip(template, submission);

		if (validation_return == -1) {
			result.add("***  Validation failed! ***");
			return result;
		}
		setmultipleEntries(validSuffixes);

		// Create result list

		if (!(additionalEntries.isEmpty()) || !(ignoredEntries.isEmpty()) || possiblyTemplateCounter > 0) {
			result.add("");			
			result.add("Information:");
		}

		// Print the matching entries, in detailed mode
		if (detail) {
			if (!(matchingEntries.isEmpty())) {
				for (String[] matchingentry : matchingEntries) {
					result.add("ok: " + matchingentry[0]);
				}
				result.add("");
			}
		}
		
		// Print the additional entries.
		if (!(additionalEntries.isEmpty())) {
			for (String additionalentry : additionalEntries) {
				result.add("additional entry: " + additionalentry);
			}
		}
		if (!(additionalEntries.isEmpty())) {
			if (additionalEntries.size() == 1) {
				result.add("");
				result.add("Submission contains " + additionalEntries.size() + " additional entry.");
			} else {
				result.add("");
				result.add("Submission contains " + additionalEntries.size() + " additional entries.");
			}
		}

		// Print the ignored entries.
		if (!(ignoredEntries.isEmpty())) {
			result.add("");
			for (String ignoredentry : ignoredEntries) {
				result.add("ignored entry: " + ignoredentry);
			}
		}
		if (!(ignoredEntries.isEmpty())) {
			if (ignoredEntries.size() == 1) {
				result.add("");
				result.add("Submission contains " + ignoredEntries.size() + " ignored entry.");
			} else {
				result.add("");
				result.add("Submission contains " + ignoredEntries.size() + " ignored entries.");
			}
		}

		// Print the multiple entries, in detailed mode
		if (detail) {
			if (!(multipleEntries.isEmpty())) {
				boolean header = true;
				for (String key : multipleEntries.keySet()) {
					// Only names seen more than once are printed. HashMap order leaves the group
					// order unspecified.
					if (multipleEntries.get(key).size() > 1) {
						for (String value : multipleEntries.get(key)) {
							if (header) {
								result.add("");
								result.add("Multiple entries:");
								header = false;
							}
							result.add(value);
						}
						result.add("");
					}
				}
			}
		}
		
		//Print the missing entries.
		if (!(missingEntries.isEmpty())) {
			result.add("");
			result.add("Warnings:");
			for (String missingentry : missingEntries) {
				result.add("missing entry: " + missingentry);
			}
		}
		// The success line depends only on missing entries. Additional or ignored entries do not
		// prevent it.
		if (!(missingEntries.isEmpty())) {
			if (missingEntries.size() == 1) {
				result.add("");
				result.add("*** " + missingEntries.size() + " Entry is missing in the submission zip file! ***");
				result.add("");
				result.add("*** Please check your submission! ***");
			} else {
				result.add("");
				result.add("*** " + missingEntries.size() + " Entries are missing in the submission zip file! ***");
				result.add("");
				result.add("*** Please check your submission! ***");
			}
		} else {
			result.add("");
			result.add("+++ The submission contains the expected directory structure. +++");
		}

		return result;
	}

	/**
	 * Returns the index of the first entry whose path exactly equals the pattern, or -1. CRCs are
	 * not compared.
	 */
	private static int isContained(List<String[]> pathentries, String pattern) {
		int contain = -1;

		for (int i = 0; i < pathentries.size(); i++) {
			if ((pathentries.get(i)[0]).contentEquals(pattern)) {
				contain = i;
				break;
			}
		}
		return contain;
	}

	/**
	 * Returns 0 on success and -1 when either zip cannot be read. The template is walked first so
	 * that its settings suffixes are known before submission entries are classified.
	 */
	private static int validateZip(File templateZip, File submissionZip) {

		try (ZipFile submissionzip = new ZipFile(submissionZip)) {

			try {
				ZipFile templatezip = new ZipFile(templateZip);

				// For an empty template, no entries are compared and 0 is returned.
				if (templatezip.size() > 0) {

					List<? extends ZipEntry> submissionentries = Collections.list(submissionzip.entries());
					List<? extends ZipEntry> templateentries = Collections.list(templatezip.entries());

					for (ZipEntry tempentry : templateentries) {

						// Get valid suffixes from .submission_validator
						if (tempentry.getName().endsWith(VALIDATOR_SETTINGS_FILE)) {
							// The settings file is read before the ignore check because ignore()
							// drops entries ending in the settings file name.
							setvalidSuffixes(validSuffixes, tempentry, templateZip, "");
						}

						// Store validated template entries
						if (!ignore(tempentry)) {
							if (tempentry.getName().endsWith(".zip")) {
								// variable to check, if zip file in zip file has a corresponding entry in the
								// student submission
								templateEntries.add(new String[] { tempentry.getName(),
										String.valueOf(tempentry.getCrc()) });
								// derive file name to deal with file extraction
								Path p = Paths.get(tempentry.getName());
								String tzipFileName = p.getFileName().toString();
								Date date = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS");

								// variable template zip file to create corresponding file name when the nested
								// zip file has been extracted from the template
								String ttempdest;
								if (templatedestination.contentEquals("")) {
									// A millisecond timestamp before the file name keeps temporary
									// extracts of nested zips that share a name apart.
									ttempdest = sdf.format(date) + "_" + tzipFileName;
								} else {
									ttempdest = templatedestination + File.separator + sdf.format(date) + "_"
											+ tzipFileName;
								}

								try {
									// Extract nested zip file from template
									ExtractSingleFile.extractSingleFile(ttempdest, templateZip.toPath().toString(),
											tempentry.getName());
									// Add entries of the nested zip file
									// Template directory and file name of the nested zip
									File ttemp = new File(ttempdest);
									// Contents of a nested template zip are stored with the prefix
									// "outer.zip: ". Because templatedestination is passed,
									// settings files inside nested template zips are also read.
									templateEntries.addAll(extractAll(ttemp,
											tempentry.getName() + ": ", templatedestination));
									// Delete temporary created zip file
									ttemp.delete();
								} catch (IOException e) {
									System.out.println("Reading template zip file: Skipping extraction " + tzipFileName
											+ " from " + templateZip.toPath().toString());
									System.out.println("The list of results may be incomplete.");
								}
							} else {
								templateEntries.add(
										new String[] { tempentry.getName(), String.valueOf(tempentry.getCrc()) });
							}
						}
					}

					// Store validated submission entries
					for (ZipEntry subentry : submissionentries) {
						if (!ignore(subentry)) {
							if (subentry.getName().endsWith(".zip")) {
								// variable to handle correctly nested zipped folders
								String submissionParent = "";
								// variable to check, if zip file in zip file has a corresponding entry in the
								// student template
								submissionEntries.add(new String[] { (submissionParent + subentry.getName()),
										String.valueOf(subentry.getCrc()) });
								// The prefix is set after the zip entry itself is stored. The
								// nested zip is listed under its own path, and its contents appear
								// as "name.zip: inner/path".
								submissionParent = subentry.getName() + ": ";
								// derive file name to deal with file extraction
								Path p = Paths.get(subentry.getName());
								String szipFileName = p.getFileName().toString();
								Date date = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS");
								// variable submission to create corresponding file name when the nested zip file
								// has been extracted from the submission
								String sdest;
								if (submissiondestination.contentEquals("")) {
									sdest = sdf.format(date) + "-" + szipFileName;
								} else {
									sdest = submissiondestination + File.separator + sdf.format(date) + "-"
											+ szipFileName;
								}

								try {
									// Extract nested zip file from submission
									ExtractSingleFile.extractSingleFile(sdest, submissionZip.toPath().toString(),
											subentry.getName());
									// Add entries of the nested zip file
									// Submission directory and file name of the nested zip
									File ssub = new File(sdest);
									submissionEntries.addAll(extractAll(ssub, submissionParent, submissiondestination));
									// Delete temporary created zip file
									ssub.delete();
								} catch (IOException e) {
									System.out.println("Reading submission zip file: Skipping extraction " + szipFileName
											+ "from " + szipFileName);
									System.out.println("The list of results may be incomplete.");
								}
							} else {
								submissionEntries.add(
										new String[] { subentry.getName(), String.valueOf(subentry.getCrc()) });
							}
						}

					}

					for (String[] entry : submissionEntries) {
						// __MACOSX entries are left out of the matching, additional and ignored
						// lists.
						if (entry[0].contains("__MACOSX"))
							continue;

						int tindex = isContained(templateEntries, entry[0]);
						if (tindex != -1) {
							// A submission entry whose path exists in the template and whose CRC
							// equals the template's is marked POSSIBLY_TEMPLATE.
							// Entries with .jar, .classpath, .project or .prefs suffixes are never
							// marked this way.
							if (!isirrelevant(entry[0])
									&& (templateEntries.get(tindex)[1]).equals(entry[1])) {
								String[] mentry = new String[2];
								mentry[0] = entry[0];
								mentry[1] = POSSIBLY_TEMPLATE;
								possiblyTemplateCounter++;
								matchingEntries.add(mentry);
								// Prevents the entry from also being added with its CRC.
								continue;
							}
							matchingEntries.add(entry);
						} else {
							// Additional entries are only valid, if a suffix is located in the
							// .submission_validator
							if (isValid(validSuffixes, entry[0]) == true) {
								// An unknown path counts as additional when isValid accepts it.
								// Otherwise it is listed as ignored.
								additionalEntries.add(entry[0]);
							} else {
								ignoredEntries.add(entry[0]);
							}
						}
					}

				}
				templatezip.close();
			} catch (IOException et) {
				System.out.println("Error in template zip file.");
				System.out.println(et.getMessage());
				return -1;
			}

		} catch (IOException es) {
			System.out.println("Error in submission zip file.");
			System.out.println(es.getMessage());
			return -1;
		}
		// Runs after both zips are closed. A template path counts as missing when no matching
		// entry has exactly that path. Additional and ignored entries never satisfy it.
		for (String[] entry : templateEntries) {
			int mindex = isContained(matchingEntries, entry[0]);
			if (mindex == -1) {
				missingEntries.add(entry[0]);
			}
		}
		return 0;
	}

	/**
	 * Return a list of string arrays with path and CRC of all entries in the zip
	 * file or nested zip files (parent: nested-zip-file-name:). Note, some zip
	 * folders were nested, and therefore stored as a zip file.
	 * 
	 * @param zipFile A zip file
	 * @param parent Prefix for the entry paths
	 * @param destination Directory for temporarily extracted nested zip files
	 * @return the List of Strings arrays of all zip file entries.
	 */

	private static List<String[]> extractAll(File zipFile, String parent, String destination) {

		// Initialize template or submission entries
		List<String[]> extractedList = new ArrayList<String[]>();
		try (ZipFile zip = new ZipFile(zipFile)) {
			if (zip.size() > 0) {
				List<? extends ZipEntry> zipentries = Collections.list(zip.entries());
				for (ZipEntry entry : zipentries) {

					// Get valid suffixes from .submission_validator
					if (entry.getName().endsWith(VALIDATOR_SETTINGS_FILE) && destination == templatedestination) {
						setvalidSuffixes(validSuffixes, entry, zipFile, parent);
					}

					if (!ignore(entry)) {
						if (entry.getName().endsWith(".zip")) {
							// variable to check, if zip file in zip file has a corresponding entry in the
							// template/submission
							extractedList.add(
									new String[] { (parent + entry.getName()), String.valueOf(entry.getCrc()) });

							Date date = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS");
							// Derive file name to deal with file extraction
							Path p = Paths.get(entry.getName());
							String zipFileName = p.getFileName().toString();
							String dest;
							if (destination.contentEquals("")) {
								dest = sdf.format(date) + "-" + zipFileName;
							} else {
								dest = destination + File.separator + sdf.format(date) + "-" + zipFileName;
							}
							try {
								ExtractSingleFile.extractSingleFile(dest, zipFile.toPath().toString(), entry.getName());

								File destZipFile = new File(dest);
								// The extracted file is only recursed into if it actually exists
								// on disk.
								if (destZipFile.exists()) {
									extractedList.addAll(
											extractAll(destZipFile, parent + entry.getName() + ":", destination));
									// Delete temporary created zip file
									destZipFile.delete();
								} else {
									System.out.println("Zip File " + dest + "does not exist!");
								}
							} catch (IOException e) {
								System.out.println("Extract " + zipFile.toPath().toString() + ": Skipping extraction "
										+ zipFileName + "from " + zipFile.toPath().toString());
							}
						} else {
							extractedList
									.add(new String[] { parent + entry.getName(), String.valueOf(entry.getCrc()) });
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Error: Extract " + zipFile.getName());
			System.out.println(e.getMessage());
			System.out.println("The list of results may be incomplete.");
			// On a read error, whatever entries were collected so far are returned.
			return extractedList;
		}
		return extractedList;
	}

	/**
	 * Each line of the settings file is a suffix. It maps to the settings file's directory,
	 * including the trailing '/' and the parent prefix. Example: "src/.submission_validator"
	 * listing ".txt" gives ".txt" mapped to ["src/"].
	 */
	private static void setvalidSuffixes(HashMap<String, ArrayList<String>> suffixMap, ZipEntry entry,
			File templateZip, String tempparent) {

		try (ZipFile zip = new ZipFile(templateZip)) {
			String settings = FileFinder.readFileInZip(templateZip, Pattern.quote(entry.getName()));
			if (settings != null) {
				String[] lines = settings.split("\\R");
				for (int i = 0; i < lines.length; i++) {
					// Put the suffixes in the hashmap
					if (suffixMap.containsKey(lines[i])) { // Key already exists in the HashMap
						ArrayList<String> paths = suffixMap.get(lines[i]);
						paths.add(tempparent + entry.getName().substring(0, entry.getName().lastIndexOf("/") + 1));
						suffixMap.put(lines[i], paths);
					} else {
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(tempparent + entry.getName().substring(0, entry.getName().lastIndexOf("/") + 1));
						suffixMap.put(lines[i], paths);
					}
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Everything is valid when no settings were loaded, and so is every zip entry. Otherwise a
	 * suffix must end the entry and one of its directories must start it. With ".txt" mapped to
	 * ["src/"], "src/a.txt" passes but "doc/a.txt" does not.
	 */
	private static boolean isValid(HashMap<String, ArrayList<String>> validSuffixes, String entry) {

		if (validSuffixes == null) {
			return true;
		}
		if (validSuffixes.isEmpty()) {
			return true;
		}
		if (entry.endsWith(".zip")) {
			return true;
		}
		for (String k : validSuffixes.keySet()) {
			if (entry.endsWith(k)) {
				for (String p : validSuffixes.get(k)) {
					if (entry.startsWith(p))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Directories are always ignored. Files are ignored when their name ends in any ignored
	 * suffix.
	 */
	private static boolean ignore(ZipEntry entry) {
		boolean ignore = false;

		// Note, ignore directories
		if (!(entry.isDirectory())) {
			for (String suffix : ignoredSuffixes) {
				if (entry.getName().endsWith(suffix)) {
					ignore = true;
					break;
				}
			}
		} else {
			ignore = true;
		}
		return ignore;
	}

	/**
	 * The suffix is taken from the last dot in the whole path, so "lib/x.jar" yields ".jar".
	 */
	private static boolean isirrelevant(String entry) {
		boolean isirrelevant = false;
		int dot = entry.lastIndexOf(".");
		// Entries without a suffix are never irrelevant
		if (dot == -1) {
			return isirrelevant;
		}
		String suffix = entry.substring(dot);
		switch (suffix) {
		case ".jar":
			isirrelevant = true;
			break;
		case ".classpath":
			isirrelevant = true;
			break;
		case ".project":
			isirrelevant = true;
			break;
		case ".prefs":
			isirrelevant = true;
			break;
		}

		return isirrelevant;
	}

	/**
	 * Groups entries by separator plus file name, e.g. "/Main.java", so that equal names in
	 * different folders share a key.
	 */
	private static void setmultipleEntries(HashMap<String, ArrayList<String>> validSuffixes) {

		for (String[] mentry : matchingEntries) {
			if (mentry[0].contains("/")) {
				if (isValid(validSuffixes, mentry[0]) == true) {
					String key = mentry[0].substring(mentry[0].lastIndexOf("/"));
					ArrayList<String> values;
					if (multipleEntries.containsKey(key)) {
						values = multipleEntries.get(key);
						values.add(mentry[0]);
					} else {
						values = new ArrayList<String>();
						values.add(mentry[0]);
					}
					multipleEntries.put(key, values);
				}
			}
		}
		for (String aentry : additionalEntries) {
			if (aentry.contains("/")) {
				if (isValid(validSuffixes, aentry) == true) {
					String key = aentry.substring(aentry.lastIndexOf("/"));
					ArrayList<String> values;
					if (multipleEntries.containsKey(key)) {
						values = multipleEntries.get(key);
						values.add(aentry);
					} else {
						values = new ArrayList<String>();
						values.add(aentry);
					}
					multipleEntries.put(key, values);
				}
			}
		}
		for (String ientry : ignoredEntries) {
			if (ientry.contains("/")) {
				if (isValid(validSuffixes, ientry) == true) {
					String key = ientry.substring(ientry.lastIndexOf("/"));
					ArrayList<String> values;
					if (multipleEntries.containsKey(key)) {
						values = multipleEntries.get(key);
						values.add(ientry);
					} else {
						values = new ArrayList<String>();
						values.add(ientry);
					}
					multipleEntries.put(key, values);
				}
			}
		}
	}
}

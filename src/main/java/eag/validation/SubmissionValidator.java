/*
 * Command-line entry point that parses options and two positional zip paths, checks that both
 * files exist, then passes them to SubmissionValidation.validateSubmission and prints each
 * returned line. The "-h" option prints help and stops, and "-d" turns on detailed output. A wrong
 * argument count, a missing file or a parse failure each print usage through the same formatter
 * and return without validating.
 */
package eag.validation;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * EAG Submission validator main class
 */
public class SubmissionValidator {
	/**
	 * Main function for structure validation of a student's submission, based on
	 * the expected directory structure
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// Declare options
		Options options = new Options();
		options.addOption("d", "detail", false, "submission structure validation: detailed information");
		options.addOption("h", "help", false, "display this message and exit");

		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		String header = "Structure validation of a submission file";
		String optheader = "Options:";
		String command = "SubmissionValidator [options] exercise-template-zip submission-zip";
		String footer = "";

		try {
			// Parse the command line arguments
			CommandLine line = parser.parse(options, args);
			String[] argArray = line.getArgs();
			
			boolean detail = false;

			Option[] optionArray = line.getOptions();

			// Help returns from inside this loop, so "-h" stops the run wherever it appears, even
			// after "-d" or with no zip paths at all, because the argument count is checked only
			// afterwards.
			for (int i = 0; i < optionArray.length; i++) {
				if (optionArray[i].getOpt().equals("h")) {
					System.out.println();
					System.out.println(header);
					System.out.println();
					formatter.printHelp(100, command, optheader, options, footer);
					return;
				}
				if (optionArray[i].getOpt().equals("d")) {
					detail = true;
				}
			}

			// Exactly two positional arguments are required; for example "-d a.zip" leaves one, so
			// usage is printed and nothing is validated.
			if (argArray.length != 2) {
				System.out.println();
				System.out.println("Run the tool with 2 arguments:");
				System.out.println("exercise-template-zip:");
				System.out.println("  the provided zip file with the directory structure");
				System.out.println("  and the templates");
				System.out.println();
				System.out.println("submission-zip:");
				System.out.println("  your submission zip file");
				System.out.println();
				formatter.printHelp(110, command, optheader, options, footer);
				return;
			}

			// Order matters: the first path is the template and the second the submission, and
			// swapping them swaps which entries are reported as missing and which as additional.
			String exerciseTemplate = argArray[0];
			String studentSubmission = argArray[1];

			// Validate structure
			File templateZipFile = new File(exerciseTemplate);
			File submissionZipFile = new File(studentSubmission);
			boolean tempexist;
			boolean subexist;

			tempexist = templateZipFile.exists();
			subexist = submissionZipFile.exists();

			// The validator repeats this existence check, but only this message includes the file
			// name.
			if (tempexist == true && subexist == true) {
				// Validate file structure and create result strings
				String[] result = SubmissionValidation.validateSubmission(templateZipFile, submissionZipFile, detail);

				// Show result strings
				if (result != null) {
					// Empty strings in the result become blank separator lines.
					for (int i = 0; i < result.length; i++)
						System.out.println(result[i]);
				} else {
					System.out.println("No result aoutput generated.");
				}
			} else {
				if (tempexist == false)
					System.out.println("*** " + "Exercise template zip file " + templateZipFile.getName()
							+ " does not exist. ***");
				if (subexist == false)
					System.out.println("*** Submission zip file " + submissionZipFile.getName() + " does not exist. ***");
				System.out.println();
				formatter.printHelp(110, command, optheader, options, footer);
			}

		} catch (ParseException exp) {
			// The reason goes to standard error, while the help text that follows goes to standard
			// output.
			System.err.println("Command line parsing failed.  Reason: " + exp.getMessage());
			System.out.println();
			formatter.printHelp(110, command, optheader, options, footer);
		}
	}
}

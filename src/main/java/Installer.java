import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Runnable class with the Installer's logic. Uses guiUpdater to update status
 * in the FileOpenInstaller frame.
 *
 */
public class Installer implements Runnable {
	private File foRunning;
	private File foComplete;
	private File foError;
	private File foCancel;
	private File foInstaller;
	private File scriptFile = null;
	private File workDir = null;
	private File errFile;
	private BufferedWriter errOut;
	GUIUpdater guiUpdater;

	/**
	 * Constructor.
	 *
	 * @param newguiUpdater
	 *            GUIUpdater for GUI updates.
	 */
	public Installer(GUIUpdater newguiUpdater) {
		// Deletes the flag files left by an earlier run, so checkFile and the exists checks only
		// see flags written by this run and its scripts.
		guiUpdater = newguiUpdater;
		foError = new File("/tmp/foPIFail.txt");
		foError.delete();

		foCancel = new File("/tmp/foacclose.txt");
		foCancel.delete();

		foComplete = new File("/tmp/focomplete.txt");
		foComplete.delete();

		foRunning = new File("/tmp/foacrorunning.txt");
		foRunning.delete();

	}

	/**
	 * Opens error log file.
	 */
	public void initLogFile() {
		// Until this runs, and when creating the file fails, errOut stays null and writeLogFile and
		// closeLogFile do nothing.
		errFile = new File("/tmp/FileOpenLog.txt");
		Date date = new Date();
		try {
			errFile.delete();
			// createNewFile fails when a file or link that this user cannot delete holds the name.
			// Nothing is then written through it.
			if (!errFile.createNewFile()) {
				throw new IOException("Could not create " + errFile);
			}
			errOut = new BufferedWriter(new FileWriter(errFile));
			writeLogFile(DateFormat.getInstance().format(date)
					+ " Log for FileOpen Plug-in Installer started. ");
		} catch (IOException ie) {
			System.out.println("Error while creating error log file");
			System.out.println("Error: " + ie.getMessage());
		}
	}

	/**
	 * Writes provided text to the error log file.
	 */
	public void writeLogFile(String text) {
		if (errOut == null)
			return;

		// Each entry looks like "03:07:09 PM   text" followed by CRLF.
		Format formatter = new SimpleDateFormat("hh:mm:ss a");
		Date date = new Date();

		try {
			// After closeLogFile, this write throws IOException, which is only printed.
			errOut.write(formatter.format(date) + "   " + text);
			errOut.write("\r\n");
		} catch (IOException ie) {
			System.out.println("Error while writing error log file");
			System.out.println("Error: " + ie.getMessage());
		}

	}

	/**
	 * Closes error log file.
	 */
	public void closeLogFile() {
		if (errOut == null)
			return;

		try {
			// run can reach this more than once, on an error path and again at its end.
			errOut.close();
		} catch (IOException ie) {
			System.out.println("Error while closing error log file");
			System.out.println("Error: " + ie.getMessage());
		}
	}

	/**
	 * Checks for various flags files used by shell scripts/installer.
	 *
	 * @return Which flag file we found.
	 */
	public int checkFile() {
		// check if a file exists
		try {
			// Pauses two seconds so the scripts have time to write their flags.
			Thread.sleep(2000);
		} catch (Exception e) {
		}

		// Flags are checked in a fixed precedence: error, then running, then cancel, then
		// complete. 4 means no flag was found.
		if (foError.exists()) {
			System.out.println("Checking file: Error file");
			writeLogFile("Checking file: Error file");
			try {
				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(foError));
				DataInputStream dis = new DataInputStream(bis);

				// Only the first 20 bytes are read. Unread slots stay zero, and any '5' among the
				// bytes gives 55. A read failure falls through to 0.
				byte byteArray[] = new byte[20];
				int n;
				if (dis != null) {
					n = dis.read(byteArray);
					dis.close();

					if (n > 0) {
						String s = new String(byteArray);
						if (s.indexOf('5') != -1)
							return 55;
					}
				}
			} catch (Exception e) {
			}

			return 0; // error
		} else if (foRunning.exists()) {
			System.out.println("Checking file: Acro running file");
			writeLogFile("Checking file: Acro running file");
			return 1;
		} else if (foCancel.exists()) {
			System.out.println("Checking file: Cancel file");
			writeLogFile("Checking file: Cancel file");
			return 2; // canceled
		} else if (foComplete.exists()) {
			System.out.println("Checking file: Complete file");
			writeLogFile("Checking file: Complete file");
			return 3; // complete
		} else {
			System.out.println("Checking file: no file");
			writeLogFile("Checking file: no file");
			return 4;
		}
	}

	/**
	 * Creates shell script file with provided path and provided script.
	 *
	 * @param script
	 *            Script itself.
	 * @param filename
	 *            Path to file.
	 * @throws IOException
	 *             If the script file could not be written.
	 */
	public void createScriptFile(String script, String filename) throws IOException {
		// create script file
		try {
			// Every script reuses one path, so the previous file is removed before writing the new
			// one.
			if (scriptFile != null)
				scriptFile.delete();

			scriptFile = new File(filename);
			scriptFile.delete();
			scriptFile.createNewFile();

			BufferedWriter fOutScript = new BufferedWriter(
					new FileWriter(scriptFile));
			fOutScript.write(script);
			fOutScript.close();

		} catch (IOException e) {
			System.out
					.println("IOException occured during script file creation");
			// if we can't create the script file
			// there is not much we can do
			writeLogFile("IOException occured during script file creation\n\r"
					+ e);
			// The caller gets the exception, so it does not exec whatever file is at the path.
			throw e;
		}
	}

	/**
	 * Escapes characters that have a special meaning inside double quotes in
	 * a shell script.
	 *
	 * @param text
	 *            Text to escape.
	 * @return Escaped text.
	 */
	private String escapeForShell(String text) {
		StringBuffer escaped = new StringBuffer();
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			// These four characters are the ones special inside double quotes, so a"b$c becomes
			// a\"b\$c. The result is only meant for use between double quotes.
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Returns a file with the given name inside the installer's own working
	 * directory, creating that directory on first use.
	 *
	 * @param name
	 *            File name.
	 * @return File inside the working directory.
	 */
	private File workFile(String name) throws IOException {
		if (workDir == null) {
			// createTempFile reserves a unique name. Deleting it and creating a directory on that
			// name gives a fresh directory.
			File dir = File.createTempFile("fileopen", "");
			if (!dir.delete() || !dir.mkdir()) {
				throw new IOException("Could not create working directory " + dir);
			}
			// Clears write permission for everyone, then grants it to the owner only.
			dir.setWritable(false, false);
			dir.setWritable(true, true);
			// The directory is created once per Installer and reused by every later call.
			workDir = dir;
		}
		return new File(workDir, name);
	}

	/**
	 * Checks if we're running Mac OS X 10.5.
	 *
	 * @return true if we are running this installer on Leopard.
	 */
	private boolean isLeopard() {
		// Appending "" turns a missing property into "null", so startsWith never sees null. Any
		// version starting with "10.5" matches.
		String osVersion = System.getProperty("os.version") + "";
		return osVersion.startsWith("10.5");
	}

	/**
	 * Constructs and returns path to Acrobat 7 plug-in bundle.
	 *
	 * @return Path to Acrobat 7 plug-in bundle.
	 */
	private String getPathToAcrobat7Plugin() {
		// Uses the same four-character trim of user.dir as getPathToIcon. The same trim applies to
		// the two methods below.
		String cwdString = System.getProperty("user.dir");
		// cut the last four characters of the working directory to get root
		cwdString = cwdString.substring(0, cwdString.length() - 4);
		// concatenate with the path from root folder to the file
		cwdString = cwdString.concat("FileOpen7.acroplugin");
		return cwdString;
	}

	/**
	 * Constructs and returns path to Acrobat 8 plug-in bundle.
	 *
	 * @return Path to Acrobat 8 plug-in bundle.
	 */
	private String getPathToAcrobat8Plugin() {
		String cwdString = System.getProperty("user.dir");
		// cut the last four characters of the working directory to get root
		cwdString = cwdString.substring(0, cwdString.length() - 4);
		// concatenate with the path from root folder to the file
		cwdString = cwdString.concat("FileOpen8.acroplugin");
		return cwdString;
	}

	/**
	 * Constructs and returns path to the plug-in bundle for Acrobat 4 to 6.
	 *
	 * @return Path to the plug-in bundle for Acrobat 4 to 6.
	 */
	private String getPathToAcrobatPlugin() {
		String cwdString = System.getProperty("user.dir");
		// cut the last four characters of the working directory to get root
		cwdString = cwdString.substring(0, cwdString.length() - 4);
		// concatenate with the path from root folder to the file
		cwdString = cwdString.concat("FileOpen.acroplugin");
		return cwdString;
	}

	/**
	 * Checks if Acrobat or Reader is active.
	 */
	public void checkForActiveAcrobatReader() {
		// While a matching process is listed, the script writes the running flag once and then
		// exits. It polls every second.
		String script = "#!/bin/bash\n"
				+ "FILENAME='/tmp/foacrorunning.txt'\n"
				+ "rm $FILENAME\n"
				+ "ACROACTIVE=$(ps -ax | grep 'Adobe Acrobat\\|Adobe Reader\\|Acrobat Reader' | grep -v grep | wc -l)\n"
				+ "while [ $ACROACTIVE -gt 0 ]; do\n"
				+ "  if [ ! -r $FILENAME ]; then\n"
				+ "    echo 'acrocative' > $FILENAME\n"
				+ "    echo 'written to file'\n"
				+ "  else\n" + "     exit\n" + "  fi\n"
				+ "ACROACTIVE=$(ps -ax | grep 'Adobe Acrobat\\|Adobe Reader\\|Acrobat Reader' | grep -v grep | wc -l)\n"
				+ "sleep 1\n" + "done\n";

		try {
			String scriptPath = workFile("scrpt.sh").getPath();
			createScriptFile(script, scriptPath);

			Process child = Runtime.getRuntime().exec(new String[] { "sh", scriptPath });
			// The flag is checked only once, after 500 ms. A flag written later is not seen by
			// this method.
			Thread.sleep(500);

			if (foRunning.exists()) {
				int result = JOptionPane.showConfirmDialog(
						guiUpdater.mainInstallerFrame,
						"Acrobat\u00ae or Reader\u00ae is active. \nPlease click Yes to close it.",
						"Acrobat\u00ae or Reader\u00ae Active",
						JOptionPane.YES_NO_OPTION);

				if (result == JOptionPane.YES_OPTION) {
					// Lists pid and command, keeps lines matching either name, and passes them to
					// xargs kill.
					script = "ps -axcwwo pid,command | grep 'Acrobat\\|Adobe' | xargs kill";

					createScriptFile(script, scriptPath);
					child = Runtime.getRuntime().exec(new String[] { "sh", scriptPath });
					// Waits for the kill script to finish before detection continues.
					child.waitFor();
				} else {
					writeLogFile("Cancled by user");
					// Declining writes the cancel flag and ends the process. No plug-in is copied.
					foCancel.createNewFile();
					closeLogFile();
					guiUpdater.mainInstallerFrame.dispose();
					System.exit(0);
				}
			}
		} catch (IOException ex) { // meaning that script could not be executed
			System.out
					.println("IOException during Acrobat active detection.");
			try {
				// Failures here set the error flag, and run still goes on to detection.
				foError.createNewFile();
			} catch (IOException e) {
			}

			writeLogFile("IOException during creating first script file\n\r"
					+ ex);
		} catch (InterruptedException ie) {
			System.out
					.println("InterruptedException during Acrobat active detection.");
			try {
				foError.createNewFile();
			} catch (IOException e) {
			}

			writeLogFile("IOException during creating first script file\n\r"
					+ ie);
		}
	}

	/**
	 * Run method for this thread.
	 *
	 * 1. Checks if Acrobat or Reader are active. If they are asks user to
	 * close them. 2. Uses Launch services to find Acrobat/Reader paths. 3.
	 * Copies the correct Plug-in bundle to those paths.
	 */
	public void run() {
		File acroPathsFile = null;
		int AcrobatsFound = 0;
		int PluginInstalled = 0;
		StringBuffer scriptBuffer = new StringBuffer();

		// init log file
		initLogFile();

		checkForActiveAcrobatReader();

		// first script
		try {
			acroPathsFile = workFile("acropaths.txt");
			acroPathsFile.delete();
			// The path is escaped and double-quoted because the shell redirects lsregister output
			// into it.
			String acroPathsTarget = " > \"" + escapeForShell(acroPathsFile.getPath()) + "\"\n";

			// Keeps the lines with "path:" and cuts each one from character 17 on, leaving one
			// application path per line.
			String script1 = "/System/Library/Frameworks/ApplicationServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support/lsregister -dump | egrep 'Adobe Acrobat|Adobe Reader|Acrobat Reader' | grep 'path:' | cut -c17-1024" + acroPathsTarget;

			// On 10.5 versions lsregister lives under CoreServices instead.
			if (isLeopard()) {
				script1 = "/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support/lsregister -dump | egrep 'Adobe Acrobat|Adobe Reader|Acrobat Reader' | grep 'path:' | cut -c17-1024" + acroPathsTarget;
			}

			String scriptPath = workFile("scrpt.sh").getPath();
			createScriptFile(script1, scriptPath);
			// Runs through sh because the command is a pipeline, which exec cannot run directly.
			Process child = Runtime.getRuntime().exec(new String[] { "sh", scriptPath });
			child.waitFor();
		} catch (IOException e) { // meaning that script could not be executed
			System.out
					.println("IOException during creating detection script file");
			try {
				foError.createNewFile();
			} catch (IOException ex) {
			}

			writeLogFile("IOException during creating first script file\n\r"
					+ e);
		} catch (InterruptedException ie) {
			System.out
					.println("InterruptedException during creating detection script file");
			try {
				foError.createNewFile();
			} catch (IOException ex) {
			}

			writeLogFile("IOException during creating first script file\n\r"
					+ ie);

		}

		guiUpdater.setInfoString("Adobe Acrobat\u00ae or Reader\u00aes found:");
		guiUpdater.update();

		// check the file for the paths
		String[] AcroPaths = new String[200];
		try {
			// acroPathsFile is null when workFile failed. That case takes the same path as a
			// missing output file.
			if (acroPathsFile == null) {
				throw new FileNotFoundException("acropaths.txt");
			}
			BufferedReader in = new BufferedReader(new FileReader(acroPathsFile));
			String record = null;
			int i = 0, index;
			// plug-in paths are only used inside the generated shell script
			String acro7PluginPath = escapeForShell(getPathToAcrobat7Plugin());
			String acroPluginPath = escapeForShell(getPathToAcrobatPlugin());
			String acro8PluginPath = escapeForShell(getPathToAcrobat8Plugin());

			while ((record = in.readLine()) != null) {
				// Skips records whose path contains any of these words.
				if ((record.indexOf("Installer") == -1)
						&& (record.indexOf("Distiller") == -1)
						&& (record.indexOf("dmg") == -1)
						&& (record.indexOf("Manager") == -1)
						&& (record.indexOf("Support") == -1)
						&& (record.indexOf("Uninstaller") == -1)
						&& (record.indexOf("MacOS") == -1)
						&& (record.indexOf("Contents") == -1)) {
					// Records with 4.0 or 5.0 in the path use the older Contents/MacOS/Plug-ins
					// layout in the else branch.
					if ((record.indexOf("5.0") == -1)
							&& (record.indexOf("5.05") == -1)
							&& (record.indexOf("5.0.5") == -1)
							&& (record.indexOf("4.0") == -1)
							&& (record.indexOf("4.05") == -1)) {
						// Each slot in AcroPaths holds the plug-in folder for one record.
						AcroPaths[i] = record + "/Contents/Plug-ins";

						index = record.lastIndexOf("/");
						String AcroName = record.substring(index + 1,
								record.length());

						// Only existing folders get commands, and only they advance the
						// PluginInstalled count.
						if (new File(AcroPaths[i]).exists()) {
							// the wildcard stays outside the quotes so the shell expands it
							scriptBuffer.append("rm -Rf \"" + escapeForShell(AcroPaths[i])
									+ "\"/FileOpen*");
							scriptBuffer.append(System
									.getProperty("line.separator"));

							// The first match wins. A path containing "6." gets the
							// getPathToAcrobatPlugin bundle, 8 and 9 get the Acrobat 8 bundle, and
							// anything else gets the Acrobat 7 bundle.
							if (record.indexOf("6.") != -1) {
								scriptBuffer.append("cp -R \"" + acroPluginPath
										+ "\" \"" + escapeForShell(AcroPaths[i]) + "/\"");
							} else if ((record.indexOf("Adobe Acrobat 8") != -1)
									|| (record.indexOf("Adobe Reader 8") != -1)) {
								scriptBuffer.append("cp -R \""
										+ acro8PluginPath + "\" \""
										+ escapeForShell(AcroPaths[i]) + "/\"");
							} else if ((record.indexOf("Adobe Acrobat 9") != -1)
									|| (record.indexOf("Adobe Reader 9") != -1)) {
								scriptBuffer.append("cp -R \""
										+ acro8PluginPath + "\" \""
										+ escapeForShell(AcroPaths[i]) + "/\"");
							} else {
								scriptBuffer.append("cp -R \""
										+ acro7PluginPath + "\" \""
										+ escapeForShell(AcroPaths[i]) + "/\"");
							}

							scriptBuffer.append(System
									.getProperty("line.separator"));
							guiUpdater.appendInfoString(" "
									+ (PluginInstalled + 1) + ".   " + AcroName);
							guiUpdater.update();
							PluginInstalled++;
						} else // path does not exist
						{
							writeLogFile("Directory does not exists: "
									+ AcroPaths[i]);
						}

					} else // case for FileOpen for Acrobat/Reader 4 and 5
					{
						AcroPaths[i] = record + "/Contents/MacOS/Plug-ins";

						index = record.lastIndexOf("/");
						String AcroName = record.substring(index + 1,
								record.length());

						if (new File(AcroPaths[i]).exists()) {
							// the wildcard stays outside the quotes so the shell expands it
							scriptBuffer.append("rm -Rf \"" + escapeForShell(AcroPaths[i])
									+ "\"/FileOpen*");
							scriptBuffer.append(System
									.getProperty("line.separator"));

							scriptBuffer.append("cp -R \"" + acroPluginPath
									+ "\" \"" + escapeForShell(AcroPaths[i]) + "/\"");
							scriptBuffer.append(System
									.getProperty("line.separator"));
							guiUpdater.appendInfoString(" "
									+ (PluginInstalled + 1) + ".   " + AcroName);
							guiUpdater.update();
							PluginInstalled++;
						} else {
							// path does not exist
							writeLogFile("Directory does not exists: "
									+ AcroPaths[i]);
						}
					}
				} else {
					writeLogFile("Directory skiped (non acrobat/reader): "
							+ record);
				}

				// stop once every slot of AcroPaths has been used
				if (i < AcroPaths.length - 1) {
					i++;
				} else {
					break;
				}
			}
			in.close();
			// This counts folders that received commands, not every application path listed.
			AcrobatsFound = PluginInstalled;
		} catch (FileNotFoundException ex) {
			// The catch enables Finish, but execution continues below with AcrobatsFound still 0.
			guiUpdater
					.setInfoString("There was error while detecting installed Acrobat\u00ae or Reader\u00ae.");
			guiUpdater.setCancelButtonInactive();
			guiUpdater.setOKButtonText("Finish");
			guiUpdater.setOKButtonActive();
			guiUpdater.update();

			try {
				foError.createNewFile();
			} catch (IOException e) {
				// ignore
			}

			writeLogFile("There was error while detecting installed Acrobat\u00ae or Reader\u00ae.\n\r"
					+ ex);

		} catch (IOException e) {
			guiUpdater
					.setInfoString("There was error while detecting installed Acrobat Reader\u00ae.");
			guiUpdater.setCancelButtonInactive();
			guiUpdater.setOKButtonText("Finish");
			guiUpdater.setOKButtonActive();
			guiUpdater.update();

			try {
				foError.createNewFile();
			} catch (IOException ex) {
			}

			writeLogFile("There was error while detecting installed Acrobat Reader\u00ae.\n\r"
					+ e);
		}

		guiUpdater
				.appendInfoString("\nAcrobat\u00ae or Reader\u00aes found: "
						+ AcrobatsFound);
		scriptBuffer
				.append(System.getProperty("line.separator"));
		guiUpdater.update();

		if (AcrobatsFound > 0) {
			guiUpdater.appendInfoString("Installing Plug-in...");
			guiUpdater.setCancelButtonInactive();
			guiUpdater.setOKButtonInactive();
			guiUpdater.update();

			try {
				String scriptPath = workFile("scrpt.sh").getPath();
				createScriptFile(scriptBuffer.toString(), scriptPath);
				// This chmod process is not waited for. The script is run through sh anyway.
				Runtime.getRuntime().exec(new String[] { "chmod", "+x", scriptPath });
				// For each folder the script removes old plug-in copies and then copies the
				// bundle, in listing order.
				Process child = Runtime.getRuntime().exec(new String[] { "sh", scriptPath });
				child.waitFor();

				guiUpdater
						.appendInfoString("Plug-in installed for "
								+ PluginInstalled
								+ " Acrobat\u00ae or Reader\u00aes\n");
				guiUpdater.setCancelButtonInactive();
				guiUpdater.setOKButtonText("Finish");
				guiUpdater.setOKButtonActive();
				guiUpdater.update();
				// Written once the script exits, whatever its exit status.
				foComplete.createNewFile();
			} catch (IOException e) {
				System.out
						.println("IOException during creating detection script file");
				try {
					foError.createNewFile();
				} catch (IOException ex) {
				}

				writeLogFile("IOException during creating first script file\n\r"
						+ e);
				// The click handler already renamed the button "Finish", so enabling it here lets
				// the user exit.
				guiUpdater.setOKButtonActive();
				guiUpdater.update();
			} catch (InterruptedException ie) {
				System.out
						.println("InterruptedException during creating detection script file");
				writeLogFile("IOException during creating first script file\n\r"
						+ ie);
				try {
					foError.createNewFile();
				} catch (IOException ex) {
				}

				closeLogFile();
			}

		} else
		{
			guiUpdater
					.appendInfoString("No Acrobat\u00ae or Reader\u00ae found. Please install the plug-in manually.");
			guiUpdater.setCancelButtonInactive();
			// The click handler already renamed the button "Finish", so enabling it here lets the
			// user exit.
			guiUpdater.setOKButtonActive();
			guiUpdater.update();

			try {
				foError.createNewFile();
			} catch (IOException e) {
			}

			writeLogFile("No Acrobat Reader found. :(");
			closeLogFile();
		}

		// Closes the log at the end of every path, which may repeat an earlier close.
		closeLogFile();
	}
}

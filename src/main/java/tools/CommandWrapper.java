/*
 * Runs an external tool in a given folder and echoes its merged output. Tools found in the
 * INIT_PATH folders take precedence over the inherited PATH.
 */
package tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * 执行外部命令，INIT_PATH中的工具目录排在继承的PATH之前
 */
public class CommandWrapper {

	/** 工具目录，每项以";"结尾 */
	public static String INIT_PATH = "";

	/**
	 * Runs the command in dir and shows its output. The program is looked up in the INIT_PATH
	 * folders first, since ProcessBuilder only searches the JVM's own PATH.
	 * @return true when it exits 0
	 */
	public static boolean run(File dir, String... command) {
		String path = System.getenv("PATH");
		// The trailing ";" of each entry yields empty strings, which the loop skips.
		String[] folders = INIT_PATH.split(";");
		String program = command[0];
		// Walking backwards puts the first folder first in PATH and makes it the last to set
		// command[0], so it wins; e.g. "a;b;" gives a:b:PATH. command[0] is rewritten in the
		// caller's own array.
		for (int i = folders.length - 1; i >= 0; --i) {
			if (folders[i].length() > 0) {
				path = folders[i] + File.pathSeparator + path;
				File found = new File(folders[i], program);
				if (found.isFile() && found.canExecute()) {
					command[0] = found.getPath();
				}
			}
		}

		try {
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.directory(dir);
			builder.redirectErrorStream(true);
			builder.environment().put("PATH", path);
			Process process = builder.start();
			// Closing stdin gives a prompting tool end of input instead of leaving it waiting.
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Output is drained before waitFor so a full pipe buffer cannot stall the child.
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
			reader.close();
			return process.waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

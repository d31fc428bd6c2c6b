/*
 * Checks that when two INIT_PATH folders hold a tool of the same name, the copy in the folder
 * listed first is run.
 */
package tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class CommandWrapperTest {

	@Test
	public void firstToolFolderWins() throws Exception {
		File root = File.createTempFile("tools", "");
		root.delete();
		for (String folder : new String[] {"a", "b"}) {
			File tool = new File(root, folder + "/tool");
			tool.getParentFile().mkdirs();
			// Each script exits 0 only when it lives in folder a, so the exit status shows which
			// copy ran.
			Files.saveTextFile(tool, "#!/bin/sh\n[ " + folder + " = a ]\n");
			tool.setExecutable(true);
		}
		String initPath = CommandWrapper.INIT_PATH;
		try {
			CommandWrapper.INIT_PATH = new File(root, "a") + ";" + new File(root, "b") + ";";
			assertTrue(CommandWrapper.run(root, "tool"));
			CommandWrapper.INIT_PATH = new File(root, "b") + ";" + new File(root, "a") + ";";
			assertFalse(CommandWrapper.run(root, "tool"));
		} finally {
			// INIT_PATH is static, so it is put back for other tests.
			CommandWrapper.INIT_PATH = initPath;
		}
	}
}

/*
 * Checks SimpleNaming in two ways. main renames a fixed file by its built-in template and keeps
 * .txt, while name() fills a template from attributes and keeps the apk extension.
 */
package build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import model.Attributes;

import org.junit.Test;

import tools.Files;

public class SimpleNamingTest {

	@Test
	public void mainRenamesByTemplateKeepingTheExtension() {
		File file = new File("E:\\study\\abc.txt");
		File named = new File("DemoApp_android_1.6_v1.1_qudao.txt");
		// Any file left by an earlier run is removed so the read below sees only this rename.
		named.delete();
		Files.saveTextFile(file, "abc");
		SimpleNaming.main(new String[0]);
		assertFalse(file.exists());
		assertEquals("abc", Files.readTextFile(named, true));
	}

	@Test
	public void nameWithNoValueStaysAsWritten() throws Exception {
		File dir = File.createTempFile("naming", "");
		dir.delete();
		dir.mkdir();
		File file = new File(dir, "app-release.apk");
		Files.saveTextFile(file, "");
		Attributes attributes = new Attributes();
		// A value holding "$" must be copied literally, and a name with no value stays as
		// "${missing}".
		attributes.put("pubID", "$1");
		File named = new SimpleNaming().name(attributes, "${pubID}_${missing}", file);
		assertEquals(new File(dir, "$1_${missing}.apk"), named);
		assertTrue(named.delete() && dir.delete());
	}
}

/*
 * Checks that ManifestModify raises android:versionCode by one, changing only the first occurrence
 * and rewriting " = " as "=". A manifest with no versionCode is left unchanged.
 */
package build;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import tools.Files;

public class ManifestModifyTest {

	@Test
	public void mainRaisesOnlyTheFirstVersionCode() {
		// main edits this fixed path, so the test writes its input there first.
		File manifest = new File("E:\\AndroidManifest.xml");
		Files.saveTextFile(manifest, "<manifest\r\n\tandroid:versionCode = \"7\"\r\n\tandroid:versionCode=\"3\">\r\n</manifest>");
		ManifestModify.main(new String[0]);
		assertEquals("<manifest\r\n\tandroid:versionCode=\"8\"\r\n\tandroid:versionCode=\"3\">\r\n</manifest>",
				Files.readTextFile(manifest, true));
	}

	@Test
	public void manifestWithoutVersionCodeStays() throws Exception {
		File manifest = File.createTempFile("AndroidManifest", ".xml");
		manifest.deleteOnExit();
		Files.saveTextFile(manifest, "<manifest>\n</manifest>\n");
		new ManifestModify(manifest).plusVersionCode();
		assertEquals("<manifest>\n</manifest>\n", Files.readTextFile(manifest, true));
	}
}

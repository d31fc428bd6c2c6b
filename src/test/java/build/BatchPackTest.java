/*
 * Exercises BatchPack end to end against a fresh copy of the example tree. Each test builds
 * packages from .project property files and records, by pubID, which runs reach onTaskSuccess or
 * onTaskFail. It then inspects the produced apks and edited sources. project() writes variants of
 * the test project as XML property files beside it, each changing or removing one key. Tests run
 * real ant, jarsigner and sh and share one working folder, so files left by one test are visible
 * to the next.
 */
package build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a copy of example/ with stubs/ beside it (Surefire's working folder), as
 * "cd example && java build.BatchPack" does.
 */
public class BatchPackTest {

	static final String PROJECT = "projects/test.project";

	@BeforeClass
	public static void copyExample() throws Exception {
		// Wipes the working folder and ../stubs, copies in example/ and stubs/ from the basedir
		// passed as $0, then removes apks and demo/bin so no earlier output is mistaken for new.
		assertEquals(0, new ProcessBuilder("sh", "-c", "rm -rf * ../stubs && cp -R \"$0\"/example/. . && cp -R \"$0\"/stubs .. && rm -rf apks demo/bin",
				System.getProperty("basedir")).inheritIO().start().waitFor());
	}

	static Properties load(String path) throws IOException {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(path);
		properties.loadFromXML(in);
		in.close();
		return properties;
	}

	static String store(Properties properties, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		properties.storeToXML(out, null);
		out.close();
		return path;
	}

	/** A copy of the test project with one key set, or removed when value is null. */
	static String project(String key, String value) throws IOException {
		// Starts from the shared test project each time, so a variant differs from it by exactly
		// one key.
		Properties properties = load(PROJECT);
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		// The copy is named after the key, e.g. projects/modifyTemplate.project, so a later call
		// with the same key overwrites it.
		return store(properties, "projects/" + key + ".project");
	}

	/**
	 * One map per value, each holding only pubID, giving one package run per value.
	 */
	static List<Map<String, String>> pubIDs(String... values) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String value : values) {
			list.add(Collections.singletonMap("pubID", value));
		}
		return list;
	}

	/**
	 * Collects each run's pubID in callback order, so outcomes can be compared with the input
	 * list.
	 */
	static class Recorder implements BatchPack.onBatchListener {
		List<String> success = new ArrayList<String>();
		List<String> fail = new ArrayList<String>();

		public void onTaskSuccess(BatchPack batch, Map<String, String> macroReplaces) {
			success.add(macroReplaces.get("pubID"));
		}

		public void onTaskFail(BatchPack batch, Map<String, String> macroReplaces) {
			fail.add(macroReplaces.get("pubID"));
		}
	}

	static String text(InputStream in) {
		// The \A delimiter makes next() return the whole stream as one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void batchBuildsOneSignedApkPerPubID() throws Exception {
		BatchPack batch = new BatchPack(PROJECT);
		// getMacros is expected to list pubID once per use in the test project, not deduplicated.
		assertEquals("[pubID, pubID]", batch.getMacros().toString());
		Recorder recorder = new Recorder();
		batch.setOnBatchListener(recorder);
		batch.doBatch(pubIDs("lbb", "ddd", "eexx"));

		assertEquals("[lbb, ddd, eexx]", recorder.success.toString());
		for (String pubID : new String[] {"lbb", "ddd", "eexx"}) {
			// Names follow the test project's name template and end in the pubID, e.g.
			// DemoApp_android_1.6_v1.1_lbb.apk.
			File file = new File("apks/DemoApp_android_1.6_v1.1_" + pubID + ".apk");
			ZipFile apk = new ZipFile(file);
			// Each apk must carry its own pubID in both edited files, showing that edits are
			// redone per run.
			assertTrue(text(apk.getInputStream(apk.getEntry("res/values/strings.xml"))).contains("\t<string name=\"pub_id\">" + pubID + "</string>\n"));
			assertTrue(text(apk.getInputStream(apk.getEntry("AndroidManifest.xml"))).contains("android:value=\"" + pubID + "\" />\n"));
			apk.close();
			// The check relies on jarsigner printing "jar verified." for a validly signed apk; its
			// exit code is not read.
			Process verify = new ProcessBuilder("jarsigner", "-verify", file.getPath()).redirectErrorStream(true).start();
			assertTrue(text(verify.getInputStream()).contains("jar verified."));
		}
	}

	@Test
	public void batchFillsEveryMacroOfAMapIntoOnePackage() throws Exception {
		// The first entry uses both pubID and channel, so one package needs values from the whole
		// map, not only pubID.
		BatchPack batch = new BatchPack(project("modifyTemplate", "{demo/res/values/strings.xml,3,<string name=\"pub_id\">${pubID:#pubID}-#channel</string>},"
				+ "{demo/res/values/strings.xml,4,<string name=\"app_name\">DemoApp</string>}"));
		Recorder recorder = new Recorder();
		batch.setOnBatchListener(recorder);
		List<Map<String, String>> runValues = new ArrayList<Map<String, String>>();
		for (String[] pair : new String[][] {{"a", "b"}, {"c", "d"}}) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("pubID", pair[0]);
			values.put("channel", pair[1]);
			runValues.add(values);
		}
		batch.doBatch(runValues);

		// Success is reported once per map and recorded by its pubID.
		assertEquals("[a, c]", recorder.success.toString());
		ZipFile apk = new ZipFile("apks/DemoApp_android_1.6_v1.1_a.apk");
		assertTrue(text(apk.getInputStream(apk.getEntry("res/values/strings.xml"))).contains("<string name=\"pub_id\">a-b</string>\n<string name=\"app_name\">DemoApp</string>\n"));
		apk.close();
		// The source tree still holds the last run's edits, c-d, after the batch ends.
		assertTrue(text(new FileInputStream("demo/res/values/strings.xml")).contains("<string name=\"pub_id\">c-d</string>\n"));
	}

	@Test
	public void failedModifyBuildOrSigningReachesOnTaskFail() throws Exception {
		Properties keystore = load("projects/test.keystore");
		keystore.setProperty("storePass", "wrong");
		// Three broken variants: a projectPath of projects, which is expected not to build, a
		// keystore copy with a wrong store password, and an entry that edits a file that does not
		// exist.
		String[] projects = {project("projectPath", "projects"), project("keystore", store(keystore, "projects/wrong.keystore")),
				project("modifyTemplate", "{demo/missing.xml,1,#pubID}")};
		for (String path : projects) {
			BatchPack batch = new BatchPack(path);
			Recorder recorder = new Recorder();
			batch.setOnBatchListener(recorder);
			batch.doBatch(pubIDs("x"));
			// The path is the assertion message, naming the variant that reported a wrong outcome.
			assertEquals(path, "[x]", recorder.fail.toString());
			assertEquals(path, 0, recorder.success.size());
		}
		// None of the failed runs may leave a named apk behind.
		assertTrue(!new File("apks/DemoApp_android_1.6_v1.1_x.apk").exists());
	}

	static void assertConfigError(String message, String path) {
		try {
			new BatchPack(path);
			fail("no ConfigError: " + message);
		} catch (BatchPack.ConfigError e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void configErrors() throws Exception {
		// Each missing key gives its own message, raised by the constructor alone.
		assertConfigError("未配置命名模板!", project("nameTemplate", null));
		assertConfigError("未配置修改模板!", project("modifyTemplate", null));
		assertConfigError("未配置签名!", project("keystore", null));
		// A non-numeric line number, x, makes parsing of the definition list fail.
		assertConfigError("解析修改定义列表出错", project("modifyTemplate", "{demo/a.xml,x,text}"));

		// config.xml is kept and written back at the end so later tests can still construct
		// BatchPack; an empty config and a missing one give different errors.
		Properties config = load("config.xml");
		store(new Properties(), "config.xml");
		assertConfigError("未设置环境变量", PROJECT);
		new File("config.xml").delete();
		assertConfigError("读取config配置文件", PROJECT);
		store(config, "config.xml");
	}

	@Test
	public void modifyTemplateParsing() {
		// ModifyDefineTemplateParser is an inner class, so it needs a BatchPack instance.
		BatchPack.ModifyDefineEntryList entries = new BatchPack(PROJECT).new ModifyDefineTemplateParser()
				.parseTemplate("{a/s,t.xml,12,<s>#pubID}</s>},{b.xml,3,#channel-#pubID}");
		// The comma in "a/s,t.xml" stays in the path and the inner "}" stays in the text, so
		// neither splits an entry.
		assertEquals(2, entries.size());
		assertEquals("a/s,t.xml", entries.get(0).modifyFilePath);
		assertEquals(12, entries.get(0).line);
		assertEquals("<s>#pubID}</s>", entries.get(0).modifyDefineTemplate);
		// Macros are listed in the order they appear in the text, channel before pubID.
		assertEquals("[channel, pubID]", entries.get(1).macros.toString());

		// macroReplace fills one macro across every entry and leaves the others, such as #channel,
		// for a later call.
		entries.macroReplace("pubID", "lbb");
		assertEquals("<s>lbb}</s>", entries.get(0).modifyRunTemplate);
		assertEquals("#channel-lbb", entries.get(1).modifyRunTemplate);
	}
}

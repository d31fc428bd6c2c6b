/*
 * Checks SimpleModify's line replacement in two ways. main rewrites testModify.txt, and modify
 * fills templates on chosen lines and stores the values it used back into the attribute table.
 */
package build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import model.Attributes;

import org.junit.Test;

import tools.Files;

public class SimpleModifyTest {

	@Test
	public void mainRewritesLineThree() {
		File file = new File("testModify.txt");
		Files.saveTextFile(file, "a=1\nb=2\npub_id=old\nc=3\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SimpleModify.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Rewritten lines end with the platform separator, even though the input used \n.
		String nl = System.getProperty("line.separator");
		assertEquals("a=1" + nl + "b=2" + nl + "pub_id=demo" + nl + "c=3" + nl, Files.readTextFile(file, true));
		assertTrue(printed.toString().contains("pub_id=demo"));
	}

	@Test
	public void everyTemplateOnALineIsFilledAndStored() throws Exception {
		File file = File.createTempFile("modify", ".txt");
		file.deleteOnExit();
		Files.saveTextFile(file, "x\ny\n");
		Attributes attributes = new Attributes();
		// Lines are given out of order, 2 then 1. With a and c unset, "${a:b}-${c:d}" falls back
		// to "b-d", and b and d are then stored as the values of a and c.
		new SimpleModify().modify(file, new int[] {2, 1}, new String[] {"${a:b}-${c:d}", "plain"}, attributes);
		String nl = System.getProperty("line.separator");
		assertEquals("plain" + nl + "b-d" + nl, Files.readTextFile(file, true));
		assertEquals("b", attributes.getProperty("a"));
		assertEquals("d", attributes.getProperty("c"));
	}
}

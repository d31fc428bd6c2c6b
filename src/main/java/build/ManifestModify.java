/*
 * Raises the android:versionCode in an Android manifest by one. It reads the whole file as text,
 * rewrites the first versionCode attribute and saves the text back to the same file.
 */
package build;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.Files;

public class ManifestModify extends SimpleModify {

	private File manifestFile;
	
	/**
	 * 修改AndroidManifest清单的工具类
	 * @param manifest 清单文件
	 */
	public ManifestModify(File manifest) {
		this.manifestFile = manifest;
	}
	
	public void plusVersionCode() {
		// android:versionCode="7" is rewritten to android:versionCode="8". Spacing around '=' is
		// dropped, and a non-integer value makes parseInt throw.
		String exp = "android:versionCode.*?=\\s*\"(.+?)\"";
		Pattern versionPattern = Pattern.compile(exp);
		String s = readManifest();
		Matcher matcher = versionPattern.matcher(s);
		StringBuffer sb = new StringBuffer();
		
		// With no match, appendTail copies the text unchanged, so the file is still rewritten with
		// the same content.
		if (matcher.find()) {
			int versionCode = Integer.parseInt(matcher.group(1));
			versionCode++;
			matcher.appendReplacement(sb, "android:versionCode=\"" + versionCode + "\"");
		}
		matcher.appendTail(sb);
		
		saveModify(sb.toString());
		
	}
	
	/**
	 * 读取清单文件并保存为字符串
	 * @return
	 */
	public String readManifest() {
		return Files.readTextFile(manifestFile, true);
	}
	
	/**
	 * 将修改后的内容保存至文件
	 * @param newContent
	 */
	public void saveModify(String newContent) {
		Files.saveTextFile(manifestFile, newContent);
	}

	public static void main(String[] args) {
		ManifestModify mf = new ManifestModify(new File("E:\\AndroidManifest.xml"));
		mf.plusVersionCode();
	}
}

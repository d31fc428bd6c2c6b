/*
 * Static text-file helpers: resolving a path against a parent, reading and writing a whole file in
 * defaultCharset, and renaming within a folder while keeping the extension. I/O failures surface
 * as RuntimeException wrapping the IOException.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 文件工具
 */
public class Files {

	/** 读写文本文件所用的编码 */
	public static Charset defaultCharset = Charset.forName("UTF-8");

	/**
	 * 相对路径按parent转换为绝对路径，绝对路径保持不变
	 */
	public static String convert2AbsolutePath(String parent, String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(parent, path);
		}
		// e.g. parent "/work" and path "apks" give "/work/apks"; an absolute path ignores parent.
		return file.getAbsolutePath();
	}

	/**
	 * 读取文本文件
	 * @param keepLineBreak false时去掉换行符
	 */
	public static String readTextFile(File file, boolean keepLineBreak) {
		StringBuilder sb = new StringBuilder();
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), defaultCharset);
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Both \r and \n are dropped, so "a\r\nb" becomes "ab".
		return keepLineBreak ? sb.toString() : sb.toString().replaceAll("[\r\n]", "");
	}

	/**
	 * 将文本保存至文件
	 */
	public static void saveTextFile(File file, String content) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), defaultCharset);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 在同一目录下重命名，保留原扩展名
	 * @return 新文件，失败时为null
	 */
	public static File renameFile(File file, String newName) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The extension starts at the last dot: "app-release.apk" renamed to "x" gives "x.apk",
		// and a name without a dot gets no extension.
		File newFile = new File(file.getParentFile(), newName + (dot < 0 ? "" : name.substring(dot)));
		// A false from renameTo becomes null, which callers must check.
		return file.renameTo(newFile) ? newFile : null;
	}
}

/*
 * Rewrites chosen 1-based lines of a text file. Each new line first has its ${name:value}
 * placeholders replaced by their values, and every such pair is recorded in the given attributes.
 * The file is read whole into memory, patched and written back in the same charset.
 */
package build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Attributes;

import tools.Files;

public class SimpleModify implements IModify {

	private ModifyTemplateParser parser = new ModifyTemplateParser();
	
	/**
	 * 修改模板解析器
	 *
	 */
	public class ModifyTemplateParser {
		public ModifyTemplateParser() {
			
		}
		
		/**
		 * "pub_id=${pub_id:demo}" becomes "pub_id=demo" and stores pub_id=demo in attributes. The
		 * value is written literally, "$" and "\" included.
		 */
		public String parseModifyTemplate(String template, Attributes attributes) {
			// The name runs up to the first ':' and the value up to the next '}', so "${a:b:c}"
			// records name "a" with value "b:c".
			String modifyRegExp = "\\$\\{(.+?):(.+?)\\}";
			Pattern pattern = Pattern.compile(modifyRegExp);
			Matcher matcher = pattern.matcher(template);
			StringBuffer sb = new StringBuffer();
			while(matcher.find()) {
				String attrName = matcher.group(1);
				String attrValue = matcher.group(2);
				// 将表达式中存在的新属性加入属性表中
				if (attributes != null) {
					attributes.put(attrName, attrValue);
				}

				matcher.appendReplacement(sb, Matcher.quoteReplacement(attrValue));
			}
			
			matcher.appendTail(sb);
			return sb.toString();
		}
	}
	
	/** 
	 * 修改内容文本，内容文本包含字段依然需要处理
	 */
	public boolean modify(File file, int line, String modifyContent, Attributes attributes) {
		return modify(file, new int[]{line}, new String[]{modifyContent}, attributes);
	}
	
	@Override
	public boolean modify(File file, int[] line, String[] modifyContent, Attributes attributes) {
		BufferedReader reader;
		PrintWriter writer;
		
		List<String> content = new LinkedList<String>();
		
		try {
			reader	= new BufferedReader(new InputStreamReader(new FileInputStream(file), Files.defaultCharset));
			
			// 读取文件内容并添加至列表
			String sLine = reader.readLine();
			while (true) {
				// Every line is kept in order, since the patched list is written back in full.
				content.add(sLine);
				sLine = reader.readLine();
				if (sLine == null) {
					break;
				}
			}
			
			reader.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		String modifySpecLine;
		// 将修改后的内容写入列表
		for (int i = 0; i < line.length; ++i) {
			modifySpecLine = parser.parseModifyTemplate(
					modifyContent[i], 
					attributes);
			System.err.println("modify " + file.getAbsolutePath() + ":" + modifySpecLine);
			content.set(line[i] - 1, modifySpecLine);
		}
		
		
		try {
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), Files.defaultCharset));
			// 将最终内容写入文件
			for (String string : content) {
				// println ends every line, the last one included, with the platform line
				// separator.
				writer.println(string);
			}
			
			writer.flush();
			writer.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public static void main(String[] args) {
		SimpleModify modify = new SimpleModify();
		Attributes attributes = new Attributes();
		modify.modify(new File("testModify.txt"), 
					  3, 
					  "pub_id=${pub_id:demo}", 
					  attributes);
		
		System.out.println(attributes);
	}
}

/*
 * Fills ${name} placeholders in a naming template from an Attributes table.
 */
package tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Attributes;

/**
 * 命名模板解析器
 */
public class TemplateParser {

	/**
	 * Each "${name}" becomes that attribute's value; a name with no value stays as written.
	 */
	public String parseTemplate(String template, Attributes attributes) {
		Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(template);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String value = attributes.getProperty(matcher.group(1));
			// quoteReplacement keeps $ and \ literal, so a value "$1" is not read as a group
			// reference; e.g. "${pubID}_${x}" with pubID=lbb and no x gives "lbb_${x}".
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}

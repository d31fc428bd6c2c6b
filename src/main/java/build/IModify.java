package build;

import java.io.File;

import model.Attributes;

/**
 * 替换器接口
 *
 */
public interface IModify {

	/**
	 * 对指定的文件进行批量替换
	 * @param file
	 * @param line
	 * @param modifyContent
	 * @param attributes
	 * @return
	 */
	public boolean modify(File file, int[] line, String[] modifyContent, Attributes attributes);
	
}

package build;

import java.io.File;

import model.Attributes;

/**
 * Implementations get the raw template and resolve it against the attributes themselves.
 */
public interface IName {

	/**
	 * 为打包成功的apk文件进行重命名
	 * @param releaseFile apk文件
	 * @return 新apk文件
	 */
	File name(Attributes attributes, String template, File releaseFile);
	
}

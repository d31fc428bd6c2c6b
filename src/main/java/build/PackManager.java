/*
 * Drives one packaging run over a shared Attributes table. doPreModify hands that table to an
 * IModify so edits can read and fill attributes. doPackage then builds with ant, signs the release
 * apk into outDir and passes it to an IName renamer. The project folder comes from the
 * "projectPath" attribute, so edits made through doPreModify must come before doPackage to reach
 * the built apk.
 */
package build;

import java.io.File;
import java.io.FilenameFilter;

import model.Attributes;
import model.KeyStore;

import tools.CommandWrapper;

/**
 * 打包管理：修改项目文件，编译、签名并重命名apk
 */
public class PackManager {

	private Attributes attributes;

	public PackManager(Attributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * 使用修改器按属性表修改文件
	 */
	public boolean doPreModify(IModify modifier, File file, int[] lines, String[] contents) {
		return modifier.modify(file, lines, contents, attributes);
	}

	/**
	 * Builds the project at projectPath with "ant release", signs its bin/*-release-unsigned.apk
	 * into outDir with jarsigner and renames it by the template.
	 * @return false at the first step that fails
	 */
	public boolean doPackage(File outDir, KeyStore keyStore, IName renamer, String nameTemplate) {
		File projectDir = new File(attributes.getProperty("projectPath"));
		if (!CommandWrapper.run(projectDir, "ant", "release")) {
			return false;
		}

		File[] unsigned = new File(projectDir, "bin").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("-release-unsigned.apk");
			}
		});
		if (unsigned == null || unsigned.length == 0) {
			return false;
		}

		// Only the first file in listFiles order is signed when bin holds several; e.g.
		// demo-release-unsigned.apk is signed as demo-release.apk in outDir.
		File signed = new File(outDir, unsigned[0].getName().replace("-unsigned", ""));
		if (!CommandWrapper.run(projectDir, "jarsigner", "-keystore", keyStore.keyPath,
				"-storepass", keyStore.storePass, "-keypass", keyStore.keyPass,
				"-signedjar", signed.getAbsolutePath(), unsigned[0].getAbsolutePath(), keyStore.alias)) {
			return false;
		}

		File named = renamer.name(attributes, nameTemplate, signed);
		// A renamer that returns null, or a file that is not on disk, counts as failure.
		return named != null && named.exists();
	}
}

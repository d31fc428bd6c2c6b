/*
 * A Properties table shared by the packaging steps. Typed helpers copy model objects in under
 * fixed keys and build a KeyStore from the signing keys.
 */
package model;

import java.util.Properties;

/**
 * 属性表：config.xml、项目文件、签名文件以及修改模板中的属性
 */
public class Attributes extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * 从已读入的签名文件属性中生成签名信息
	 */
	public KeyStore getKeyStore() {
		KeyStore keyStore = new KeyStore();
		keyStore.keyPath = getProperty("keyPath");
		keyStore.alias = getProperty("alias");
		keyStore.storePass = getProperty("storePass");
		keyStore.keyPass = getProperty("keyPass");
		return keyStore;
	}

	public void setAndroidProject(AndroidProject project) {
		// Properties is a Hashtable, so put throws NullPointerException when either field is null.
		put("projectName", project.projectName);
		put("projectVersion", project.projectVersion);
	}

	public void setAndroidTarget(AndroidTarget target) {
		put("targetVersion", target.targetVersion);
	}
}

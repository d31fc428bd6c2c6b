/*
 * Plain holder of the four signing values jarsigner needs, filled by Attributes.getKeyStore.
 */
package model;

/**
 * 签名信息
 */
public class KeyStore {
	public String keyPath; // 密钥文件路径
	public String alias;
	public String storePass;
	public String keyPass;
}

/*
 * Holds the target version that setAndroidTarget stores as "targetVersion".
 */
package model;

/**
 * 目标平台版本
 */
public class AndroidTarget {
	public String targetVersion;
}

/*
 * Holds a project's name and version, which setAndroidProject copies into Attributes.
 */
package model;

/**
 * 项目名称与版本
 */
public class AndroidProject {
	public String projectName;
	public String projectVersion;
}

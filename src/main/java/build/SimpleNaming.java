/*
 * Builds a release file's new name by filling the name template from the attributes with
 * TemplateParser. It then renames the file through Files.renameFile and returns what that call
 * returns.
 */
package build;

import java.io.File;

import model.AndroidProject;
import model.AndroidTarget;
import model.Attributes;

import tools.Files;
import tools.TemplateParser;

public class SimpleNaming implements IName {

	@Override
	public File name(Attributes attributes, String template, File releaseFile) {
		TemplateParser parser = new TemplateParser();
		String named = parser.parseTemplate(template, attributes);
		System.err.println("rename " + releaseFile.getName() + " to " + named);
		return Files.renameFile(releaseFile, named);
	}

	public static void main(String[] args) {
		// The ${...} placeholders here are filled from the project and target set into the
		// attributes below. The result is printed before the rename is attempted.
		String template = "${projectName}_android_${targetVersion}_v${projectVersion}_qudao";
		SimpleNaming naming = new SimpleNaming();
		Attributes attributes = new Attributes();
		AndroidProject project = new AndroidProject();
		project.projectName = "DemoApp";
		project.projectVersion = "1.1";
		AndroidTarget target = new AndroidTarget();
		target.targetVersion = "1.6";
		attributes.setAndroidTarget(target);
		attributes.setAndroidProject(project);
		System.out.println(attributes);
		System.out.println(new TemplateParser().parseTemplate(template, attributes));
		System.out.println(naming.name(attributes, template, new File("E:\\study\\abc.txt")));
	}
}

package de.dortario.commservices.caller.service;

import javax.jws.WebService;

/** The caller's service interface, shared with the test's clients through the system bundle. */
@WebService
public interface Echo {

	String echo(String text);

	Project getProject(String name);

	Project findProject(String name);

	/** A project as the caller's data binding knows it. */
	public static class Project {
		public String name;
		public String realdevice;
		public String detaileddesigntemplate;
	}

	/** The caller's implementation. */
	public static class Impl implements Echo {
		@Override
		public String echo(String text) {
			return "Echo: " + text;
		}

		@Override
		public Project getProject(String name) {
			Project project = new Project();
			project.name = name;
			project.realdevice = name + "-device";
			project.detaileddesigntemplate = name + "-template";
			return project;
		}

		@Override
		public Project findProject(String name) {
			// This gives the same object as getProject, so only the operation differs in the
			// prefix check.
			return getProject(name);
		}
	}
}

package com.ibm.coderallyplugin.view.content;

import com.ibm.coderallyplugin.Activator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.osgi.framework.Bundle;

/**
 * Creates or reuses the AI's Java source file inside the shared vehicles project. Constructing an
 * instance can create the project, folders, jars and classpath as side effects.
 */
public class AiFile implements IAIFile {	
	
	public static final String copyrightStatement = 
	"[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"+
	"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"+
	"conditions in the IBM International License Agreement for non warranted IBM\n"+
	"software (ILA).\n\n"+
	"Code Rally\n\n"+
	"© Copyright IBM Corporation 2012.\n\n"+
	"U.S. Government Users Restricted Rights:  Use, duplication or disclosure"+
	"restricted by GSA ADP Schedule Contract with IBM Corp.\n"+
	"From the ILA for non warranted IBM software:\n\n"+
	"SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"+
	"The Program may include some components in source code form (\"Source\n"+
	"Components\") and other materials identified as Sample Materials. Licensee\n"+
	"may copy and modify Source Components and Sample Materials for internal use\n"+
	"only provided such use is within the limits of the license rights under this\n"+
	"Agreement, provided however that Licensee may not alter or delete any\n"+
	"copyright information or notices contained in the Source Components or Sample\n"+
	"Materials. IBM provides the Source Components and Sample Materials without\n"+
	"obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"+
	"EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"+
	"NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"+
	"AND FITNESS FOR A PARTICULAR PURPOSE.\n\n"+
	"PROHIBITED USES\n\n"+
	"Licensee may not use or authorize others to use the Program or any part of\n"+
	"the Program, alone or in combination with other products, in support of any\n"+
	"of the following High Risk Activities: design, construction, control, or\n"+
	"maintenance of nuclear facilities, mass transit systems, air traffic control\n"+
	"systems, weapons systems, or aircraft navigation or communications, or any\n"+
	"other activity where program failure could give rise to a material threat of\n"+
	"death or serious personal injury.\n";
	
	private static final Logger log = Logger.getLogger("coderally");
	private static final String PROJECT_NAME = "Code Rally Vehicles";
	private static final String SRC_FOLDER = "vehicles";
	private static final String LIB_FOLDER = "lib";
	/**
	 * Holds the name of the AI class.
	 */
	private String name;
	/**
	 * Workspace file for the AI.
	 */
	private IFile file;
	
	/**
	 * With no source file, a default AI class is generated if the file does not exist yet.
	 */
	public AiFile(String name) {
		this(name, null);
	}
	
	public AiFile(String name, File src) {
		// Must be set before getAiClass, because getPath reads name to build the file path.
		this.name = name;
		// Inject dependencies into project
		IProject project = openProject();
		file = getAiClass(project, name, src);
	}
	
	/**
	 * 
	 * @see {@link IAIFile#rename(String)}.
	 */
	public void rename(String newName) {
		// Order matters: name is changed last, so if the copy fails, name and file both still
		// refer to the old file.
		IProgressMonitor monitor = new NullProgressMonitor();
		try {
			/*
			 * 1) Create new file.
			 * 2) Delete old file.
			 * 3) Save the new name.
			 */
			// The file name is the CamelCase form of the name, e.g. "fast car" -> "FastCar.java".
			// A public Java class must live in a file of the same name.
			IFile newFile = file.getParent().getFile(new Path(toCamelCase(newName)+".java"));
			file.copy(newFile.getFullPath(), true, monitor);
			// The delete happens only after a successful copy, so a failure never loses the only
			// copy.
			file.delete(true, monitor);
			file = newFile;
			name = newName;
		} catch (CoreException e) {
			log.log(Level.SEVERE, "Unable to rename AI class.", e);
		}
	}

	/**
	 * @see {@link IAIFile#getFile()}.
	 */
	public IFile getFile() {
		return file;
	}

	/**
	 * @see {@link IAIFile#getName()}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see {@link IAIFile#getPath()}.
	 */
	public String getPath() {
		// The path is project-relative, e.g. name "fast car" -> "/vehicles/FastCar.java".
		return new StringBuilder("/")
		.append(SRC_FOLDER)
		.append("/")
		.append(toCamelCase(name))
		.append(".java")
		.toString();
	}
	
	/**
     * Method to open a project.
     */
	private IProject openProject() {
		// This returns a handle whether or not the project exists on disk; exists() tells the
		// difference.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT_NAME);
		IProgressMonitor monitor = new NullProgressMonitor();

		try {
			/* 
			 * Simply check if the project already exists.  If not,
			 * create it.  
			 */
			if(!project.exists()) {
				project.create(monitor);
				project.open(monitor);

				// Add java nature.
				IProjectDescription description = project.getDescription();

				// The Java nature is appended rather than replacing the list, so any existing
				// natures are kept.
				String[] natures = description.getNatureIds();
				String[] newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				newNatures[natures.length] = JavaCore.NATURE_ID;
				description.setNatureIds(newNatures);

				project.setDescription(description, monitor);

				// Construct folders for project.
				IFolder vehicleFolder = project.getFolder(new Path(SRC_FOLDER));
				IFolder libFolder = project.getFolder(new Path(LIB_FOLDER));

				/*
                 * Attempt to create source and lib folder.
                 */
				vehicleFolder.create(IResource.FORCE, true, monitor);
				libFolder.create(IResource.FORCE | IResource.HIDDEN, true, monitor);

                /*
                 * Access jars embedded in the plugin.
                 */
				Bundle bundle = Platform.getBundle(Activator.getDefault().getBundle().getSymbolicName());

				// Jar file locations.
				URL resourceURL = bundle.getEntry("/resources/api/ai.jar");
				URL physicsClassURL = bundle.getEntry("/resources/api/jbox2d-library-2.1.2.2-modified-2.jar");
				URL physicsDocsURL = bundle.getEntry("/resources/api/jbox2d-library-2.1.2.2-javadoc.jar");
				URL javadocURL = bundle.getEntry("/resources/api/docs.jar");
				URL gameURL = bundle.getEntry("/resources/api/CodeRally.jar");

                // Actually put the jars in the workspace.
				IFile jarFile = copyJar(project, monitor, resourceURL,"/lib/api.jar");
				IFile docsFile = copyJar(project, monitor, javadocURL,"/lib/docs.jar");
				IFile physicsClassFile = copyJar(project, monitor, physicsClassURL,"/lib/jbox2d-library-2.1.2.2-modified-2.jar");
				IFile physicsDocsFile = copyJar(project, monitor, physicsDocsURL,"/lib/jbox2d-library-2.1.2.2-javadoc.jar");
				IFile gameFile = copyJar(project, monitor, gameURL,"/lib/CodeRally.jar");
                
                /*
                 * Preform Java specific initialization.  The following should enable
                 * javadoc for the jar.  The jar will always be at ./lib/docs.jar under
                 * the project.
                 */
				IJavaProject javaProject = JavaCore.create(project);
				// A set removes duplicate entries; this one keeps the order in which they are added.
				Set<IClasspathEntry> entries = new LinkedHashSet<IClasspathEntry>();
				// Transfer existing entries.
				entries.addAll(Arrays.asList(javaProject.getRawClasspath()));
				// Only the first source entry is removed. The break is required, because removing
				// from a set inside a for-each and then continuing would throw
				// ConcurrentModificationException.
				for(IClasspathEntry entry : entries) {
					// Remove the existing source entry.
					if(entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
						entries.remove(entry);
						break;
					}
				}

				/*
				 * Compute the appropriate paths.
				 */
				String path = "jar:file:"+docsFile.getLocationURI().getPath()+"!/";

				// Every library entry gets the same javadoc attribute, which points inside
				// docs.jar, e.g. "jar:file:/ws/Code Rally Vehicles/lib/docs.jar!/".
				IClasspathAttribute[] atts = new IClasspathAttribute[1];
				atts[0] = JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME,path);
				entries.add(JavaRuntime.getDefaultJREContainerEntry());
				// The vehicles folder replaces the removed default source entry, so AI classes
				// compile from /vehicles.
				entries.add(JavaCore.newSourceEntry(vehicleFolder.getFullPath()));
				entries.add(JavaCore.newLibraryEntry(jarFile.getFullPath(),null,null,null,atts,false));
				entries.add(JavaCore.newLibraryEntry(physicsClassFile.getFullPath(),null,null,null,atts,false));
				entries.add(JavaCore.newLibraryEntry(physicsDocsFile.getFullPath(), null, null, null, atts, false));
				entries.add(JavaCore.newLibraryEntry(gameFile.getFullPath(), null, null, null, atts, false));

				// Set the new classpath.
				javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]),monitor);
				// A refresh makes the workspace see the copied jars and any changes made by the
				// classpath.
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} else if(!project.isOpen()) {
				// Just open the project.
				project.open(monitor);
			}
		} catch (CoreException e) {
			// The project handle is still returned on failure, so later calls may act on a
			// partially set up project.
			log.log(Level.WARNING, "Unable to create project for vehicle: " + name, e);
		}
        return project;
    }
	
	/**
	 * Helper to copy jars to the project.
	 * 
	 * @param project project receiving the jar
	 * @param monitor progress monitor
	 * @param resourceURL location of the jar in the plugin
	 * @param path project-relative path of the copy
	 * @return the jar file in the project
	 * @throws CoreException
	 */
	private IFile copyJar(IProject project, IProgressMonitor monitor, URL resourceURL, String path) throws CoreException {
		// A CoreException from create propagates to the caller. An IOException is only logged, and
		// the handle is returned whether or not the file exists.
		IFile jarFile = project.getFile(new Path(path));
		InputStream in = null;
		try {
			in = resourceURL.openStream();
			/*
			 * Create the jar in the project.
			 */
			jarFile.create(in, true, monitor);
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to add jar to project.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) { /* Didn't work, no big deal. */ }
			}
		}
		return jarFile;
	}
	
	/**
	 * Helper method to retrieve the AI class from the project.  If one does not exist,
	 * one is created.  If src is null, a default class is generated and placed in the
	 * workspace.  Otherwise, the contents of the file at src are copied the contents
	 * of the new appropriately named java file.
	 * 
	 * @param project project holding the AI class
	 * @param name name of the AI
	 * @param src optional existing source file
	 * @return the AI class file
	 */
	private IFile getAiClass(IProject project, String name, File src) {
		// An existing file is never overwritten. Both content and src are ignored when the file
		// already exists.
		IProgressMonitor monitor = new NullProgressMonitor();
		IFile file = null;
		// Generate needed class.
		final String content = getDefaultClass(toCamelCase(name));
		try{
			// Create AI class file.
			file= project.getFile(new Path(getPath()));		
			if(!file.exists()){
				if (src == null) {
					file.create(new ByteArrayInputStream(content.getBytes()), true, monitor);
				} else {
					// The source file's bytes are copied as-is. Its class name is not rewritten to
					// match the new file name.
					file.create(new FileInputStream(src), true, monitor);
				}
			}			
		} catch (FileNotFoundException e) {
			log.log(Level.WARNING,"Unable to find existing source file for: " + getName(), e);
		} catch(CoreException e){
			log.log(Level.WARNING, "Unable to create AI class for: " + getName(), e);
		}
		// After a logged failure this may be a handle to a file that does not exist.
		return file;
	}
	
	/**
	 * This returns a compilable DefaultCarAI subclass whose constructor and class name both use
	 * className.
	 */
	private String getDefaultClass(String className) {
		return "import com.ibm.coderally.api.AIUtils;\n"
				+ "import com.ibm.coderally.api.DefaultCarAI;\n"
				+ "import com.ibm.coderally.entity.cars.Car;\n"
				+ "import com.ibm.coderally.entity.obstacle.Obstacle;\n"
				+ "import com.ibm.coderally.geo.CheckPoint;\n\n"
				+ "public class " + className + " extends DefaultCarAI {\n\n"
				+ "\tpublic " + className + "() {\n"
				+ "\t}\n"
				+ "\t\n"
				+ "\t@Override\n"
				+ "\tpublic void onRaceStart() {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\n"
				+ "\t\tgetCar().setBrakePercent(0);\n"
				+ "\t\tgetCar().setTarget(AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));\n"
				+ "\t\tgetCar().setAccelerationPercent(100);\n"
				+ "\t}\n\n"
				+ "\t@Override\n"
				+ "\tpublic void onCheckpointUpdated(CheckPoint oldCheckpoint) {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\t\t\n"
				+ "\t\tgetCar().setTarget(AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));\n"
				+ "\t\tgetCar().setBrakePercent(0);\n"
				+ "\t\tgetCar().setAccelerationPercent(100);\n"
				+ "\t}\n\t\n"
				+ "\t@Override\n"
				+ "\tpublic void onOffTrack() {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\n"
				+ "\t}\n\n"
				+ "\t@Override\n"
				+ "\tpublic void onCarCollision(Car other) {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\n"
				+ "\t}\n\n"
				+ "\t@Override\n"
				+ "\tpublic void onOpponentInProximity(Car car) {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\n"
				+ "\t}\n\n\n"
				+ "\t@Override\n"
				+ "\tpublic void onObstacleInProximity(Obstacle obstacle) {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\n"
				+ "\t}\n\n\t\n"
				+ "\t@Override\n"
				+ "\tpublic void onTimeStep() {\n"
				+ "\t\t// Provide custom logic or remove method for default implementation.\t\t\n\n"
				+ "\t\tgetCar().setBrakePercent(0);\n"
				+ "\t\tgetCar().setAccelerationPercent(100);\n"
				+ "\t}\n\t\n}\n";
	}
	
	/**
	 * Converts a string to proper CamelCase.
	 * 
	 * @param s space separated words
	 * @return the words joined in CamelCase
	 */
	private String toCamelCase(String s){ 
		// Splits on single spaces only. Two spaces in a row, or a leading one, produce an empty
		// word, which is skipped. Example: "my FAST car" -> "MyFastCar".
		String[] words = s.split(" ");
		String ret = "";
		for (String word : words) {
			if (word.isEmpty()) continue;
			ret+=word.substring(0,1).toUpperCase() + 
					word.substring(1).toLowerCase();
		}
		return ret;
	}
	
}

package com.ibm.idf.dsl.is.util;

import com.ibm.bldstack.specification.StackSpecUtility;
import com.ibm.bldstack.specification.data.CommonInfo;
import com.ibm.bldstack.specification.data.DeltaPublishedItemSpecEntry;
import com.ibm.bldstack.specification.data.StackSpecification;
import com.ibm.bldstack.specification.data.Volume;
import com.ibm.idf.dsl.MediaFeature;
import com.ibm.idf.dsl.Plugin;
import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This class is used to create stacking specification xml files.
 */
public class StackGenerator
{
	private File buildFolder = null;  // base folder containing build elements
	private File imageFolder = null;  // image folder for this build
	private boolean createStructure = false;  // if the structure should be created in the imageFolder
	private Element buildElement = null;
	/**
	 * constructor for this class
	 */
	public StackGenerator(String buildFolderLoc, String configFile, String buildid)
	throws Exception
	{
		LogUtil.info("Build Folder:  "+ buildFolderLoc);
	
		buildFolder = BuildUtil.loadFile(null, buildFolderLoc);
		// Only the "build" element with the build id is kept. Its "stack" child and "type"
		// attribute drive run.
		buildElement = BuildUtil.loadElement(XMLParser.parse(BuildUtil.loadFile(null, configFile), false, XMLParser.UTF8).getDocumentElement(), "build", buildid);

	}

	/**
	 * This method is the entry point for the generating of the stack spec.
	 * the feature list passed in is expected to have the delta only.
	 */
	public void run(List list)
	throws Exception
	{
		
		imageFolder = new File(buildFolder, "images");
		// mkdir creates only the last level, so buildFolder must already exist.
		imageFolder.mkdir();

		Element stackNode = BuildUtil.loadElement(buildElement, "stack");
		
		// Any case of "true" enables copying the stacked files into per-volume folders under
		// images.
		if (BuildUtil.loadAttribute(stackNode, "structure").equalsIgnoreCase("true")) {
			createStructure = true;
		}
		
		ArrayList volume = stackVolumes(list, stackNode);

		
		/*sets attribute of stack spec*/
		CommonInfo ci = new CommonInfo();

		String mediaType = buildElement.getAttribute("type");
		
		// The match is case-sensitive. "cd" maps to CD, "dvd" maps to DVD with ISO subtype, and
		// anything else throws.
		if (mediaType.equals("cd") ) {
			ci.setMediaType("CD");
		}
		else if (mediaType.equals("dvd")) {
			ci.setMediaType("DVD");
			ci.setMediaSubType("ISO");
		} else {
			throw new Exception("Invalid media type specified: " + mediaType);
		}


		

		StackSpecification ss = new StackSpecification(volume,ci,(short) 1);

		File stackSpecFile = new File(imageFolder, "cd_image_spec.xml");
		
		StackSpecUtility.writeStackSpec(ss, stackSpecFile);

		//create and write out the media spec file
		List spec = new ArrayList();
		// media.spec holds a single line: the path of the stack spec file written above.
		spec.add(stackSpecFile.getPath());
		
		FileUtil.write(new File(imageFolder, "media.spec"), spec, false, XMLParser.UTF8, true);
	}


	/**
	 * This method assigns the files to specific volumes and returns an arraylist of volume objects
	 * @param delta List of media features, or null to stack only the specific files on one volume
	 * @param stackNode node containing list of files to stack on all media
	 */
	public ArrayList stackVolumes(List delta, Element stackNode)
	throws Exception
	{

		ArrayList volumes = new ArrayList();

		File source = null;
		try {
			/* loads source files */
			source = BuildUtil.loadFile(buildFolder, "source");
		} catch (Exception e) {
			// If "source" cannot be loaded, the older "basejars" folder is used instead.
			source = BuildUtil.loadFile(buildFolder, "basejars");
			LogUtil.warning("BuildUtility change, the 'basejars' folder should be renamed to 'source'.");
		}
		

		// With no delta, one volume "volume1" is created that holds only the files listed in the
		// stack element.
		if (delta == null)
		{
			Volume newvolume = new Volume(new Integer(1).shortValue());
			newvolume.setId("volume1");
			volumes.add(newvolume);

			stackSpecificFiles(newvolume, source, stackNode);

		}
		else
		{
		  	// get the source directories

			Hashtable volumeHash = new Hashtable();
		  	// Media paths always use "/", while local folders below are built with File.separator.
		  	String pathSite = "site" + "/" + "eclipse";
		  	String pathFeature = pathSite + "/" + "features" + "/";
		  	String pathPlugin  = pathSite + "/" + "plugins"  + "/";

		  	File siteFolder = BuildUtil.loadFile(source, "site" + File.separator + "eclipse");
		  	File featuresFolder = BuildUtil.loadFile(siteFolder, "features");
		  	File pluginsFolder = BuildUtil.loadFile(siteFolder, "plugins");

			Volume tempVolume = null;
			for (int i = 0; i < delta.size(); i++) {  

					
				MediaFeature mf = (MediaFeature) delta.get(i);
				Integer volNb = new Integer(mf.getMediaNumber());

				// Volumes are keyed by media number. The first feature seen for a number creates
				// the volume and gives it that feature's media id. The list keeps the order in
				// which volumes first appear.
				if (volumeHash.containsKey(volNb) ) { //fins out if the volume exists
					tempVolume = (Volume) volumeHash.get(volNb);

				} else {
					//creates a new volume 
					tempVolume = new Volume(volNb.shortValue());
					tempVolume.setId(mf.getMediaId());
					volumes.add(tempVolume);
					volumeHash.put(volNb, tempVolume);
					if (volNb.intValue() == 1) {
						stackSpecificFiles(tempVolume, source, stackNode);
						//site.xml 
						stackFile(tempVolume, new File(siteFolder, "site.xml"), pathSite, null);
					} else {
						
						// Volumes after the first get their own site file under the common name.
						// For example, site2.xml is stacked as site.xml on volume 2, plus
						// SETUP.JAR at the media root.
						stackFile(tempVolume, new File(siteFolder, "site" + volNb + ".xml"), pathSite, "site.xml");
						stackFile(tempVolume, BuildUtil.loadFile(source, "SETUP.JAR"), "", null);
					}
					
				}								

				//stacks the feature
				stackFile(tempVolume, new File(featuresFolder, mf.key() + ".jar"), pathFeature, null);

	
				Plugin[] plugins = mf.getPlugins();
				for (int j = 0; j < plugins.length; j++) {
					Plugin plg = plugins[j];
					stackFile(tempVolume, new File(pluginsFolder, plg.key() + ".jar"), pathPlugin, null);
					
				}
				
			}

		}

		return volumes;

	}

	/**
	 * recursivly stacks the file descending into folders
	 */
	public void stackFile(Volume tempVolume, File file, String subPath, String newFileName) 
	throws FileNotFoundException, IOException {

	  // Files get one spec entry each. Folders are walked recursively, and the folder name is
	  // added to the media path.
	  if (file.isFile()) {

		String displayName = file.getName();

		if( (subPath.equals("")) ) {
		} else {
		  displayName = subPath + File.separator + file.getName();
		}
		// Backslashes are turned into "/" so the logged name looks the same on every OS.
		displayName = displayName.replaceAll("\\\\", "/");

		if (createStructure) {
			//removes ":" from path names (windows)
			String volumeId = tempVolume.getId().replaceAll("[:]", "_");
			
			File destFolder = new File(imageFolder + File.separator + volumeId, subPath);
			
		
			if (! destFolder.exists()) {
				destFolder.mkdirs();
			}
			
			File destFile = null;
			
			if (newFileName != null) {
				destFile = new File(destFolder, newFileName);
				LogUtil.warning("Destination file has a new name");
			} else {
				destFile = new File(destFolder, file.getName());
				LogUtil.warning("Using the source file name");
			}
			
			LogUtil.info("  Stacking[" + volumeId + "] " + file.getPath() + " ==> " + destFile.getPath());
			FileUtil.copyFile(file, destFile);
		} else {
			LogUtil.info (" Stacking[" + tempVolume.getId() + "] " + displayName);
		}
		
		
		DeltaPublishedItemSpecEntry dpise = new DeltaPublishedItemSpecEntry(tempVolume.getId());
	
		// The source location is stored with forward slashes whatever the local separator.
		dpise.setSourceLocation(file.getPath().replaceAll("\\\\", "/"));
		dpise.setMediaPath(subPath);
		
		// The file name is only overridden when a rename was requested. Otherwise the source name
		// is kept.
		if (newFileName != null) {
			dpise.setFilename(newFileName);
		}
		tempVolume.addSpecEntry(dpise);
		
	  } else {
		String newPath = null;
		File[] files = file.listFiles();
		if (files == null)
		  throw new FileNotFoundException(BuildUtil.MSG_FILE_DNE + file.getPath());
		if(subPath.equals("")) {
		  newPath = file.getName();
		} else {
		  newPath = subPath + "/" + file.getName();
		}

		// Children are stacked without a rename, so a new name applies only to a single file
		// passed in directly.
		for (int i=0; i < files.length ; i++) {
		  stackFile(tempVolume, files[i], newPath, null);
		}
	  }
	}

	
	/**
	 * Stacks specific files. This method looks at the "stack" element of the 
	 * build.xml file and stacks all files list using the "file" tags.
	 */
	public void stackSpecificFiles(Volume tempVol, File source, Element stackNode)
	throws Exception
	{
		List files = DOMUtil.getChildren(stackNode, "file");
		
		for (int i = 0; i < files.size(); i++) {
			Element file = (Element) files.get(i);
			String fileName = BuildUtil.loadAttribute(file, "name");
			// Each listed name is resolved against the source folder and stacked at the media
			// root. A listed folder keeps its own name as the top folder on the media.
			stackFile(tempVol, BuildUtil.loadFile(source, fileName), "", null);
		}
	}

}

package com.ibm.coderallyplugin.view.content;

import com.ibm.coderallyplugin.model.JsonSerializable;

import java.util.List;

/**
 * Interface that defines the contract for Json marshal capability.
 * Provides methods for registering JsonSerializable objects and properly
 * marshalling them.
 *
 */
public interface JsonMarshaller {
	
	/**
	 * Fields in an interface are implicitly public static final, so every implementing class
	 * inherits this constant. JsonSerializable elements are registered with addElement and written
	 * by marshal. unmarshal rebuilds the objects and returns them as a list.
	 */
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"+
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
	
	/**
	 * Add a {@link JsonSerializable} object to the list of
	 * the elements that are known to the marshal. These objects can
	 * then be marshalled and saved.
	 * 
	 * @param element {@link JsonSerializable} that will be saved.
	 */
	public abstract void addElement(JsonSerializable element);
	
	/**
	 * Here is where the object actually reads the registered {@link JsonSerializable} 
	 * objects and writes them to their appropriate Json files. 
	 */
	public abstract void marshal();
	
	/**
	 * Reads from the appropriate Json file and creates the required {@link JsonSerializable}
	 * objects.  Hands the objects back as a list.  The implementation should be the
	 * responsibility of the subclass.
	 * 
	 * @return list of {@link JsonSerializable} objects.
	 */
	public abstract List<? extends JsonSerializable> unmarshal();
	
}

// Stand-in for SAP's ABAP Development Tools (ADT) API of the same name: a plain substitute written
// for this project so that it builds and runs without SAP's tools. It is not SAP's code.
package com.sap.adt.tools.core.urimapping;

import java.net.URI;

import org.eclipse.core.resources.IFile;

/** Maps workspace files of ABAP projects to ADT URIs (stand-in). */
public interface IAdtUriMappingService {

	/** The ADT URI of the file. */
	URI getAdtUri(IFile file);
}

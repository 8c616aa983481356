// Stand-in for SAP's ABAP Development Tools (ADT) API of the same name: a plain substitute written
// for this project so that it builds and runs without SAP's tools. It is not SAP's code.
package com.sap.adt.tools.core.urimapping;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;

/**
 * Creates the URI mapping service (stand-in). The URI's path is built from the file name
 * {@code <name>.<type>.abap}: {@code clas} gives {@code /sap/bc/adt/oo/classes/<name>/source/main},
 * {@code intf} gives {@code /sap/bc/adt/oo/interfaces/<name>/source/main} and {@code prog} gives
 * {@code /sap/bc/adt/programs/programs/<name>/source/main}. Any other file gives
 * {@code /sap/bc/adt/unknown/<file name>}, which names no ABAP object.
 */
public final class AdtUriMappingServiceFactory {

	private AdtUriMappingServiceFactory() {
	}

	/** A new mapping service. */
	public static IAdtUriMappingService createUriMappingService() {
		return AdtUriMappingServiceFactory::toAdtUri;
	}

	private static URI toAdtUri(IFile file) {
		String fileName = file.getName();
		String[] parts = fileName.split("\\.");
		String path = "/sap/bc/adt/unknown/" + fileName;
		if (parts.length == 3 && parts[2].equals("abap")) {
			switch (parts[1]) {
			case "clas":
				path = "/sap/bc/adt/oo/classes/" + parts[0] + "/source/main";
				break;
			case "intf":
				path = "/sap/bc/adt/oo/interfaces/" + parts[0] + "/source/main";
				break;
			case "prog":
				path = "/sap/bc/adt/programs/programs/" + parts[0] + "/source/main";
				break;
			default:
				break;
			}
		}
		try {
			return new URI("adt", null, path, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

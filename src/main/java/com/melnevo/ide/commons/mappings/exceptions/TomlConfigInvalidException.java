package com.melnevo.ide.commons.mappings.exceptions;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.Objects;

/**
 * Thrown when a {@code .melnevo.toml} file that applies to a resource is invalid.
 */
public class TomlConfigInvalidException extends MappingExceptionBase {

	private final ResourceReference tomlFile;

	public TomlConfigInvalidException(VcsResourceReference resource, ResourceReference tomlFile, String message) {
		super(message, resource);
		this.tomlFile = Objects.requireNonNull(tomlFile);
	}

	/** The invalid file. */
	public ResourceReference getTomlFile() {
		return tomlFile;
	}

}

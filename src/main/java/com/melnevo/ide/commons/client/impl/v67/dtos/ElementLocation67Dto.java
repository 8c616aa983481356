package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

/**
 * The location of a finding in a file on the wire. The "type" property selects the subtype: "File"
 * (this class, no lines) or "TextRegion" ({@link TextRegionLocation67Dto}); unknown types read as
 * this class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ElementLocation67Dto.class)
@JsonSubTypes(@JsonSubTypes.Type(TextRegionLocation67Dto.class))
@JsonTypeName("File")
public class ElementLocation67Dto {

	public String uniformPath;

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

package com.melnevo.ide.commons.client.impl.v67.dtos;

import com.fasterxml.jackson.annotation.JsonTypeName;

/** A location covering a range of lines (1-based, inclusive) in a file. */
@JsonTypeName("TextRegion")
public class TextRegionLocation67Dto extends ElementLocation67Dto {

	public int rawStartLine;

	public int rawEndLine;
}

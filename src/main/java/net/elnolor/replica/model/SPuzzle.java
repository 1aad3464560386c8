/*
 * Reads the first puzzle child of an issue element; without such a child, file and chunk stay
 * null.
 */
package net.elnolor.replica.model;

import net.elnolor.replica.parser.XmlHelpers;

import org.w3c.dom.Element;

public class SPuzzle {
	public static final String TAG_NAME = "puzzle";

	public String file;
	public String chunk;

	public SPuzzle(Element eIssue) {
		Element ePuzzle = XmlHelpers.FirstChildElement(eIssue, SPuzzle.TAG_NAME);
		if (ePuzzle != null) {
			file = ePuzzle.getAttribute("file");
			chunk = ePuzzle.getAttribute("chunk");
		}
	}

	public boolean useChunk() {
		// True only for a non-null, non-empty chunk.
		return chunk != null && chunk.length() > 0;
	}
}

/*
 * Takes one audio entry per call. LoadAudio implements it for both playlist XML entries and
 * database rows.
 */
package net.elnolor.replica.services.audio;

import net.elnolor.replica.model.IssueKey;

public interface AudioItemVisitor {
    void visit(long id, String sectionName, String logicalSection,
               String title, String image, String fileName, String summary, IssueKey key, int pageNumber, String storyId, String chunk, String issueDateText);
}

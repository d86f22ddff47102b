/*
 * Puts issue-to-revision links into the Mantis database with Servers.link, then checks how
 * PatchHandler.query groups the revisions of one issue by branch.
 */
package com.torravio.fitpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

/** The issue's revisions, read from the Mantis stand-in as PatchHandler reads them. */
public class MantisQueriesTest {

    @Test
    public void branchesAndSortedRevisionsOfTheIssue() throws Exception {
        // Clearing both issues first keeps rows from earlier runs out of the counts.
        Servers.unlink(4201);
        Servers.unlink(4202);
        Servers.link(4201, "torravio", "v2", "12");
        Servers.link(4201, "torravio", "v2", "9");
        // Revision 12 is linked twice and after 9, yet the list holds 9 then 12 once each.
        Servers.link(4201, "torravio", "v2", "12");
        Servers.link(4201, "torravio", "trunk", "15");
        Servers.link(4201, "otro", "v3", "7");
        Servers.link(4202, "torravio", "v4", "3");
        PatchHandler patchHandler = new PatchHandler();
        patchHandler.connect();

        patchHandler.query(PatchHandler.pad(4201));
        // Only two keys: the "otro" repository's link and issue 4202's are left out.
        assertEquals(2, patchHandler.getRevisionMap().size());
        assertEquals(Arrays.asList(9, 12), new ArrayList<Integer>(patchHandler.getRevisionMap().get("branches/v2")));
        assertEquals(Arrays.asList(15), new ArrayList<Integer>(patchHandler.getRevisionMap().get("trunk")));

        // An issue with no links leaves an empty map, replacing the previous result.
        patchHandler.query(PatchHandler.pad(4299));
        assertTrue(patchHandler.getRevisionMap().isEmpty());
    }
}

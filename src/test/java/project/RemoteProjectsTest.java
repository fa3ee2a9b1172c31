/*
 * Checks, against the stub server, that a project made through RemoteProjects and given a casting
 * comes back from listAllProjects with the fields the server stored, and that listing fails
 * without a token. The session's user name and a server-issued token must be set before any remote
 * call.
 */
package project;

import static org.junit.Assert.assertEquals;

import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.UserSession;

import org.junit.Test;

import java.util.ArrayList;

import stubserver.StubServer;

/** Issue 5: RemoteProjects reading the project list from the server. */
public class RemoteProjectsTest extends AppTestBase {

    @Test
    public void readsBackACreatedProjectWithItsCasting() throws Exception {
        UserSession.getInstance().userName = "anna";
        UserSession.getInstance().token = server.issueToken("anna");
        RemoteProjects remote = RemoteProjects.getInstance();
        RemoteProject created = remote.createProject("The Little Red Hen", "LittleRedHen.xml");
        final StubServer.Project stored = server.project(created.id);
        assertEquals(stored.folderId, created.folderId);
        java.util.Hashtable<String, String> casting = new java.util.Hashtable<>();
        casting.put("Hen", "ben");
        remote.saveCasting(created.id, casting);
        // The cast is polled for on the server's stored project because saveCasting may return
        // before the server has it, so listing any earlier could miss the Hen entry.
        waitFor(() -> !stored.casting.isEmpty());

        ArrayList<RemoteProject> list = remote.listAllProjects();
        assertEquals("ok", remote.getStatus());
        assertEquals(1, list.size());
        RemoteProject p = list.get(0);
        assertEquals(created.id, p.id);
        assertEquals("The Little Red Hen", p.name);
        assertEquals("LittleRedHen.xml", p.storyFile);
        assertEquals(stored.folderId, p.folderId);
        assertEquals(server.url(), p.fileServer);
        assertEquals("anna", p.owner);
        assertEquals(server.user("anna").fullName, p.ownerFullname);
        // createdOn comes back as a Date and must equal the server's stored milliseconds exactly;
        // the stub server keeps whole seconds, which its text date format can carry.
        assertEquals(stored.createdOn, p.createdOn.getTime());
        assertEquals("ben", p.characterUsernames.get("Hen"));
        assertEquals(server.user("ben").fullName, p.characterFullnames.get("Hen"));
        // A type filter that the created project does not match gives an empty list, not an error.
        assertEquals(0, remote.listProjects("tell").size());

        // the server refuses a missing token: an empty list and a failed status
        UserSession.getInstance().token = null;
        assertEquals(0, remote.listAllProjects().size());
        assertEquals("fail", remote.getStatus());
    }
}

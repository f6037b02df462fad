/*
 * Runs Start.main with standard output and error captured, then checks what it printed and which
 * permissions the active security Policy grants to jars by location. The start helper swaps
 * System.out and System.err, restores them, and leaves the captured text in out and err for the
 * assertions. The permission test queries the Policy only after start has run, and relies on the
 * policy being in place even when the resource is missing.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.UnresolvedPermission;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.PropertyPermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Surefire runs in target/, where toolkit.jar, the stand-in agent platform, lies.
public class StartTest
{

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled only when the last start call returned normally.
     */
    String out;
    String err;

    void start(String... args)
        throws Exception
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        PrintStream oldOut = System.out, oldErr = System.err;
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try
        {
            Start.main(args);
        }
        finally
        {
            // Restored in finally, so a throwing main does not leave later tests printing into a
            // dead buffer.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        out = o.toString();
        err = e.toString();
    }

    @Test
    public void urlStartupFileWithMainJarArgument()
        throws Exception
    {
        File xml = tmp.newFile("h.xml");
        Files.write(xml.toPath(), "<habitat name=\"h\"><agent name=\"a\" class=\"A\"/><agent name=\"b\"/></habitat>".getBytes());
        File jar = new File(tmp.newFolder(), "toolkit.jar");
        // The copy lives in its own folder, so the expected output proves the program ran from the
        // jar named on the command line.
        Files.copy(new File("toolkit.jar").toPath(), jar.toPath());
        start(xml.toURI().toURL().toString(), jar.getPath());
        // The URL argument's ':' only draws a warning; the run still continues.
        assertTrue(err, err.contains("Argument contained ':'"));
        // Removing carriage returns lets the comparison hold where the line separator is CRLF.
        assertEquals("StartupConfig loaded from " + jar.toURI().toURL() + "\nhabitat name=\"h\"\n  agent class=\"A\" name=\"a\"\n  agent name=\"b\"\n",
            out.replace("\r", ""));
    }

    @Test
    public void noArgumentsStartsTheDefaultStartXml()
        throws Exception
    {
        start();
        assertEquals("No arguments, using default start.xml\nStartupConfig loaded from " + new File("toolkit.jar").toURI().toURL() + "\nhabitat name=\"home\"\n  agent name=\"hello\"\n",
            out.replace("\r", ""));
    }

    @Test
    public void missingResourceStopsBeforeThePlatform()
        throws Exception
    {
        start("nosuch.xml");
        // Trimming drops the trailing line separator.
        assertEquals("Resource nosuch.xml not found.", err.trim());
        assertEquals("", out);
    }

    static PermissionCollection permissions(URL location)
    {
        // Null certificates make the lookup depend on location alone.
        return Policy.getPolicy().getPermissions(new CodeSource(location, (Certificate[])null));
    }

    @Test
    public void onlyToolkitJarGetsPropertiesAndPrivilegedJarsBesideItThePlatform()
        throws Exception
    {
        start("nosuch.xml");
        URL toolkitJar = new File("toolkit.jar").toURI().toURL();
        UnresolvedPermission platform = new UnresolvedPermission("com.tryllian.agent.AgentPlatformPermission", "general", null, null);
        PropertyPermission all = new PropertyPermission("*", "read,write");
        PermissionCollection toolkit = permissions(toolkitJar);
        assertTrue(toolkit.implies(all));
        // UnresolvedPermission.implies is always false, so membership is checked through equality
        // in the listed elements.
        assertTrue(Collections.list(toolkit.elements()).contains(platform));
        PermissionCollection gossip = permissions(new URL(toolkitJar, "gossiphome.jar"));
        assertFalse(gossip.implies(all));
        assertTrue(Collections.list(gossip.elements()).contains(platform));
        // A prefixed name, the same name in another directory, a subdirectory and a null location
        // must each get neither grant.
        for(URL other : new URL[] {new URL(toolkitJar, "mytoolkit.jar"), new URL("file:/elsewhere/toolkit.jar"), new URL(toolkitJar, "agents/gossiphome.jar"), null})
        {
            PermissionCollection none = permissions(other);
            assertFalse(none.implies(all));
            assertFalse(Collections.list(none.elements()).contains(platform));
        }
    }
}

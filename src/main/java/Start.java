/*
 * Starts an agent platform from a jar. main installs a security policy that wraps the JVM's
 * current one and finds the main jar: the second argument or a default name, looked up first as a
 * system resource and then as a file path. It then builds a class loader over that jar. doXmlStart
 * turns the first argument or a default name into an XML location and calls a static main method
 * on a startup class loaded from the jar. The policy grants extra permissions by comparing code
 * source locations with its home field, which main sets only after installing the policy.
 */
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.UnresolvedPermission;
import java.util.PropertyPermission;

public class Start
{

    final static String DEFAULT_RESOURCE = "start.xml";
    /**
     * Used unless a second argument names another jar, so choosing a jar also requires passing the
     * XML argument first.
     */
    final static String MAINJAR = "toolkit.jar";

    /**
     * Looks the name up through the system class loader and returns null when it is absent.
     */
    static URL getResource(String rcName)
    {
        ClassLoader cls = (startClass != null ? startClass : (startClass = classForName("Start"))).getClassLoader();
        return ClassLoader.getSystemResource(rcName);
    }

    /**
     * A relative name resolves against the working directory; null is returned only when the URL
     * cannot be formed.
     */
    static URL getFileURL(String filename)
    {
        try
        {
            File file = new File(filename);
            return file.toURL();
        }
        catch(MalformedURLException m)
        {
            return null;
        }
    }

    public static void main(String args[])
        throws Exception
    {
        AgentSecurityPolicy asp = new AgentSecurityPolicy();
        asp.install();
        String mj = MAINJAR;
        if(args.length > 1)
        {
            mj = args[1];
        }
        // A classpath resource wins over a file of the same name.
        URL mainjarURL = getResource(mj);
        if(mainjarURL == null)
        {
            mainjarURL = getFileURL(mj);
            if(mainjarURL == null)
            {
                System.err.println("Couldn't find main jar file!");
                return;
            }
        }
        String jarAt = mainjarURL.toString();
        // For example "file:/opt/app/toolkit.jar" gives "file:/opt/app", so the policy matches the
        // location "file:/opt/app/toolkit.jar".
        asp.home = jarAt.substring(0, jarAt.lastIndexOf('/'));
        loader = new URLClassLoader(new URL[] {
            mainjarURL
        });
        // doXmlStart reads the static loader, so it must run after the loader is assigned.
        doXmlStart(args);
    }


    public static void doXmlStart(String args[])
        throws Exception
    {
        if(args.length > 0)
        {
            // A name without ':' is replaced in place by its resource URL; anything with ':' is
            // passed on unchanged as a URL.
            if(args[0].indexOf(':') == -1)
            {
                URL xmlRes = getResource(args[0]);
                if(xmlRes == null)
                {
                    System.err.println("Resource " + args[0] + " not found.");
                    return;
                }
                args[0] = xmlRes.toString();
            } else
            {
                System.err.println("Argument contained ':', it is interpreted as an URL");
            }
        } else
        {
            URL xmlRes = getResource(DEFAULT_RESOURCE);
            if(xmlRes == null)
            {
                System.err.println("Default resource " + DEFAULT_RESOURCE + " was not found, quitting.");
                return;
            }
            System.out.println("No arguments, using default " + DEFAULT_RESOURCE);
            args = (new String[] {
                xmlRes.toString()
            });
        }
        // Loaded through the jar's loader, so its code source is a jar location that the policy
        // checks.
        Class startup = loader.loadClass("com.tryllian.agent.startup.StartupConfig");
        Method mainMethod = startup.getMethod("main", String[].class);
        try
        {
            // The null receiver fits a static method, and wrapping args in Object[] passes the
            // array as the single parameter.
            mainMethod.invoke(null, new Object[] {
                args
            });
        }
        catch(InvocationTargetException ite)
        {
            // Failures inside the startup method are only printed, while lookup failures above
            // propagate out of main.
            ite.getTargetException().printStackTrace();
        }
    }

    /**
     * Turns the checked exception into an error, so callers need no handler.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException m)
        {
            throw new NoClassDefFoundError(m.getMessage());
        }
    }

    static ClassLoader loader;
    private static Class startClass;



    /**
     * Delegates to the wrapped policy and adds permissions to jars at fixed names under home.
     */
    static class AgentSecurityPolicy extends Policy
    {

        public PermissionCollection getPermissions(CodeSource source)
        {
            PermissionCollection permissions = oldPolicy.getPermissions(source);
            // A null location becomes "null" and matches no jar.
            String location = String.valueOf(source.getLocation());
            // only the privileged jars beside the main jar get the platform permission
            for(int i = 0; i < privileged.length; i++)
            {
                if((home + privileged[i]).equals(location))
                {
                    permissions.add(platformPermission);
                    break;
                }
            }

            // The same jar also appears in the privileged list, so it receives both permissions.
            if((home + allPropertiesJar).equals(location) && permission4all)
            {
                permissions.add(allPropertiesPermission);
            }
            return permissions;
        }

        public void refresh()
        {
            oldPolicy.refresh();
        }

        public void install()
        {
            Policy.setPolicy(this);
        }

        Policy oldPolicy;
        String home; // the main jar's folder, where the privileged jars are trusted
        Permission platformPermission;
        static final String privileged[] = {
            "/toolkit.jar", "/gossiphome.jar"
        };
        static final String allPropertiesJar = "/toolkit.jar";
        static final boolean permission4all = true;
        Permission allPropertiesPermission;


        public AgentSecurityPolicy(Policy old)
            throws Exception
        {
            super();
            oldPolicy = old;
            // Unresolved, so the permission class need not be loadable yet; it is resolved when a
            // check of that type occurs.
            platformPermission = new UnresolvedPermission("com.tryllian.agent.AgentPlatformPermission", "general", null, null);
            allPropertiesPermission = new PropertyPermission("*", "read,write");
        }

        public AgentSecurityPolicy()
            throws Exception
        {
            // Captures the current policy before install replaces it.
            this(Policy.getPolicy());
        }
    }

}

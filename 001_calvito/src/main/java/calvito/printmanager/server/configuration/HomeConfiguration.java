package calvito.printmanager.server.configuration;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * This class provides access to the home directory of the program. It is done
 * by different measures, e.g. system properties or scanning the filesystem.
 *
 * The singleton pattern is applied to always give access to the same home
 * directory for the whole application.
 */
public class HomeConfiguration {
    private static HomeConfiguration singleton;

    private String printServerHome;

    Logger logger = Logger.getLogger(HomeConfiguration.class.getCanonicalName());

    /**
     * Private constructor to ensure single access.
     */
    private HomeConfiguration() {
    }

    /**
     * @return the Singleton
     */
    public static HomeConfiguration getInstance() {
        // The instance is created on the first call; every later call returns the same one.
        if (singleton == null) {
            singleton = new HomeConfiguration();
        }
        return singleton;
    }

    /**
     * Gets the path to the program directory. The path ends with a
     * path delimiting char. This is important to append relative paths without
     * having to check if the path ends with or not.
     *
     * PrintServer Program Path is resolved using the following Mechanisms: - If
     * the resource printserver/inewsconf.xml is found in a classpath folder, the
     * directory containing it is returned - If a JVM Property printserver.home
     * is set, this path is taken - If a Env variable PRINTSERVER_HOME is set,
     * this is returned - Otherwise the current directory is returned
     *
     * Be careful: the current directory most probably is not the directory of
     * the program
     *
     * @return Path to the program directory, MAY BE EMPTY (not null!!)
     */
    public String getPrintServerHome() {
        // The path is resolved only once. Later calls return the cached value even if properties
        // or the environment change, unless setPrintServerHome replaces it.
        if (printServerHome == null) {
            /*
             * find path to inewsconf.xml
             */
            printServerHome = getProgramPathByFindingConfFile();

            /*
             * If we did not find it up to now, try the JVM propery
             */
            if (printServerHome == null) {
                printServerHome = getProgramPathFromJVMProps();
            }
            /*
             * If we did not find it up to now, try the Environment Variable
             */
            if (printServerHome == null) {
                printServerHome = System.getenv("PRINTSERVER_HOME");
            }
            /*
             * If we did not find it up to now, try the current directory
             */
            if (printServerHome == null) {
                printServerHome = System.getProperty("user.dir");
            }
            /*
             * If we did not find it up to now, set the directory string to
             * empty
             */
            if (printServerHome == null) {
                // The empty string gets no separator, so relative paths appended to it resolve
                // against the current directory.
                printServerHome = "";
            } else {
                /*
                 * make sure the path ends with a path delimiting char.
                 */
                if (!printServerHome.endsWith(File.separator)) {
                    printServerHome += File.separator;
                }
            }

            logger.info("PrintServer home path is " + printServerHome);

        }
        return printServerHome;
    }

    /**
     * Set a new PrintServer home path for the run time.
     *
     * @param printServerHome the new home path
     */
    public void setPrintServerHome(String printServerHome) {
        this.printServerHome = printServerHome;
        // The argument must not be null, since endsWith is called on it. A value set here is
        // returned by getPrintServerHome without any lookup.
        if (!this.printServerHome.endsWith(System.getProperty("file.separator"))) {
            this.printServerHome += System.getProperty("file.separator");
        }
    }

    /**
     * Get the program path from the "printserver.home" JVM property. This allows to
     * define an additional program directory.
     */
    String getProgramPathFromJVMProps() {
        return System.getProperty("printserver.home");
    }

    /**
     * Find the program path using the location of the configuration file
     * inewsconf.xml. We don't know in which classpath folder the config file
     * will be detected, so we take the immediate parent and assume that it is
     * the program install path. Inside a jar it is not looked for.
     */
    String getProgramPathByFindingConfFile() {
        // The name is resolved from the classpath root, not from this class's package.
        URL confurl = this.getClass().getClassLoader().getResource("printserver/inewsconf.xml");
        // A resource found inside a jar gives a jar: URL, which is no directory; new File(URI)
        // accepts only file: URIs, so the other sources are tried instead.
        if (confurl == null || !"file".equals(confurl.getProtocol())) {
            return null;
        }
        File conffile = null;
        try {
            conffile = new File(confurl.toURI());
        } catch (URISyntaxException e) {
            // The exception is wrapped unchecked so callers need not declare it.
            throw new RuntimeException("Could not create file from config file url: " + confurl.toString(), e);
        }
        // This is the printserver directory that holds the file, not the directory above it.
        return conffile.getParent();
    }
}

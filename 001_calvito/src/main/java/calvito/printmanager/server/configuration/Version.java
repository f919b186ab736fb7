package calvito.printmanager.server.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version is utility class to dig out subversion version from version.txt
 * inside the jar file.
 * It provides a versions String callable with the static versionString method.
 */

public class Version
{
    static String versionFile = "version.txt";
    static Properties versionInfo = null;

    static final String REVISION = "revision";
    static final String REVDATE  = "revdate";
    static final String REVURL   = "revurl";
    static final String REVRANGE = "revrange";
    static final String CURTIME  = "curtime";
    static final String MODS     = "mods";
    static final String MIXED    = "mixed";

    /**
     * read version inforrations from the version.txt file
     * @return Properties
     */
    static private Properties getVersionInfo() {

        if ( versionInfo == null ) {

            /*
             * load version.txt as resource and transform with properties to a
             * string
             */
            InputStream is = Version.class.getResourceAsStream("/version.txt");
            // A missing resource is not cached, so each call tries to load it again. A failed load
            // likewise leaves versionInfo null.
            if (is == null) {
                return null;
            }

            versionInfo = new Properties();
            try {
                versionInfo.load(is);
            } catch (IOException e) {
                versionInfo = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return versionInfo;
    }

    /**
     * Returns detailed version informations (revision url and revision number).
     *
     * @return String with version information
     */
    public static String versionString() {

        String ret = "";

        // When the info exists but has neither key, the result is the empty string.
        if ( getVersionInfo() == null )
            return "No version information available.";

        Object url = getVersionInfo().get(REVURL);
        if (url != null) {
            int pos = url.toString().indexOf("/PrintManager/tags/");
            if ( pos == -1 )
                ret+="TRUNK";
            else {
                // This skips the 19 characters of "/PrintManager/tags/". For example,
                // ".../PrintManager/tags/2.1/x" with revision 123 yields "2.1 rev. 123".
                pos+=19;
                int end = url.toString().indexOf("/", pos);
                // tag name may be the last path segment
                if ( end == -1 )
                    end = url.toString().length();
                ret += url.toString().substring(pos, end );
            }
        }

        Object revision = getVersionInfo().get(REVISION);
        if (revision != null) {
            ret += " rev. ";
            ret += revision.toString();
        }

        return ret;
    }
}

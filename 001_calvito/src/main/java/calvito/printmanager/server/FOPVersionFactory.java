/*
 * Finds out at first use which FOP API is on the class path and drives it only through reflection,
 * so no FOP class is named directly in the code. The older API is used when
 * org.apache.fop.apps.Driver is found, and the newer one when only FopFactory is found. The
 * constructor calls initialize. A caller then calls setOutputStream with MIME_PDF and a stream,
 * then getResult to get a SAXResult for an XSL-FO transformation to write into, and finally close.
 * The version, fopFactory and userAgent fields are static and shared by every instance, while
 * driver and fop belong to one instance.
 */
package calvito.printmanager.server;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;

public class FOPVersionFactory {
    public static final int FOP_VERSION_025 = 0;
    public static final int FOP_VERSION_092 = 1;

    public static final int MIME_PDF = 2;

    /**
     * Holds -2 until getFOPVersion first probes the class path, then 0 or 1 for the API found, or
     * -1 when neither FOP class loads.
     */
    public static int version = -2;

    private String configFile = "fopconfig.xml";
    private String baseDir = null;
    Logger logger = null;

    Object driver = null;
    /**
     * Built once by getFopFactory and reused by all instances until close or a failed
     * configuration sets it back to null.
     */
    static Object fopFactory = null;
    /**
     * Stays null unless no configuration file exists and a base directory was given;
     * setOutputStream uses this to pick a newFop overload.
     */
    static Object userAgent = null;
    Object fop = null;

    public FOPVersionFactory() throws Exception {
        logger = Logger.getLogger(FOPVersionFactory.class.getName());
        initialize();
    }

    public FOPVersionFactory(String configFile, String baseDir) throws Exception {
        logger = Logger.getLogger(FOPVersionFactory.class.getName());
        this.configFile = configFile;
        this.baseDir = baseDir;
        initialize();
    }

    /**
     * Driver must be created before configureFOP025 runs, because that method calls setLogger on
     * it. When no FOP is found (-1), neither branch runs, and the failure shows only later in
     * getResult.
     */
    public void initialize() throws Exception {
        if (getFOPVersion() == FOP_VERSION_025) {
            loadClassesFOP025();
            configureFOP025();
        }
        if (getFOPVersion() == FOP_VERSION_092) {
            getFopFactory();
        }
    }

    /**
     * Driver is probed first, so if both classes are on the class path the older API is chosen.
     * The result is cached, so the class path is probed only on the first call.
     */
    public static int getFOPVersion() {
        if (version == -2) {
            try {
                FOPVersionFactory.class.getClassLoader().loadClass("org.apache.fop.apps.Driver");
                version = FOP_VERSION_025;
            } catch (ClassNotFoundException cnfe) {
            }
            if (version == -2) { // No previous version found
                try {
                    FOPVersionFactory.class.getClassLoader().loadClass("org.apache.fop.apps.FopFactory");
                    version = FOP_VERSION_092;
                } catch (ClassNotFoundException cnfe) {
                    version = -1;
                }
            }
        }
        return version;
    }

    /**
     * The factory comes from the static FopFactory.newInstance(). Any reflection failure is
     * wrapped in a plain Exception whose message tells apart creating the factory from configuring
     * it.
     */
    private Object getFopFactory() throws Exception {
        if (fopFactory == null) {
            // fopFactory
            try {
                fopFactory = Class.forName("org.apache.fop.apps.FopFactory").getMethod("newInstance").invoke(null);
            }
            catch (Exception e) {
                throw new Exception("FOP could not be instanciated.", e);
            }
            // userconfig or basedir
            try {
                File cf = new File(configFile);
                // The configuration file, by default fopconfig.xml relative to the working
                // directory, takes precedence. The base directory is used only when that file does
                // not exist.
                if (cf.exists()) {
                    fopFactory.getClass().getMethod("setUserConfig", File.class).invoke(fopFactory, cf);
                } else if (baseDir != null) {
                    userAgent = fopFactory.getClass().getMethod("newFOUserAgent").invoke(fopFactory);
                    // The base directory is passed as a file: URL string, so a relative directory
                    // is first resolved against the working directory.
                    userAgent.getClass().getMethod("setBaseURL", String.class).invoke(userAgent, new File(baseDir).toURI().toURL().toString());
                }
            }
            catch (Exception e) {
                // dropped, so the next instance builds and configures a new one
                fopFactory = null;
                throw new Exception("FOP could not be configured. ", e);
            }
        }
        return fopFactory;
    }

    private void configureFOP025() throws Exception {
        org.apache.avalon.framework.logger.Logger logger = new Log4JLogger(this.logger);

        File cf = new File(configFile);
        if (cf.exists()) {
                try {
                    // Only building an Options object from the file matters here. The instance
                    // itself is not kept.
                    Constructor options = Class.forName("org.apache.fop.apps.Options").getDeclaredConstructor(new Class[] {File.class});
                    options.newInstance(new Object[] {cf});
                }
                catch (Exception e) {
                    throw new Exception("FOP could not be configured with configuration file " + cf.toString() + ".", e);
                }
        } else
            if (baseDir != null) {
                // Configuration is created with its no-argument constructor, and only its put call
                // is used, storing baseDir as a URL string.
                Object configuration = Class.forName("org.apache.fop.configuration.Configuration").newInstance();
                configuration.getClass().getMethod("put", new Class[] {String.class, Object.class}).invoke(
                        configuration, new Object[] { "baseDir", new File(baseDir).toURI().toURL().toString() });
            }

        try {
            // The target passed to invoke is the Class object. For a static method, Method.invoke
            // ignores the target, so this calls MessageHandler.setScreenLogger.
            Class.forName("org.apache.fop.messaging.MessageHandler").getMethod("setScreenLogger", new Class[] {org.apache.avalon.framework.logger.Logger.class}).invoke(
                    Class.forName("org.apache.fop.messaging.MessageHandler"), new Object[]{logger});
            driver.getClass().getMethod("setLogger", new Class[] {org.apache.avalon.framework.logger.Logger.class}).invoke(
                    driver, new Object[] { logger } );
        }
        catch (Exception e) {
            throw new Exception("Logger could not be set.", e);
        }
    }

    public void setOutputStream(int mimetype, OutputStream outputStream) throws Exception {
        Field mime = null;

        if (getFOPVersion() == FOP_VERSION_025) {
            // Set MimeType
            if (mimetype == MIME_PDF) {
                try {
                    mime = driver.getClass().getField("RENDER_PDF");
                    // RENDER_PDF is a static field, so the argument given to get is ignored and
                    // the field's int value is passed to setRenderer.
                    driver.getClass().getMethod("setRenderer", new Class[] {int.class}).invoke(
                            driver, new Object[] { mime.get(int.class) });

                    // Set OutputStream
                    driver.getClass().getMethod("setOutputStream", new Class[] {OutputStream.class}).invoke(
                            driver, new Object[] { outputStream });
                }
                catch (Exception e) {
                    throw new Exception("OutputStream and Renderer could not be set on FOP.", e);
                }
            } else {
                // MIME_PDF (2) is the only supported type. Any other value fails here, before the
                // stream is set.
                throw new Exception ("Output Stream and Renderer could not be set on Fop. Mimetype not supported.");
            }
        }

        if (getFOPVersion() == FOP_VERSION_092) {
            // Set MimeType and OutputStream
            if (mimetype == MIME_PDF) {
                try {
                    // MIME_PDF is read from MimeConstants as a String, because the newer newFop
                    // overloads take the MIME type as a String rather than an int.
                    mime = Class.forName("org.apache.fop.apps.MimeConstants").getDeclaredField("MIME_PDF");
                    // With no user agent, the two-argument newFop is used. Otherwise the agent
                    // carrying the base URL is passed along.
                    if (userAgent == null) {
                        fop = getFopFactory().getClass().getMethod("newFop",
                                new Class[] { String.class, OutputStream.class }).invoke(getFopFactory(), new Object[] { mime.get(String.class), outputStream });
                    } else {
                        fop = getFopFactory().getClass().getMethod("newFop",
                                new Class[] { String.class, userAgent.getClass(), OutputStream.class }).invoke(getFopFactory(), new Object[] { mime.get(String.class), userAgent, outputStream });
                    }
                }
                catch (Exception e) {
                    throw new Exception("OutputStream and Renderer could not be set on FOP.", e);
                }
            } else {
                throw new Exception ("Output Stream and Renderer could not be set on Fop. Mimetype not supported.");
            }
        }

    }

    public Result getResult() throws Exception {
        if (getFOPVersion() == -1) {
            throw new Exception("No FOP library found.");
        }
        if (getFOPVersion() == FOP_VERSION_025) {
            try {
                return new SAXResult((ContentHandler) driver.getClass().getMethod("getContentHandler").invoke(driver));
            } catch (Exception e) {
                throw new Exception("Couldn't get a ContentHandler from FOP.", e);
            }
        } else if (getFOPVersion() == FOP_VERSION_092) {
            // For the newer API the content handler comes from the Fop object, which exists only
            // after setOutputStream. The older API keeps its output settings in the Driver.
            if (fop == null) {
                throw new Exception("Set MimeType for rendering and output stream first.");
            }
            return new SAXResult((ContentHandler) fop.getClass().getMethod("getDefaultHandler").invoke(fop));
        }
        return null;
    }

    private void loadClassesFOP025() throws Exception {
        try {
            // Driver is created through its no-argument constructor, once per FOPVersionFactory
            // instance.
            Class driverClass = Class.forName("org.apache.fop.apps.Driver");
            driver = driverClass.newInstance();
        }
        catch (Exception e) {
            throw new Exception("An error occured while loading the Driver for FOP.", e);
        }
    }

    public void close() throws Exception {
        if (getFOPVersion() == FOP_VERSION_025) {
            if (driver != null) {
                try {
                    // Driver is reset and then dropped. If reset fails, the field keeps the old
                    // Driver and the error is rethrown wrapped.
                    driver.getClass().getMethod("reset").invoke(driver);
                    driver = null;
                } catch (Exception e) {
                    throw new Exception("An error occured while closing the FOP.", e);
                }
            }
        }
        if (getFOPVersion() == FOP_VERSION_092) {
            fop = null;
            // Clearing the shared factory makes the next getFopFactory call, from initialize or
            // setOutputStream, build and configure a new one for every instance.
            fopFactory = null;
        }
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getBaseDir() {
        return baseDir;
    }
}

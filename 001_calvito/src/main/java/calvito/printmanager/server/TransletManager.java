package calvito.printmanager.server;

import java.io.File;
import java.util.Hashtable;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * Caches compiled Templates per file name and evicts the least recently used entry once cacheSize
 * entries are held. Optionally loads precompiled translets or writes them out.
 */
public class TransletManager {

    TransformerFactory tFactory = null;

    String xslDirectory = null;

    Hashtable<String, Templates> translets = null;

    CircularFifoBuffer circFifo = null;

    boolean precompile = false;

    final String TRANSLET_NAME = "translet-name";

    final String USE_CLASSPATH = "use-classpath";

    final String DOT = ".";

    // A cacheSize of 0 or less disables the in-memory cache of translets
    public TransletManager(String xslDirName, String precompiledDirName, TransformerFactory transformerFactory, int cacheSize) {
        // translets and circFifo are created together, so both exist or neither does. The cache
        // methods test only translets and then use circFifo.
        if (cacheSize > 0) {
            translets = new Hashtable<String, Templates>(cacheSize);
        }

        tFactory = transformerFactory;

        if (precompiledDirName != null) {
            /* Precompilation */
            tFactory.setAttribute("debug", Boolean.TRUE);
            tFactory.setAttribute("generate-translet", Boolean.TRUE);
            tFactory.setAttribute("destination-directory", precompiledDirName);
            precompile = true;
        }
        // The trailing separator lets file names be appended directly, e.g. "xsl" becomes "xsl/"
        // on Unix.
        xslDirectory = !xslDirName.endsWith(File.separator) ? xslDirName + File.separator : xslDirName;

        if (cacheSize > 0) {
            circFifo = new CircularFifoBuffer(cacheSize);
        }
    }

    /*
     * The fileName is resolved relative to the xsl directory
     */
    public Templates getTranslet(String fileName) throws TransformerConfigurationException {
        Templates translet = getTransletFromMemory(fileName);
        if (translet != null) {
            return translet;
        } else {
            translet = loadTranslet(fileName);
            putTransletInMemory(fileName, translet);
            return translet;
        }
    }

    /*
     * check if the templates can be found in memory
     */
    private Templates getTransletFromMemory(String fileName) {
        Templates translet = null;
        if (translets != null) {
            translet = translets.get(fileName);
            if (translet != null) {
                /* refresh the allocated memory */
                circFifo.remove(fileName);
                circFifo.add(fileName);
            }
        }
        return translet;
    }

    private Templates loadTranslet(String fileName) throws TransformerConfigurationException {
        Templates translet = null;
        if (precompile) {
            /* find translet file (.class or .jar) */
            String transletName = fileName.substring(0, fileName.lastIndexOf(DOT));
            // These attributes stay set on the shared factory and carry over to later loads.
            tFactory.setAttribute(TRANSLET_NAME, transletName);
            tFactory.setAttribute(USE_CLASSPATH, Boolean.TRUE);

            try {
                translet = tFactory.newTemplates(new StreamSource());
                return translet;
            } catch (TransformerConfigurationException e) {
                // Turning classpath lookup off lets the fallback below compile from the stylesheet
                // file instead.
                tFactory.setAttribute(USE_CLASSPATH, Boolean.FALSE);
            }
        }

        /* Normal procedure: invoke new on xsl */
        translet = tFactory.newTemplates(new StreamSource(xslDirectory + fileName));
        return translet;
    }

    private void putTransletInMemory(String fileName, Templates translet) {
        if (translets != null) {
            /* If temporary memory is full: remove the oldest translet */
            if (circFifo.isFull()) {
                // get() returns the oldest name. Evicting it before the add keeps both the map and
                // the buffer at no more than cacheSize entries.
                Object toBeRemoved = circFifo.get();
                translets.remove(toBeRemoved);
            }
            translets.put(fileName, translet);
            circFifo.add(fileName);
        }
    }
}

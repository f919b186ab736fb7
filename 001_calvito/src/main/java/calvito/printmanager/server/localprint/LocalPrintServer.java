package calvito.printmanager.server.localprint;

import de.calvito.printmanager.printserver.PrintJob;
import de.calvito.printmanager.printserver.PrintRequest;
import de.calvito.printmanager.printserver.PrintServerException;
import de.calvito.printmanager.server.license.License;
import de.calvito.printmanager.server.license.NoLicenseRequestChecker;
import de.calvito.printmanager.util.FileUtil;

import calvito.printmanager.server.TransletManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerFactory;

/**
 * A local print server is a print server that prints directly from the iNews
 * local database. iNews client can call this server using the render command of
 * the context menu. To use the render command (NCS ActiveX button) it is necessary that the
 * stylesheet resides somewhere on the local harddisk. The render command passes
 * on either exclusive story data (a subset of the stories contained in
 * the queue ) or the complete queue,then launches this executable. The mode is
 * specified in the command line argument that is passed on to <code>launchApplication</code>
 * command. The server then transforms the data passed to it according to the specified 
 * stylesheet into PDF file. 
 * 
 * A typical command looks like this:
 * <code>launchApplication "D:\NCS\hmediaserver\hmediaserver.exe" -a "-p C:\iNewsdata -q EXAMPLE.QUEUE -s D:\stylesheets\alpha.xsl -o C:\iNewsdata\temp.pdf"</code> 
 * 
 * {@link TransletManager}
 * 
 *
 */
public class LocalPrintServer {
    /**
     * These are set by parseArguments from -s, -t, -o, -p and -q.
     */
    private File stylesheet;
    private File tempFolder;
    private File outputFile;
    private File dbPath;
    private String queue;
    
    /**
     * Set from -stories. Null means the whole queue is printed.
     */
    String [] stories = null;
    
    /**
     * A string containing the encoding of the local iNews system.
     */
    private String encoding =  "UTF-16LE";
    
    /**
     * 1 = PDF ; 2 = XML
     */
    private String type;
    
    /**
     * Built by initializeTransletManager from the stylesheet's folder. It must exist before the
     * PrintJob is created.
     */
    private TransletManager transletManager;
    
    
    /**
     * The main entry point for this Local Print Server. 
     * A typical (random) command line doing succesful print looks like this:
     * -p C:\NCS\iNews -q NCS.EXAMPLE.PRINT.LAYOUT -s C:\test\hmedia_endversion2-en.xsl -t C:\temp\intermediate.xsl -type 1 -o C:\temp\output.pdf
     * @param args the argument vector
     * @see LocalDBAccessor
     */
    public static void main(String[] args)  {
        // Only LocalPrintServerException is caught here. Its message, if any, goes to stdout
        // before the stack trace.
        final LocalPrintServer lps = new LocalPrintServer();
        try {
            lps.print(args);
        } catch (LocalPrintServerException e) {
            if(e.getMessage() != null) {
                System.out.println(e.getMessage());
            }
            e.printStackTrace();
        }
    }
    
    /**
     * This method performs the local print. 
     * A typical (random) command line doing succesful print looks like this:
     * -p C:\NCS\iNews -q NCS.EXAMPLE.PRINT.LAYOUT -s C:\test\hmedia_endversion2-en.xsl -t C:\temp\intermediate.xsl -type 1 -o C:\temp\output.pdf
     */
    public void print(String[] args) throws LocalPrintServerException {
        // Arguments are parsed into a fresh instance, and all settings below are read from it, not
        // from this object.
        LocalPrintServer server = new LocalPrintServer();
        if(!server.parseArguments(args)) {
            throw new LocalPrintServerException(Messages.getString("LocalPrintServer.0"));
        }
        License.removeLicense();
      
        // Without a valid license, printing goes ahead only if NoLicenseRequestChecker accepts a
        // request naming this stylesheet.
        if(!License.isValid()) {
            PrintRequest licenseRequest = new PrintRequest();
            licenseRequest.printstyle = server.stylesheet.getName();
            try {
                if(!NoLicenseRequestChecker.checkRequest(licenseRequest)) {
                    throw new LocalPrintServerException("Your PrintServer license is not valid."); 
                }
            } catch (PrintServerException e) {
                throw new LocalPrintServerException(e.getMessage(),e);
            } 
        }        
        File nsmlFile = null;
        try {
            LocalDBAccessor ldba = new LocalDBAccessor();
            ldba.setEncoding(server.encoding);
            // An empty or missing order file stops the run before any output file is created.
            if(ldba.parseOrderFile(LocalDBAccessor.getOrderFile(server.dbPath, 
                server.queue)).length == 0) 
            {
                throw new LocalPrintServerException(Messages.getString("LocalPrintServer.1")); 
            }                                 
            // The intermediate XML is written next to the PDF as "<output>.nsml" and is deleted at
            // the end.
            nsmlFile = ldba.getXMLFile(server.dbPath,
                server.queue,new File((server.outputFile.toString() + ".nsml")),server.stories);
        } catch (FileNotFoundException e2) {
            throw new LocalPrintServerException(e2);
        } catch (IOException e2) {
            throw new LocalPrintServerException(e2);
        }
             
        TransformerFactory tFactory = TransformerFactory.newInstance();
        server.initializeTransletManager(tFactory);
        InputStream nsmlStream = null;
        try {
            nsmlStream = new FileInputStream(nsmlFile);
        } catch (Exception e) {
            try {
                if(nsmlStream != null) {
                    nsmlStream.close(); 
                }
            } catch (IOException e1) {
            }           
            throw new LocalPrintServerException(e);
        }       
        // Built from the output file's name only, so the lock file is resolved against the working
        // directory.
        final File lockFile = new File((server.outputFile.getName() + ".lck"));      
        createLockFile(lockFile);
        
        final PrintJob printJob = new PrintJob(server.transletManager, tFactory);
        FileOutputStream pdfOut;
        try {
            pdfOut = new FileOutputStream(server.outputFile);
        } catch (FileNotFoundException e1) {
            try {
                nsmlStream.close();
            } catch (IOException e) {
            }
            nsmlFile.delete();
            deleteLockFile(lockFile);
            throw new LocalPrintServerException(e1);
        }
        PrintRequest request = new PrintRequest();
        request.queue = server.queue;     
        request.system = server.dbPath.toString();   
        try {
            // Only the stylesheet's file name is passed here; its folder went to TransletManager.
            printJob.printPDF(nsmlStream, 
                server.stylesheet.getName(),
                pdfOut,
                request);
        } catch (PrintServerException e1) {
            try {
                nsmlStream.close();
            } catch (IOException e) {
            }
            nsmlFile.delete();
            deleteLockFile(lockFile);
            throw new LocalPrintServerException(e1);
        } finally {
            // pdfOut is closed whether or not rendering failed.
            try {
                pdfOut.close();
            } catch (IOException e) {
            }
        }
        // Type "2" or PDF_AND_XML_REQUEST also keeps the intermediate XML as "<output>.xml". This
        // must run before the intermediate file is deleted below. A failed copy is only printed
        // and does not stop the run.
        if(server.type != null
            && (server.type.equals("2") || server.type.equals(PrintRequest.PDF_AND_XML_REQUEST))) {
            try {
                FileUtil.copy(nsmlFile,new File(server.outputFile + ".xml"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            nsmlStream.close();
        } catch (IOException e) {
            throw new LocalPrintServerException(e);
        } finally {
            // The intermediate file is removed even when closing the stream throws.
            if(nsmlFile.exists()) {
                nsmlFile.delete();
            }
        }
        deleteLockFile(lockFile);
    }
    
    /**
     * An IOException is ignored, so printing continues without a lock file.
     */
    protected static void createLockFile(File lockFile) {
        try {
            lockFile.createNewFile();
            FileWriter fw = new FileWriter(lockFile);
            fw.write("Lock file");
            fw.close();
        } catch (IOException e) {
        }
    }
    
    protected static void deleteLockFile(File lockFile) {
        try {
            lockFile.delete();
        } catch (Exception e) {

        } 
    }
    
    /**
     * Each option takes the next argument as its value. Returns false for no arguments or an
     * unknown option, and parsing stops there. "-o" and "-p" match by prefix, so "-output" counts
     * as -o.
     */
    boolean parseArguments(String[] args) {
        if(args.length == 0) {
            return false;
        }
        for(int i = 0 ; i < args.length ; i++) {
            args[i] = args[i].trim();
            if(args[i].equals("-t")) {
                tempFolder = new File(args[++i]);
            } else if (args[i].equals("-s")) {
                stylesheet = new File(args[++i]);
            } else  if (args[i].startsWith("-o")) {
                outputFile = new File(args[++i]);
            } else if (args[i].startsWith("-p")) {
                dbPath = new File(args[++i]);
            } else if (args[i].equals("-q")) {
                queue = args[++i];
            } else if (args[i].equals("-e")) {
                encoding = args[++i];
            } else if (args[i].equals("-stories")) {
                // "A B" gives {"A","B"}. Double spaces produce empty ids.
                stories = (args[++i]).split(" ");
            } else if (args[i].equals("-type")) {
                type = args[++i];
            } else  {
                return false;
            }
        }
        return true;
    }
    
    void initializeTransletManager(TransformerFactory tFactory) {
        transletManager = new TransletManager(stylesheet.getParent(),
            null,
            tFactory,
            0);
    }
    
    
    /**
     * Appends to printserver.log in tempFolder, with one file of up to 50000 bytes. Falls back to
     * the console when that file cannot be opened.
     */
    Logger createLogger() {
        final Logger logger = Logger.getLogger("iNewsPrintServerLogger");
        logger.setLevel(Level.ALL);
        FileHandler fh;
        try {
            
            fh = new FileHandler(tempFolder +
                System.getProperty("file.separator") +
                "printserver.log",50000,1,true); 
            logger.addHandler(fh);
        } catch (SecurityException e) {
            logger.addHandler(new ConsoleHandler());
        } catch (IOException e) {
            logger.addHandler(new ConsoleHandler());
        }
        return logger;
    }
}

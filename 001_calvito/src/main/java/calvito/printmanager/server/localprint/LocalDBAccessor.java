package calvito.printmanager.server.localprint;

import de.calvito.inews.story.IStory;
import de.calvito.inews.story.SimpleStory;
import de.calvito.inews.story.StoryFormatException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class provides access to a local iNews database.
 * 
 * Connection to the local database is established by specifying the path and the queue.
 * The path should have the following format (depending on the system path separator).
 * 
 * Windows type: C:\newsroom
 * Unix type: C:/newsroom
 * 
 * A queue should be specified like this:
 * 
 * NCS.FOLDER.STORY
 * 
 * This refers to the queue
 * NCS.FLD/FOLDER.FLD/STORY.QUE/STORY.OML 
 * 
 * according to the above database path.
 * 
 * The local DB access is used internally by the LocalPrintServer.
 * 
 * @see LocalPrintServer
 * 
 *
 */
public class LocalDBAccessor {

    
    
    /**
     * A string containing the encoding of the local iNews system.
     */
    public String encoding = "UTF-16LE";
    
    
    /**
     * Created on first use by getLogger unless one is supplied through setLogger.
     */
    Logger logger;
    
    /**
     * Parses an orderfile at given queue path. 
     * @param dbpath The path of the database.
     * @param queue The queue to be parsed. 
     * @return A String array containing the story names of the queue specified by the queue path.
     * @throws FileNotFoundException If the queue file could not be found.
     * @throws IOException If an error occurred during reading of the file.
     */
    protected String[] parseOrderFile(File dbpath,String queue) throws FileNotFoundException, IOException {
       return parseOrderFile(getOrderFile(dbpath,queue));
    }
    
    /**
     * Parses an orderfile. 
     * @param orderFile The order file to be parsed. 
     * @return A String array containing the story names of the queue specified by the order file.
     * @throws FileNotFoundException If the queue file could not be found.
     * @throws IOException If an error occurred during reading of the file.
     */
    protected String[] parseOrderFile(File orderFile) throws FileNotFoundException, IOException {
        // A queue without an order file counts as empty: the caller gets a zero-length array, not
        // FileNotFoundException.
        if(!orderFile.exists()) {
            return new String[0];
        } 
        FileInputStream fis = new FileInputStream(orderFile);
        try {
            // The order file is decoded with the configured local-system encoding, UTF-16LE by
            // default. A wrong setting yields no item matches below.
            InputStreamReader isr = new InputStreamReader(fis,encoding);
            BufferedReader br = new BufferedReader(isr);
            ArrayList<String> stories = new ArrayList<String>();
            StringBuffer content = new StringBuffer();
            char[] buffer = new char[1024];
            int charsRead;
        
            // The whole file is read into memory before matching, so an item entry split across two
            // 1024-char reads is still found.
            while((charsRead = br.read(buffer)) != -1) {   
                content.append(buffer,0,charsRead);
            }
            // Each match runs from "<item>" up to the next '<', which is the item's text.
            // CASE_INSENSITIVE lets "<ITEM>" match as well.
            Pattern pattern = Pattern.compile("<item>[^<]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(content.subSequence(0, content.length()));
            
            while (matcher.find()) {
           
                String found = matcher.group();
                // Drops the six characters of "<item>" and trims whitespace, so "<item> STORY1\r\n"
                // gives "STORY1".
                stories.add(found.substring(6,found.length()).trim());
            }      
            // The warning is only given when nothing was found and the text does not start with
            // "<order". An order file that reads correctly but lists no items stays silent.
            if(stories.size() == 0 && content.length() > 0  && !(content.toString().startsWith("<order")) ) {
                getLogger().warn("Local DB encoding settings seem to be wrong. Check character encoding settings.");
            }
            br.close();
            isr.close();
            // Names keep their order in the file, which is the story order of the queue.
            return stories.toArray(new String[stories.size()]);
        } finally {
            fis.close();
        }
    }
    
    
    /**
     * Retrieves the path for a queue specifed by queue specifier.
     * @param dbpath The path of the database.
     * @param queue The queue specifier consisting of NCS.FOLDER.STORY
     * @return A File containing the queue path.
     */
    protected static File getQueuePath(File dbpath, String queue) {
        // Every token but the last becomes a ".FLD" folder and the last becomes ".QUE". On
        // Windows, C:\newsroom with NCS.FOLDER.STORY gives
        // C:\newsroom\NCS.FLD\FOLDER.FLD\STORY.QUE. StringTokenizer skips empty tokens, so "A..B"
        // maps like "A.B".
        StringTokenizer tokenizer = new StringTokenizer(queue,".");
        int index = 0;
        String queuepath = "";
        int count = tokenizer.countTokens();
        while(tokenizer.hasMoreElements()) {
            if(index++ == count - 1) {
                queuepath += (tokenizer.nextToken() +".QUE");
                continue;
            }
            queuepath += (tokenizer.nextToken()+".FLD" + 
                    System.getProperty("file.separator"));
        }
        return new File(dbpath.toString() + System.getProperty("file.separator") + queuepath);

    }
    
    /**
     * Retrieves the order file path for a queue specifed by queue specifier.
     * @param dbpath The path of the database.
     * @param queue The queue specifier consisting of NCS.FOLDER.STORY
     * @return A File containing the order file path.
     */
    protected static File getOrderFile(File dbpath,String queue) {
        // The order file is the last queue segment plus ".OML" inside the ".QUE" folder, e.g.
        // ...\STORY.QUE\STORY.OML. Without a dot the whole queue string is the name.
        String queueName = (queue.lastIndexOf(".") != -1) ? 
                queue.substring(queue.lastIndexOf(".") + 1,queue.length()) : queue;
        return new File(getQueuePath(dbpath,queue) + System.getProperty("file.separator") + 
                queueName +".OML"); 
    }
    
    /**
     * Retrieves concatenated nsml for a queue specifed by queue specifier. The nsml is stored in 
     * specified output file.
     * @param dbpath The path of the database.
     * @param queue The queue specifier consisting of NCS.FOLDER.STORY
     * @param outputFile The file where the nsml will be output.
     * @return The file who load was successfull. 
     * @throws FileNotFoundException If the outputfile path was malformed.
     * @throws IOException If there was an error closing the output file.
     */
    protected File getNSMLFile(File dbpath,String queue,File outputFile) 
        throws FileNotFoundException, IOException 
    {
        // Story files are appended byte for byte in order-file order, with no decoding and no
        // separators.
        String[] stories = parseOrderFile(getOrderFile(dbpath,queue));
        // Opening truncates any existing output file, even when the queue lists no stories.
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        String queuepath = getQueuePath(dbpath,queue) + 
                System.getProperty("file.separator");
        try {
            for(int i = 0; i < stories.length ; i++) {
                copy(new File(queuepath+stories[i]),outputStream);
            }
        } finally {
            outputStream.close();
        }
        return outputFile;
    }
    
    /**
     * Retrieves concatenated xml for a queue specifed by queue specifier. The nsml is stored in 
     * specified output file.
     * @param dbpath The path of the database.
     * @param queue The queue specifier consisting of NCS.FOLDER.STORY
     * @param outputFile The file where the nsml will be output.
     * @return The file who load was successfull. 
     * @throws FileNotFoundException If the outputfile path was malformed.
     * @throws IOException If there was an error closing the output file.
     */
    protected File getXMLFile(File dbpath,String queue,File outputFile) 
        throws FileNotFoundException, IOException 
    {
        // A null selection writes every story of the queue.
        return getXMLFile(dbpath,queue,outputFile,null);
    }
    
    /**
     * Retrieves concatenated xml for a queue specifed by queue specifier. The nsml is stored in 
     * specified output file.
     * @param dbpath The path of the database.
     * @param queue The queue specifier consisting of NCS.FOLDER.STORY
     * @param outputFile The file where the nsml will be output.
     * @param storyids The storyids which should be selected. Null for no selection. 
     * @return The file who load was successfull. 
     * @throws FileNotFoundException If the outputfile path was malformed.
     * @throws IOException If there was an error closing the output file.
     */
    protected File getXMLFile(File dbpath,String queue,File outputFile, String[] storyids) 
        throws FileNotFoundException, IOException 
    {
        String[] stories = parseOrderFile(getOrderFile(dbpath,queue));       
        String queuepath = getQueuePath(dbpath,queue) + 
                        System.getProperty("file.separator");
        // Every story is re-encoded as UTF-8 inside a single NSMLRoot element, so the output is
        // one XML document.
        String   start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<NSMLRoot>";
        String   end = "</NSMLRoot>";       
        FileOutputStream os = new FileOutputStream(outputFile);
        OutputStreamWriter osw = new OutputStreamWriter(os,"UTF-8");
        BufferedWriter bw = new BufferedWriter(osw);
        if(storyids != null) {
            // Sorts the caller's array in place; binarySearch below needs sorted input.
            Arrays.sort(storyids);
        }
        // The finally block closes the writer chain, which flushes BufferedWriter; on success this
        // is what writes the tail of the file.
        try {
        
            bw.write(start);
            for(String story : stories) {
                // There are storyids set,so only print specified stories.
                if(storyids != null) {
                    // With a selection, each story is converted in memory first, because its id is
                    // only known after conversion. Stories that are not selected are dropped.
                    StringWriter sw = new StringWriter();
                    copyAsXML(new File(queuepath + story),sw);
                    String value = sw.getBuffer().toString();
                    String id = getStoryID(value);
                    // An exact match against the 26-character id taken by getStoryID.
                    if(id != null && Arrays.binarySearch(storyids,id) >= 0) {
                        bw.write(value);
                    }
                    sw.close();
                    // Storyids not set,print all stories.
                } else {
                    copyAsXML(new File(queuepath + story),bw);
                }
            }
            bw.write(end);      
            return outputFile;
        } catch ( IOException ioexception) {
                throw ioexception; 
        } finally {
            bw.close();
            osw.close();
            os.close();
        }
    }
    
    /**
     * Returns the 26 characters after "<storyid>", or null when there is none or the text is too short. If
     * "<storyid>" starts at index 10, pos is 19 and the id is chars 19 to 44.
     */
    String getStoryID(String story){
        if(story == null) {
            return null;
        }
        int pos = story.indexOf("<storyid>") + 9;
        if(pos < 9 || pos + 26 >= story.length()) {
            return null;
        }
        return story.substring(pos, pos + 26);
    }
    
    /**
     * Converts one story file to XML with SimpleStory and writes it to output. Lines are joined
     * without line breaks.
     */
    private void copyAsXML(File fromFile,Writer output) throws IOException {
        FileInputStream from = new FileInputStream(fromFile);    
        InputStreamReader isr = new InputStreamReader(from,encoding);
        BufferedReader br = new BufferedReader(isr);
        try {
            String tmp;
            StringBuilder sb = new StringBuilder();
            while( (tmp = br.readLine()) != null) {
                sb.append(tmp);
            }
            // If the text does not begin with "<nsml", "<nsml>" is prepended.
            if(sb.indexOf("<nsml") != 0) {
                sb.insert(0, "<nsml>");
            }
            try { // Delete story tag.
                // Only the first "<story>" (7 chars) and the first "</story>" (8 chars) are removed.
                int storyTag = sb.indexOf("<story>");
                if(storyTag != -1) {
                    sb.replace(storyTag,storyTag + 7, "");
                }
                storyTag = sb.indexOf("</story>");
                if(storyTag != -1) {
                    sb.replace(storyTag,storyTag + 8, "");
                }
            } catch (Exception e) {
                try { 
                    getLogger().error(e.getMessage());
                } catch (Exception e1) {
                }
            }
            IStory story = new SimpleStory();
            try {
                story.setNSML(sb.toString());
                tmp = story.getXML();
            } catch (StoryFormatException e) {
                // The story is left out of the export.
                getLogger().error(e.getMessage());
                tmp = "";
            }
            output.write(tmp);
        } finally {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (from != null) {
                from.close();
            }
        }
    }
    
    /**
     * Copies source file to given output stream.
     * @param fromFile Source file.
     * @param output Output stream.
     * @throws IOException If an I/O error occurs.
     */
    private static void copy(File fromFile,OutputStream output) 
        throws IOException 
    {
        FileInputStream from = new FileInputStream(fromFile);   
        // The output stream stays open, because the caller appends further stories to it.
        byte[] buffer = new byte[4096]; 
        int bytesRead;
        while ((bytesRead = from.read(buffer)) != -1)
            output.write(buffer, 0, bytesRead); // write
        if (from != null) {
            from.close();
        }
    }

    /**
     * Gets the encoding of the iNews system.
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the encoding of the iNews system.
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return the logger
     */
    public Logger getLogger() {
        // The logger name is this class's canonical name.
        if(logger == null) logger = Logger.getLogger(LocalDBAccessor.class.getCanonicalName());
        return logger;
    }

    /**
     * @param logger the logger to set
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
   
}

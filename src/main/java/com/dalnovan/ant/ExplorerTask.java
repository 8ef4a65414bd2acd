/*
 * Writes an XML listing of the files matched by nested filesets to the output file. execute checks
 * both settings, then, for each fileset in the order added, scans its included files, turns their
 * separators into backslashes and escapes them, and writes a root element whose xml:base is the
 * fileset directory. tranverseAll then nests directory and file elements by counting backslashes,
 * and the helpers take a path's last segment or swap backslashes for forward slashes.
 */
package com.dalnovan.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.DOMElementWriter;

/**
 * Ant Task for generating an xml listing of the files in the given filesets.
 */
public final class ExplorerTask extends Task {
    private String outFile;

    private final ArrayList filesets = new ArrayList();

    private static final DOMElementWriter XML = new DOMElementWriter();

    public void addFileset(FileSet set) {
        filesets.add(set);
    }

    public void setOutfile(String outFile) {
        this.outFile = outFile;
    }

    public void execute() throws BuildException {
        // Both checks run before the output stream is opened, so a bad configuration leaves no
        // empty file behind.
        if (outFile == null)throw new BuildException("Output file path is not specified. Please specify the 'outFile' parameter.");
        if (filesets.size() == 0) throw new BuildException("No target directory is specfified. Please specify the embedded '<fileset>' argument.");
       
            try (FileOutputStream fout = new FileOutputStream(new File(outFile))) {
                // No XML declaration is written, so the listing is read as UTF-8.
                PrintStream pout = new PrintStream(fout, false, "UTF-8");
                
                for (int i = 0; i < filesets.size(); i++) {
                    FileSet fs = (FileSet) filesets.get(i);
                    DirectoryScanner ds = fs.getDirectoryScanner(getProject());
                    String[] files = ds.getIncludedFiles();
                    // tranverseAll reads the nesting from backslashes, whatever the platform's separator,
                    // and writes names and hrefs from the paths, so they are escaped for attributes here.
                    for (int j = 0; j < files.length; j++) {
                        // For example, "a/b.txt" on a slash platform becomes "a\b.txt", the form
                        // that countOccurance, getName and tranverseAll's substring steps expect.
                        files[j] = XML.encodeAttributeValue(files[j].replace(File.separatorChar, '\\'));
                    }

                    // The trailing slash lets each relative xlink:href resolve inside the fileset
                    // directory.
                    String ROOT_BEGIN = "<root xml:base=\""
                            + XML.encodeAttributeValue(normalisePath(fs.getDir(getProject()).getPath()))
                            + "/\" "
                            + "xmlns:xlink=\"http://www.w3.org/1999/xlink\">";
                    String ROOT_END = "</root>";
                    
                    pout.println(ROOT_BEGIN);
                    tranverseAll(pout, files, 0, "");
                    pout.println(ROOT_END);
                }
                // PrintStream swallows write errors, such as a full disk; it reports them here.
                if (pout.checkError()) throw new IOException(outFile);
                
            } catch (IOException ex) {
                throw new BuildException("Unable to write to file: " +ex.getMessage());
            }
    }
    
    /**
     * Here level is the backslash count of entries directly inside the current directory, and
     * prefix is that directory's path with a trailing backslash ("" at the top). For ["a\x",
     * "a\y", "b"], level 0 opens a directory element for "a" at "a\x", recursing with level 1 and
     * prefix "a\" to write x and y. It skips "a" again at "a\y" and writes b as a file.
     */
    private static void tranverseAll(PrintStream pout, String[] files,int level,String prefix) {
    	
    	for(int i=0;i<files.length;i++)
    	{
    		String curPath=files[i];
    		if(countOccurance(curPath)==level)
    		{
    			if(curPath.startsWith(prefix))
    			{
    				//For Files
    				pout.println("<file name=\""
    		                + getName(curPath) + "\" "
    		                + "xlink:href=\""
    		                + normalisePath(curPath)
    		                + "\"/>");
    			
    			}
    			
    		}
    		// Deeper entries yield only the next path segment below prefix, found by the first
    		// backslash after the prefix.
    		if((countOccurance(curPath)>level)&&curPath.startsWith(prefix))
    		{
    			//For Directory
    			String parent=curPath.substring(0,curPath.indexOf("\\",prefix.length()+1));
    			//check whether already processed
    			boolean processed=false;
    			
    			String modparent=parent+"\\";
    			
    			// A directory is written only at its first entry in the array, because an earlier
    			// entry under the same parent means it is already open.
    			for(int j=0;j<i;j++)
    			{
    				if(files[j].startsWith(modparent))
    					{
    					 processed=true;
    					 break;
    					}
    			}
    			if(!processed)
    			{
    				pout.println("<directory name=\""+getName(parent)+"\">");
    				tranverseAll(pout,files,level+1,parent+"\\");
    				pout.println("</directory>");
    				
    			}
    		}
    	}
    }
    
    /**
     * The count is the entry's depth, so a top-level file counts 0.
     */
    private static int countOccurance(String path){
    	int result=0;
    	
    	for(int i=0;i<path.length();i++)
    	{
    		
    		if(path.charAt(i)=='\\')
    		{
    			result++;
    		}
    	}
    	return result;
    }
    
    private static String getName(String path) {
        int index = path.lastIndexOf("\\");
        if (index >= 0) {
            return path.substring(index + 1);
        } else {
            return path;
        }
    }

   
    /**
     * Used for hrefs and xml:base, which expect forward slashes.
     */
    private static String normalisePath(String path) {
        return path.replace('\\', '/');
    }

}

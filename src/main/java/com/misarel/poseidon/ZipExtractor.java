/*
 * Extracts entries of a zip archive into files or into a string. The instance methods work on a
 * ZipFile opened by the constructor and held in zf until close() is called. The static
 * extractAllFile methods read a whole archive in order with a ZipInputStream and check each entry
 * name with resolveEntryFile before writing it. Files are written to a ".tmp" sibling first,
 * flushed and synced, and then renamed onto the target name.
 */
package com.misarel.poseidon;

import com.misarel.happyfish.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    /**
     * Shared by every instance method; it stays open from the constructor until close(), and the
     * instance methods need it open.
     */
    ZipFile zf;
    
    public ZipExtractor(String zipfile) throws IOException {
        zf = new ZipFile(new File(zipfile));
    }

    public int size() {
        return zf.size();
    }
    
    /**
     * A null lookup becomes a FileNotFoundException that names both the entry and the archive.
     */
    private ZipEntry getEntry(String entryName) throws FileNotFoundException {
        ZipEntry entry = zf.getEntry(entryName);
        if (entry == null) {
            throw new FileNotFoundException("Entry " + entryName + " not found in " + zf.getName());
        }
        return entry;    
    }
    
    /**
     * Copies the entry in 4096-byte chunks into targetFile + ".tmp" and renames that onto
     * targetFile. The target name therefore only appears once the full content has been written.
     */
    void extractFile(ZipEntry entry, String targetFile) throws IOException {
        byte[] buf = new byte[4096];
        InputStream inStream = zf.getInputStream(entry);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(targetFile + ".tmp");
            for (;;) {
                int count = inStream.read(buf);
                if (count < 0) break;
                
                outStream.write(buf, 0, count);
            }
            outStream.flush(); 
            // Flush and sync push the bytes to the device before the rename, so the renamed file
            // holds the complete content.
            outStream.getFD().sync();
            outStream.close();
            // Nulling the stream tells the finally block it is already closed, so it is not closed
            // a second time.
            outStream = null;
            
            //rename temp file to target file
            File tmpFile = new File(targetFile + ".tmp");
            File targetFileFile = new File(targetFile);
            // renameTo reports failure by returning false rather than throwing, so the temp file
            // is removed here and the failure becomes an exception.
            if (!tmpFile.renameTo(targetFileFile)) {
                tmpFile.delete();
                throw new IOException(targetFile + " rename failed!");
            }
            
            
        } finally {
            // Close errors are only logged, so they cannot replace an exception already thrown
            // from the try block.
            try {
                inStream.close();
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                LogUtils.e("", e);
            }
        }        
    }
    
    public void extractFile(String entryName, String targetFile) throws IOException {
        ZipEntry entry = getEntry(entryName);
        extractFile(entry, targetFile);
    }
    
    /**
     * Compares canonical paths, so ".." parts and links are resolved first. With outPath "/out",
     * entry "../etc/x" resolves to "/etc/x" and throws. Adding the separator to the prefix also
     * rejects a sibling such as "/out2/x".
     */
    private static File resolveEntryFile(String outPath, String entryName) throws IOException {
        String basePath = new File(outPath + File.separator).getCanonicalPath();
        File target = new File(outPath + File.separator + entryName);
        String targetPath = target.getCanonicalPath();
        // A filesystem root's canonical path already ends with the separator, so it is not
        // doubled.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry " + entryName + " is outside of " + outPath);
        }
        return target;
    }
    
    /**
     * Directory entries become folders. A file entry whose target already exists is skipped, so
     * running this again over the same folder only adds missing files.
     */
    public static void extractAllFile(String zipFilePath, String outPath) throws IOException{   
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));//输入源zip路径   
        
        try {
            for(ZipEntry entry = zin.getNextEntry() ; entry != null; entry = zin.getNextEntry()){   
                String szName = entry.getName();    
                if (entry.isDirectory()) {     
                    // Directory entry names end in "/", which is cut off here, e.g. "a/b/" becomes
                    // "a/b".
                    szName = szName.substring(0, szName.length() - 1);   
                    File folder = resolveEntryFile(outPath, szName);   
                    folder.mkdirs(); 
                } else {     
                    String fileName = outPath + File.separator + szName;
                
                    File file = resolveEntryFile(outPath, szName); 
                    if(file.exists()){
                    	continue;
                    }
                
                    // Archives need not hold an entry for each folder.
                    FileUtils.ensureFolder(file.getParentFile());
                    FileOutputStream fout = new FileOutputStream(fileName + ".tmp");   
                    try {
                        byte [] buf = new byte[4096];   
                        int len = 0;   
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ( -1 != (len = zin.read(buf))) {   
                            fout.write(buf, 0, len);   
                        }    
                        fout.flush(); 
                        fout.getFD().sync();
                    } finally {
                        fout.close();   
                    }
                
                    //rename temp file to  file
                    File tmpFile = new File(fileName + ".tmp");
                    tmpFile.renameTo(file);
                }   
            } 
        
        } finally {
            // Closing the zip stream also closes the FileInputStream it wraps.
            zin.close();
        }
    }
    
    
    // skips files whose entry name contains any of the ignore strings
    public static void extractAllFile(String zipFilePath, String outPath, List<String> ignoreStrList) throws IOException{   
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));//输入源zip路径   
        
        try {
            for(ZipEntry entry = zin.getNextEntry() ; entry != null; entry = zin.getNextEntry()){   
                String szName = entry.getName();    
                if (entry.isDirectory()) {     
                    // Directory entries are not checked against the ignore list, so their folders
                    // are still created.
                    szName = szName.substring(0, szName.length() - 1);   
                    File folder = resolveEntryFile(outPath, szName);   
                    folder.mkdirs(); 
                } else {     
                	// The match is a substring anywhere in the full entry name: ignoring ".txt"
                	// skips both "docs/readme.txt" and "a.txt.bak". An empty list skips nothing.
                	boolean isIgnoreFile = false;
                	for(String ignoreStr : ignoreStrList){
                		if(szName.contains(ignoreStr)){
                			isIgnoreFile = true;
                			break;
                		}
                	}
                	if(isIgnoreFile){
                		continue;
                	}
                    String fileName = outPath + File.separator + szName;
                
                    File file = resolveEntryFile(outPath, szName); 
                    if(file.exists()){
                    	continue;
                    }
                
                    FileUtils.ensureFolder(file.getParentFile());
                    FileOutputStream fout = new FileOutputStream(fileName + ".tmp");   
                    try {
                        byte [] buf = new byte[4096];   
                        int len = 0;   
                        while ( -1 != (len = zin.read(buf))) {   
                            fout.write(buf, 0, len);   
                        }    
                        fout.flush(); 
                        fout.getFD().sync();
                    } finally {
                        fout.close();   
                    }
                
                    //rename temp file to  file
                    File tmpFile = new File(fileName + ".tmp");
                    tmpFile.renameTo(file);
                }   
            } 
        
        } finally {
            zin.close();
        }
    }
    
    
    /**
     * 
     * @param fileRelativePathList, note: use '/' as folder separator! Even on windows!
     * @param targetFolder
     */
    public boolean extractFileList(List<String> fileRelativePathList, String targetFolder)  {
        boolean ret = true;
        for (String relativeFilePath : fileRelativePathList) {
            String targetFileName = targetFolder + "/" + relativeFilePath;
            // The last "/" is at least the one just added. So "a/b.txt" under "out" gives parent
            // "out/a", and "b.txt" gives "out".
            String targetFileParentFolder = targetFileName.substring(0, targetFileName.lastIndexOf("/"));
            try {
                FileUtils.ensureFolder(targetFileParentFolder);
                extractFile(relativeFilePath, targetFileName);                
            } catch (Exception e) {
                LogUtils.log("extractFileList, Unable to extract " + targetFileName);
                
                // we still need to continue
                ret = false;
            }
        }
        
        return ret;
    }
    
    /**
     * Reads the whole entry into memory before returning it.
     */
    String extractFileToString(ZipEntry entry) throws IOException {
        byte[] buf = new byte[4096];
        InputStream inStream = zf.getInputStream(entry);
        try {
            // Bytes are decoded once at the end, so a character split across reads stays whole.
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            for (;;) {
                int count = inStream.read(buf);
                if (count < 0) break;
                
                builder.write(buf, 0, count);
            }
            
            // The collected bytes are decoded as UTF-8.
            return builder.toString("UTF-8");
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
                LogUtils.e("", e);
            }
        }        
    }
    
    public String extractFileToString(String entryName) throws IOException {
        ZipEntry entry = getEntry(entryName);
        return extractFileToString(entry);
    }
    
    /**
     * Releases the archive; instance methods cannot be used after this.
     */
    public void close() throws IOException {
        zf.close();
    }
}

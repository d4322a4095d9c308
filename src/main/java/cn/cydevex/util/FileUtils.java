/*
 * File-system helpers: closing resources while ignoring errors, deleting a file or a whole
 * directory tree, and extracting a zip archive into an existing directory. deleteFile and
 * clearDirectory call each other to empty nested directories, and unzip closes its streams through
 * closeQuietly.
 */
package cn.cydevex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	/**
	 * Closes a Closeable, or otherwise a Socket, discarding any Throwable. Null and other objects
	 * do nothing.
	 */
	public static void closeQuietly(Object obj) {
		if (obj instanceof Closeable) {
			try {
				((Closeable) obj).close();
			} catch (Throwable throwable) {}
			
		} else if (obj instanceof Socket) {
			try {
				((Socket) obj).close();
			} catch (Throwable throwable) {}
		}
	}
	
	/**
	 * clearDirectory returns at once for plain files and missing paths, so this works for both
	 * files and directories. Exceptions are printed.
	 */
	public static void deleteFile(String filePath) {
		try {
			clearDirectory(filePath);
			File f = new File(filePath);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every child, with subdirectories going through deleteFile and back here recursively,
	 * but keeps the directory itself. Returns quietly if the path is missing, not a directory, or
	 * cannot be listed.
	 */
	public static void clearDirectory(String filePath) {
		//del文件夹里面的文件
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		
		String[] tempList = file.list();
		if (tempList == null) {
			return;
		}
		
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator: "/a/b" and "/a/b/" both give "/a/b/c" for child "c".
			if (filePath.endsWith(File.separator)) {
				temp = new File(filePath + tempList[i]);
			}
			else {
				temp = new File(filePath + File.separator + tempList[i]);
			}
			
			if (temp.isFile()) {
				temp.delete();
			}
			
			if (temp.isDirectory()) {
				deleteFile(temp.getAbsolutePath());
			}
		}
	}
	
	/**
	 * The target directory must already exist, or FileNotFoundException is thrown. Any exception
	 * is printed and then rethrown, and the zip file is closed in finally.
	 */
	public static void unzip(String zipPath, String targetPath) throws IOException {
		ZipFile zf = null;
		try {
			File destDir = new File(targetPath);
            if (!destDir.exists()) {
            	throw new FileNotFoundException("解压目录不存在");
            }
            
            File zipFile = new File(zipPath);
            zf = new ZipFile(zipPath);                                              
            if((!zipFile.exists()) && (zipFile.length() <= 0)){ 
                throw new FileNotFoundException("要解压的文件不存在!"); 
            }
            
            String strPath;
            // Each entry's canonical path must equal the destination or start with destination
            // plus separator. The separator stops "/data/out2/x" from passing for "/data/out", and
            // an entry like "../x" fails with IOException before it is written.
            String destCanonical = destDir.getCanonicalPath();
            String destPrefix = destCanonical.endsWith(File.separator)
                    ? destCanonical : destCanonical + File.separator;
            if (!targetPath.endsWith(File.separator)) {
                targetPath += File.separator;
            }             

            Enumeration<?> e = zf.entries();    
            while (e.hasMoreElements()) {                                          
            	ZipEntry entry = (ZipEntry) e.nextElement();
                strPath = targetPath + entry.getName(); 
                String entryCanonical = new File(strPath).getCanonicalPath();
                if (!entryCanonical.equals(destCanonical) && !entryCanonical.startsWith(destPrefix)) {
                	throw new IOException("解压路径超出目标目录: " + entry.getName());
                }
                if (entry.isDirectory()) {
                	new File(strPath).mkdirs();
                    continue;
                    
                } else {                                                             
                	File fileTemp = new File(strPath);
                    // Creates the parents of file entries that have no directory entry of their
                    // own.
                    if(fileTemp.getParentFile() != null){
                    	fileTemp.getParentFile().mkdirs();
                    }                                                                      
                                                                                        
                    InputStream is = zf.getInputStream(entry);                      
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                    BufferedInputStream bis = new BufferedInputStream(is);          
                    fos = new FileOutputStream(strPath);           
                    bos = new BufferedOutputStream(fos);

                    int c;
                    while((c = bis.read()) != -1){
                    	bos.write((byte) c); 
                    }

                    // Closing again in finally does nothing after this normal close and covers the
                    // failure path.
                    bos.close();
                    fos.close();
                    } finally {
                    	closeQuietly(bos);
                    	closeQuietly(fos);
                    	closeQuietly(is);
                    }
                }
            }
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			closeQuietly(zf);
		}
	}
}

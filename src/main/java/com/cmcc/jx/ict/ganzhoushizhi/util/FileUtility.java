/*
 * Static helpers for an Android app that recreate, copy, move and delete files, read the head or
 * tail of text files, and zip or unzip. Every copy goes through copyFile(InputStream, File,
 * byte[]), which first empties the target via deleteAndCreate and then flushes and syncs it to
 * disk; moveFile and all three unzip overloads build on it. Each unzip overload resolves entries
 * against the target folder and drops any whose canonical path lands outside it, via
 * isInsideDirectory. The plain file helpers report failure as false or null, while readTextFile
 * and the zip and unzip methods throw IOException.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtility {
	
	private static final String TAG = "FileUtility";
	
	/**
	 * \w is ASCII-only here, so a path with spaces or non-ASCII letters fails to match.
	 */
	private static final Pattern SAFE_FILENAME_PATTERN = Pattern.compile("[\\w%+,./=_-]+");
	
	/**
	 * Leaves an empty file at the path: an existing one is deleted first, otherwise its parent
	 * folders are made. Returns null for an empty path or when createNewFile fails or throws.
	 */
	public static File deleteAndCreate(String filePath){
		File file = null;
		if(TextUtils.isEmpty(filePath)){
			return null;
		}
		file = new File(filePath);
		if(file.exists()){
			file.delete();
		}
		else{
			file.getParentFile().mkdirs();
		}
		boolean isOK = false;
		try{
			isOK = file.createNewFile();
		}
		catch(IOException e){}
		return !isOK ? null : file;
	}
	
	/**
	 * Same steps as the String overload; copyFile relies on this to truncate the target and make
	 * its parent folders before writing.
	 */
	public static File deleteAndCreate(File file){
		File result = null;
		if(null == file){
			return result;
		}
		if(file.exists()){
			file.delete();
		}
		else{
			file.getParentFile().mkdirs();
		}
		boolean isOK = false;
		try{
			isOK = file.createNewFile();
		}
		catch(IOException e){}
		result = !isOK ? null : file;
		return result;
	}
	
	/**
	 * Takes the text after the last '/', or after the last '\\' only when there is no '/';
	 * "dir/a.txt" gives "a.txt". A separator at index 0, or none, returns the input unchanged, so
	 * "/a.txt" stays "/a.txt".
	 */
	public static String getFileName(String filePath){
		if(TextUtils.isEmpty(filePath)){
			return filePath;
		}
		int position = filePath.lastIndexOf("/");
		if(position < 0){
			position = filePath.lastIndexOf("\\");
		}
		if(position <= 0){
			return filePath;
		}
		return filePath.substring(position+1);
	}
	
	/**
	 * Same separator search as getFileName, returning -1 for an empty path or when no separator is
	 * found.
	 */
	private static int indexLastSlash(String filePath){
		if(TextUtils.isEmpty(filePath)){
			return -1;
		}
		int position = filePath.lastIndexOf("/");
		if(position < 0){
			position = filePath.lastIndexOf("\\");
		}
		return position;
	}
	
	public static boolean isSame(String filePath1, String filePath2){
		return true;
	}
	
	/**
	 * Opens the source, delegates with the default buffer and closes the stream in finally; an
	 * IOException on opening leaves the result false.
	 */
	public static boolean copyFile(File srcFile, File destFile){
		boolean result = false;
		if(srcFile == null || destFile == null){
			return false;
		}
		InputStream inputStream;
		try {
			inputStream = new FileInputStream(srcFile);
			try{
				result = copyFile(inputStream, destFile, null);
			}
			finally{
				inputStream.close();
			}
		} catch (IOException e) {}
		return result;
	}
	
	/**
	 * Reads until read returns -1 and never closes inputStream, so the caller owns it; unzip
	 * passes its zip stream and one shared buffer for all entries. A null buffer becomes 4 KB.
	 */
	public static boolean copyFile(InputStream inputStream, File destFile, byte[] buffer){
		boolean result = false;
		if(inputStream == null){
			return result;
		}
		// Truncates or creates destFile with its parent folders; if that fails nothing is written.
		if(deleteAndCreate(destFile) == null){
			return result;
		}
		if(buffer == null){
			buffer = new byte[1024*4];
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(destFile);
			try{
				for(int readCount = 0; (readCount = inputStream.read(buffer)) >= 0;){  
					fileOutputStream.write(buffer, 0, readCount);
				}
			}catch(IOException e){
				// A read or write failure returns false, but the finally block still flushes,
				// syncs and closes the output.
				return result;
			}
			finally {
				// Flushing first hands buffered bytes to the descriptor so that sync can force
				// them to storage before close.
				fileOutputStream.flush();
				sync(fileOutputStream);
				fileOutputStream.close();
			}
			result = true;
		} catch (IOException e) {}
		return result;
	}
	
	public static boolean deleteFile(String filePath){
		if(TextUtils.isEmpty(filePath)){
			return false;
		}
		File file = new File(filePath);
		return deleteFile(file);
	}
	
	public static boolean deleteFile(File file){
		if(file == null){
			return false;
		}
		// A missing file counts as deleted and returns true; only null or a failed delete gives
		// false.
		if(!file.exists()){
			return true;
		}
		return file.delete();
	}
	
	/**
	 * Copies, then deletes the source; if that delete fails the result is false even though the
	 * copy stays at the destination.
	 */
	public static boolean moveFile(String srcFilePath, String destFilePath){
		boolean result = false;
		if(null == srcFilePath || srcFilePath.length() == 0){
			return result;
		}
		if(null == destFilePath || destFilePath.length() == 0){
			return result;
		}
		File srcFile = new File(srcFilePath);
		File destFile = new File(destFilePath);
		result = copyFile(srcFile, destFile);
		if(result){
			result = srcFile.delete();
		}
		return result;
	}

	public static boolean renameFile(String fileDirectory, String oldName, String newName) {
		return false;
	}
	
	public static boolean renameFile(String filePath, String newName) {
		return false;
	}
	
	/**
	 * To check whether  the file name  can be saved in the external storage.
	 * @param file
	 * @return true if file name is acceptable.
	 */	
	public static boolean isFilenameSafe(File file) {
		// The whole path must match, not just the name, so "/sdcard/my file.txt" is rejected for
		// its space.
		return SAFE_FILENAME_PATTERN.matcher(file.getPath()).matches();
	}
	
	/*
	 * *****************************************************************
	 * 功能: 读取文本文件内容
	 * 输入: textfile-文件对象
	 *     maxbytes-大于0读取开头的字节数，小于0读取末尾的字节数，0读取整个文件
	 *     newline－内容被截断时附加的标记(null不附加)
	 * 输出: 读取到的文本内容
	 * *****************************************************************
	 */
	public static String readTextFile(File textfile, int maxbytes, String newline) throws IOException {
		InputStream inputStream = new FileInputStream(textfile);
		try {
			// 取文件大小
			long filesize = textfile.length();
			// 读取合适的内容大小
			if ((maxbytes > 0) || ((filesize > 0) && (maxbytes == 0))) {
				// 计算可以读取的字节
				if ((filesize > 0) && ((maxbytes == 0) || (filesize < maxbytes))) {
					// Caps the limit at the file size; maxbytes 0 with a non-empty file, or a
					// limit larger than the file, reads the whole length.
					maxbytes = (int) filesize;
				}
				// 读取指定字节
				byte[] buffer = new byte[maxbytes + 1];
				// The buffer is one byte larger than maxbytes, so a read that fills it shows the
				// content was cut. For maxbytes 10 on a 100-byte file the buffer is 11, len 11 >
				// 10, so 10 bytes plus newline are returned. Only one read call is made.
				int len = inputStream.read(buffer);
				if (len <= 0) {
					return "";
				} else if (len <= maxbytes) {
					return new String(buffer, 0, len);
				} else if (newline == null) {
					return new String(buffer, 0, maxbytes);
				} else {
					return new String(buffer, 0, maxbytes) + newline;
				}
			}
			// 读取文件末尾指定字节数
			else if (maxbytes < 0) {
				// Tail mode alternates two buffers of -maxbytes bytes: b1 holds the previous full
				// chunk and b2 the chunk being read, swapped on each pass.
				boolean over = false;
				byte[] b1 = null;
				byte[] b2 = null;
				while (true) {
					if (b1 != null) {
						// over turns true when a third read starts, since the first full chunk has
						// then been dropped; a 4-byte file with maxbytes -4 returns "abcd" with no
						// marker.
						over = true;
					}
					byte[] temp = b1;
					b1 = b2;
					b2 = temp;
					if (b2 == null) {
						b2 = new byte[-maxbytes];
					}
					int len = inputStream.read(b2);
					if (len != b2.length) {
						if ((b1 == null) && (len <= 0)) {
							return "";
						} else if (b1 == null) {
							return new String(b2, 0, len);
						} else {
							if (len > 0) {
								over = true;
								// On a short read, b1 shifts left by len and b2's bytes fill its
								// end. For maxbytes -4 on "abcdefghij": b1 is "efgh", b2 reads
								// "ij", b1 becomes "ghij", and the result is newline + "ghij".
								System.arraycopy(b1, len, b1, 0, b1.length - len);
								System.arraycopy(b2, 0, b1, b1.length - len, len);
							}
							if (newline == null || !over) {
								return new String(b1);
							} else {
								return newline + new String(b1);
							}
						}
					}
				}
			}
			// 读取整个文件
			else {
				// Reached only when maxbytes is 0 and the file reports length 0; reads 1 KB chunks
				// and stops at the first short read. All modes decode with the platform default
				// charset.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] tmp = new byte[1024];
				while (true) {
					int len = inputStream.read(tmp);
					if (len > 0) {
						baos.write(tmp, 0, len);
					}
					if (len != tmp.length) {
						break;
					}
				}
				return baos.toString();
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * 压缩文件
	 * @param destZipFilePath 目标zip文件路径
	 * @param srcPaths 原路径(包括文件和文件夹全路径)
	 * @throws IOException
	 */
    private static void zip(String destZipFilePath, String... srcPaths) throws IOException {
    	// Entry names are relative to each source's parent: "/a/b/c.txt" becomes "c.txt", and
    	// folder "/a/b" yields entries under "b/". Missing sources are skipped.
    	if(TextUtils.isEmpty(destZipFilePath)){
    		return;
    	}
    	if(srcPaths == null || srcPaths.length == 0){
    		return;
    	}
    	File destZipFile = new File(destZipFilePath);
    	FileOutputStream fileOutputStream = new FileOutputStream(destZipFile);
    	ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
    	for(String filePathOrFolderPath : srcPaths){
    		File fileOrFolder = new File(filePathOrFolderPath);
    		if(fileOrFolder.exists()){
    			try{
    				zip(fileOrFolder.getParent(), fileOrFolder.getName(), zipOutputStream);
    			}
    			catch(IOException e){
    				try{
    					// The stream is closed and the partial archive deleted before the
    					// exception propagates.
    					zipOutputStream.close();
    					throw e;
    				} finally{
    					destZipFile.delete();
    				}
    			}
    		}
    	}
    	// finish writes the archive's closing directory before sync, so the synced file is
    	// complete.
    	zipOutputStream.finish();
    	zipOutputStream.flush();
    	sync(fileOutputStream);
    	zipOutputStream.close();
    }
    
    /**
     * 压缩文件
     * @param directory 文件所在文件夹
     * @param fileName  要压缩的文件(相对于文件夹路径)
     * @param zipOutputStream
     * @throws IOException
     */
    private static void zip(String directory, String fileName, ZipOutputStream zipOutputStream) throws IOException {
    	// Recursive: a file becomes one entry copied in 4 KB chunks, and a folder recurses on each
    	// child with an extended relative name. Only an empty folder gets its own entry, named
    	// with a trailing separator.
    	if(zipOutputStream == null){
    		return;
    	}
    	if(TextUtils.isEmpty(directory)){
    		return;
    	}
    	if(TextUtils.isEmpty(fileName)){
    		return;
    	}
		File fileOrFolder = new File(directory + File.separator + fileName);
		if(fileOrFolder.isFile()){
			ZipEntry zipEntry = new ZipEntry(fileName);
			FileInputStream inputStream = new FileInputStream(fileOrFolder);
			zipOutputStream.putNextEntry(zipEntry);
			int len;
			byte[] buffer = new byte[4096];
			while ((len = inputStream.read(buffer)) != -1) {
				zipOutputStream.write(buffer, 0, len);
			}
			zipOutputStream.closeEntry();
		}
		else{  //文件夹
			String fileList[] = fileOrFolder.list();
			//没有子文件和文件夹
			if (fileList.length <= 0) {
				ZipEntry zipentry = new ZipEntry(fileName + File.separator);
				zipOutputStream.putNextEntry(zipentry);
				zipOutputStream.closeEntry();
			}
			for (int index = 0; index < fileList.length; index++) {
				zip(directory, fileName + File.separator + fileList[index], zipOutputStream);
			}
		}
    }
	
	/**
	 * 解压缩ZIP文件
	 * @param zipFilePath ZIP文件路径
	 * @param destDirectory 目标文件夹路径
	 * @throws IOException
	 */
	public static void unzip(String zipFilePath, String destDirectory) throws IOException {
		// Streams entries in order and skips any name resolving outside destDirectory. copyFile
		// makes missing parent folders, so file entries need no folder entry before them, and a
		// failed copy is deleted.
		if (TextUtils.isEmpty(zipFilePath)) {
			return;
		}
		File destFile = null;
		File file = new File(zipFilePath);
		if (!file.exists()) {
			return;
		}
		byte[] buffer = new byte[1024*4];
		FileInputStream fis = new FileInputStream(file);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		while (true) {
			ZipEntry zipEntry = zis.getNextEntry();
			if (zipEntry == null) {
				break;
			}
			String zipEntryName = zipEntry.getName();
			destFile = new File(destDirectory, zipEntryName); 
			if(!isInsideDirectory(destFile, destDirectory)){
				continue;
			}
			// A folder entry is made as a folder, not as an empty file that would block the files
			// under it.
			if(zipEntry.isDirectory()){
				destFile.mkdirs();
				continue;
			}
			if(!copyFile(zis, destFile, buffer)){
				destFile.delete();
			}
		}
		// Closing the zip stream also closes the file stream beneath it.
		zis.close();
	}
	
	/**
	 * 解压缩指定文件前缀名的文件
	 * @param zipFilePath ZIP文件路径
	 * @param destDirectory 目标文件夹路径
	 * @param prefixNames  文件名前缀 数组
	 * @return  匹配的文件列表
	 * @throws IOException
	 */
	public static List unzip(String zipFilePath, String destDirectory, String... prefixNames) throws IOException {
		// Matches only the last segment of each entry name, case-sensitively, against any prefix,
		// and extracts every match. A call with exactly one prefix String binds to the String
		// overload, since Java prefers a non-varargs match.
		List<File> matchFileList = new ArrayList<File>();
		if(TextUtils.isEmpty(zipFilePath)) return matchFileList;
		if(TextUtils.isEmpty(destDirectory)) return matchFileList;
		if(prefixNames == null || prefixNames.length == 0) return matchFileList;
		File file = new File(zipFilePath);
		if (!file.exists()) {
			return matchFileList;
		}
		byte[] buffer = new byte[1024*4];
		ZipFile zipFile  = new ZipFile(zipFilePath);
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		while(zipEntries.hasMoreElements()){
			ZipEntry zipEntry = zipEntries.nextElement();
			String zipEntryName = zipEntry.getName();
			boolean isContained = false;
			for(String prefixName : prefixNames){
				if(getFileName(zipEntryName).startsWith(prefixName)){
					isContained = true;
				}
			}
			if(isContained){
				File destFile = new File(destDirectory, zipEntryName);
				if(!isInsideDirectory(destFile, destDirectory)){
					continue;
				}
				// The entry stream is closed here because copyFile leaves it open; failed copies
				// are deleted and kept out of the list.
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				boolean isCopied = copyFile(inputStream, destFile, buffer);
				inputStream.close();
				if(!isCopied){
					destFile.delete();
					continue;
				}
				matchFileList.add(destFile);
			}
		}
		zipFile.close();
		return matchFileList;
	}
	/**
	 * 解压缩指定文件前缀名的文件
	 * @param zipFilePath ZIP文件路径
	 * @param destDirectory 目标文件夹路径
	 * @param prefixName  文件名前缀名
	 * @return  第一个匹配的解压文件对象，没有匹配则返回空。
	 * @throws IOException
	 */
	public static File unzip(String zipFilePath, String destDirectory, String prefixName) throws IOException {
		// Returns the chosen destination, or null when no entry is accepted; an entry resolving
		// outside destDirectory is skipped and the search continues.
		if(TextUtils.isEmpty(zipFilePath)) return null;
		if(TextUtils.isEmpty(destDirectory)) return null;
		if(TextUtils.isEmpty(prefixName)) return null;

		File destFile = null;
		File file = new File(zipFilePath);
		if (!file.exists()) {
			return null;
		}
		byte[] buffer = new byte[4096];
		ZipFile zipFile  = new ZipFile(zipFilePath);
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		while(zipEntries.hasMoreElements()){
			ZipEntry zipEntry = zipEntries.nextElement();
			String zipEntryName = zipEntry.getName();
			// Matches the full entry name, directories included, ignoring case; folder entries are
			// passed over and only the first accepted match is extracted.
			if(!zipEntry.isDirectory() && zipEntryName.toLowerCase().startsWith(prefixName.toLowerCase())){
				File candidateFile = new File(destDirectory, zipEntryName);
				if(!isInsideDirectory(candidateFile, destDirectory)){
					continue;
				}
				destFile = candidateFile;
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				if(!copyFile(inputStream, destFile, buffer)){
					destFile.delete();
				}
				inputStream.close();
				break;
			}
		}
		zipFile.close();
		return destFile;
	}
	
	private static boolean isInsideDirectory(File destFile, String destDirectory) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links first; the added trailing
		// separator keeps base "/data/out" from accepting "/data/outside/x".
		String base = new File(destDirectory, ".").getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return destFile.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Forces written bytes to the storage device; a null stream counts as success and a failed
	 * sync gives false.
	 */
	private static boolean sync(FileOutputStream fileOutputStream){
		if (fileOutputStream != null) {
			boolean result = false;
			try {
				fileOutputStream.getFD().sync();
				result = true;
			} catch (IOException e) {}
			return result;
		}
		return true;
	}
	
	public static boolean chmod(String filePath, int mod){
		try{
			// exec returns once the process starts, without waiting, so true only means chmod was
			// launched; mod is printed in decimal, so 755 becomes "chmod 755 path".
			Runtime.getRuntime().exec("chmod " + mod + " " + filePath);
			return true;
		}
		catch (java.lang.Exception e){}
		return false;
	}
	
	public static boolean chgrp2sd(String filePath, int uid){
		try{
			// Sets the owner to uid and the group to sdcard_rw in one command; true again only
			// means the process started.
			Runtime.getRuntime().exec("chown " + uid + ".sdcard_rw " + filePath);
			return true;
		}
		catch (java.lang.Exception e){}
		return false;	
	}
	
	/**
	 * Deletes children depth-first and stops at the first failure, leaving the rest in place; a
	 * plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir){
		if(dir.isDirectory()){
			String[] children=dir.list();
			for(int i=0;i<children.length;i++){
				boolean success = deleteDir(new File(dir,children[i]));
				if(!success){
					return false;
				}
			}
		}
		return dir.delete();
	}
}

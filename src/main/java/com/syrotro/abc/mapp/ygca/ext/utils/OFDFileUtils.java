/*
 * Writes OFD bytes to uniquely named files in the JVM temp directory and deletes such files later
 * on a background thread.
 */
package com.syrotro.abc.mapp.ygca.ext.utils;

import com.syrotro.abc.mapp.ygca.gwcw.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * OFD文件工具
 */
public class OFDFileUtils {
    /**
     * @desc 将字节写入临时文件
     */
    public static File writeFile(byte[] fileData){
    	String tempPath = getTempPath();
    	ByteArrayInputStream input = null;
    	FileOutputStream output = null;
    	File file = null;
    	try{
    		input = new ByteArrayInputStream(fileData);
    		// A random UUID name keeps concurrent calls from writing to the same file.
    		Path path = Paths.get(tempPath, UUID.randomUUID().toString()+".ofd");
    		file = path.toFile();
			output = new FileOutputStream(file);
    		IOUtil.copy(input, output);
    	}catch(Exception e){
    		// Any failure, such as an unwritable temp directory, is rethrown unchecked after both
    		// streams are closed.
    		throw new RuntimeException("写入临时文件失败。",e);
    	}finally{
    		IOUtil.close(input);
    		IOUtil.close(output);
    	}
    	return file;
	}
	public  static  String getTempPath(){
		return System.getProperty("java.io.tmpdir");
	}
	/**
	 * 延时删除临时文件
	 */
	public static void deleteFile(final File file){
		// Deletion runs on a new thread after a three-second sleep, so this returns at once; the
		// result of delete is ignored and errors are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}

}

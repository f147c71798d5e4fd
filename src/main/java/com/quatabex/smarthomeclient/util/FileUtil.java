/*
 * Saves input streams as files under the external storage root and downloads URLs into them.
 * downloadFile opens an HTTP connection and hands its stream to writeFile, which copies it into
 * sdPath + path + "/" + fileName. Each method closes only the stream it opened.
 */
package com.quatabex.smarthomeclient.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {

	/**
	 * Read once when the class loads, and always ends with a slash.
	 */
	public static String sdPath = Environment.getExternalStorageDirectory()+"/";
	
	public static File writeFile(String path,String fileName,InputStream inputStream){
		OutputStream output = null;
		File file = null;
		try {
			file = new File(sdPath+path+"/");
			// mkdir creates only the last directory level and its result is ignored; if the
			// directory is still missing, opening the output throws and the method returns null.
			file.mkdir();
			file = new File(file.getPath(), fileName); 
			// Passing false overwrites any existing file of that name instead of appending to it.
			output = new FileOutputStream(file,false);
			// Copies in chunks of up to 4096 bytes until read returns -1 at the end of the stream.
			byte[] buffer = new byte[4096];
			int length = -1;
			while((length = inputStream.read(buffer))!=-1){
				output.write(buffer, 0, length);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A null result marks failure, but bytes already written stay on disk.
			file = null;
		}finally{
			try {
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	public static int downloadFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		URL url = null;
		// The result is 0 once writeFile yields a file, and -1 if it gives none or an exception comes
		// first.
		int result = -1;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			// An HTTP error status makes getInputStream throw, so result stays -1.
			inputStream = urlConn.getInputStream();
			
			File file = writeFile(path, fileName, inputStream);
			if(file==null){
				result = -1;
			}else{
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(inputStream!=null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
}

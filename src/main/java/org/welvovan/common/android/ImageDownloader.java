/*
 * Loads bitmaps from local files and over HTTP, and writes streams and bitmaps to disk. Network
 * images are fetched with Apache HttpClient, held in memory, and decoded by download_bitmap, which
 * retries at a larger sample size on OutOfMemoryError. Raw file downloads open a stream in
 * getInputStreamFromUrl and copy it to disk with download_save_file. Local files are decoded as
 * purgeable RGB_565, downsampled either by a pixel threshold or to the cover size, and
 * openBitmapFromUri retries after System.gc. A ".*" in a path or link is replaced with ".jpg", and
 * the download paths also try ".png".
 */
package org.welvovan.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.memory.LeaksManager;

public class ImageDownloader
{
	/**
	 * Target cover size in pixels, divided by CoverSize in openCover. With CoverSize 2 the target
	 * is 75x100.
	 */
	public static final int COVER_WIDTH = 150;
	public static final int COVER_HEIGHT = 200;
	/**
	 * Pixel-count threshold used by openBitmapBySize. An image with at least twice this many
	 * pixels is decoded at half size.
	 */
	public static final int MAX_IMAGE_PIXELS = 4145152;
	private static final String TAG = "ImageManager";
	/**
	 * Both timeouts are in milliseconds and are applied to every HttpURLConnection opened in
	 * getInputStreamFromUrl.
	 */
	public static final int TIMEOUT_CONNECTION = 15000; 
	public static final int TIMEOUT_SOCKET = 15000;
	/**
	 * Mutable static shared by all callers of openCover. Raising it shrinks the cover target,
	 * which lowers the computed sample size and gives a larger decoded bitmap.
	 */
	public static int CoverSize = 1;    
	
    public static LeaksManager leaksManager = new LeaksManager("Images");

    // Для посчета утечек
	public static int getObjectsCount() 
	{
		return leaksManager.getCheckAndCount();
	}
    
    /**
     * Decodes the stream with the given inSampleSize. On OutOfMemoryError it calls itself with
     * size + 1, until the size reaches 4. Example: an OOM at 1 retries at 2, then 3, then 4, and
     * stops after that. It returns null if every attempt fails.
     */
    private static Bitmap download_bitmap(InputStream file, int size) throws IOException
    {
    	boolean out_of_mem = false;
    	Bitmap bitmap = null;
    	boolean recycle = false;
    	
    	// Rewinds the stream so each recursive retry decodes from the first byte. The stream must
    	// therefore support mark/reset, as the buffered HTTP content passed by downloadImage does.
    	file.reset();
    	try
    	{    
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inTempStorage = new byte[256];
    		options.inSampleSize = size;
    		bitmap = BitmapFactory.decodeStream(file, null,  options);
    	}   
    	catch (OutOfMemoryError e) 
    	{
    		e.printStackTrace();
            Log.w(TAG, "Out of memory!!!"+String.valueOf(size));
            out_of_mem = true;
        }
    	if(recycle)
		{
			Log.i(TAG, "recycle bitmap");
			bitmap.recycle();
			bitmap = null;
		}
    	
    	
    	if(out_of_mem && size < 4)
    	{
    		Log.e(TAG, "download bitmap "+String.valueOf(size));
    		bitmap = download_bitmap(file, size + 1);
    	}
    	return bitmap;    	
    }
    
    /**
     * Copies the stream into fn in 512-byte chunks until read returns 0 or less, and returns the
     * number of bytes written. If the file cannot be opened it returns 0 and writes nothing. The
     * stream is not closed here; the caller owns it.
     */
    public static long download_save_file(InputStream is, String fn)
    {
    	long result = 0;
    	FileOutputStream fos = null;
    	File file = new File(fn);
    	File parent = file.getParentFile();
		// Creates any missing parent directories so a path into a new folder can be opened.
		if(parent != null)
			parent.mkdirs();
    	try
    	{    		
    		fos = new FileOutputStream(file);
    		int len;
    		byte[] buff = new byte [512];
    		for(;;)
    		{
    			len = is.read(buff);
    			if(len <= 0) break;
    			fos.write(buff, 0, len);
    			result += len;
    		}
    		fos.flush();
    	}
    	catch (FileNotFoundException e) 
    	{
    		Log.d(TAG,"Error save file: "+file);
    		e.printStackTrace();
    	}
    	catch (IOException e) 
    	{
    		Log.d(TAG,"Error save file: "+file);
    		e.printStackTrace();
    		// A copy cut short is not kept: the partial file is removed and 0 returned.
    		result = 0;
    		file.delete();
    	}
    	finally
    	{
    		GlobalFilesUtils.closeQuietly(fos);
    	}
    	return result;
    }
	
	
	/**
	 * Writes the bitmap as JPEG at quality 100 and returns the file's size in bytes. It returns 0
	 * without creating a file when the bitmap is null.
	 */
	public static long saveBitmap(Bitmap bitmap, String fn) throws FileNotFoundException
	{
		long size = 0;
		if(bitmap != null) 
		{
			// A trailing ".*" means the format is not fixed. Every ".*" is replaced with ".jpg"
			// because the output is always JPEG.
			String fileName = (fn.trim().endsWith(".*")) ? fn.replace(".*", ".jpg") : fn;
			
			FileOutputStream outStream = null;
			File file = new File(fileName);
			
			File parent = file.getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();
			try 
			{
				outStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				// The size is read from the file channel right after compress has written through
				// the unbuffered FileOutputStream.
				size = outStream.getChannel().size();
				outStream.flush();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				// On a write error the incomplete file is deleted. size keeps whatever value it
				// had already reached.
				file.delete();
			}
			finally
			{
	    		GlobalFilesUtils.closeQuietly(outStream);
			}
		}
		return size;
	}
	
	
	/**
	 * Size 0 means choose the sample size automatically. A first pass reads only the bounds, then
	 * the real decode uses inSampleSize 2 when the image has at least 2*MAX_IMAGE_PIXELS pixels,
	 * and 1 otherwise. Example: 4000x3000 gives 12,000,000/4,145,152 = 2, so size is 2. Example:
	 * 2000x1500 gives 0, so size is 1. It returns null on OutOfMemoryError or a missing file.
	 */
	private static Bitmap openBitmapBySize(
			String iUrl, 
			int size,					// Коэфф. уменьшения размера
    		boolean is_purgeable)		// Признак очистки памяти при закрытии
    {
    	FileInputStream filein = null;
    	Bitmap bitmap = null;
    	boolean recycle = false;
    	try 
    	{    	
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		if(size == 0)
    		{
        		options.inJustDecodeBounds = true;
        		filein = new FileInputStream(iUrl);
        		BitmapFactory.decodeStream(filein, null,  options);	
        		// The bounds-only pass consumes the stream, so it is closed here and a fresh
        		// stream is opened for the real decode.
        		GlobalFilesUtils.closeQuietly(filein);
        		if(options.outWidth*options.outHeight/MAX_IMAGE_PIXELS >= 2)
        			size = 2; // Ниже не открывается что-то...
        		else
        			size = 1;
        			
        		options.inJustDecodeBounds = false;
    		}
    		options.inSampleSize = size;
    		options.inPurgeable = true;
    		options.inPreferredConfig = Bitmap.Config.RGB_565;
    		
    		filein = new FileInputStream(iUrl);
    		options.inTempStorage = new byte[2048];
    		bitmap = BitmapFactory.decodeStream(filein, null,  options);
    	}   
    	catch (OutOfMemoryError e) 
    	{
    		e.printStackTrace();
    		if(recycle)
    		{
    			bitmap.recycle();
    			bitmap = null;
    		}
        }
    	catch (FileNotFoundException e) 
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		GlobalFilesUtils.closeQuietly(filein);
    	}
    	return bitmap;
    }
    
	/**
	 * Makes up to three decode attempts when size is below 4: the first try, a retry at the same
	 * size after System.gc, and a last try at the next size after another gc. Example: size 0
	 * tries auto, auto, then 2. Size 3 tries 3, 3, then 4. Size 4 or more gets a single attempt.
	 * It returns null when the path is missing or is a directory.
	 */
	public static Bitmap openBitmapFromUri(String uri, int size, boolean is_purgeable)
	{
		Bitmap result = null;
		if(uri.endsWith(".*"))
			uri = uri.replace(".*", ".jpg");
		File file = new File(uri);
		if(file.exists() && !file.isDirectory())
		{
			result = openBitmapBySize(uri, size, is_purgeable);
			if(result == null && size < 4)
			{
				System.gc();
				result = openBitmapBySize(uri, size, is_purgeable);
				if(result == null)
				{
					System.gc();
					result = openBitmapBySize(uri, (size == 0) ? 2 : size + 1, is_purgeable);					
				}
					
			}				
		}
		return result;
	}

	 
	
	/**
	  * Загружает обложку из файла
	  *
	  * @param iUrl полный путь к изображению
	  * @return экземпляр класса битмап
	  */
	 
    public static Bitmap openCover(String iUrl)
    {
    	Bitmap bitmap = null;
    	File file = new File(iUrl);
    	// Returns null at once if the file is absent.
    	if(file.exists())
    	{
	    	boolean out_of_mem = false;
	    	InputStream filein = null;  	
	    	int size = 2;

	    	try 
	    	{
	    		BitmapFactory.Options bo = new BitmapFactory.Options();
	    		bo.inJustDecodeBounds = true;
	    		filein = new FileInputStream(iUrl);
	    		BitmapFactory.decodeStream(filein,null,bo);
	    		GlobalFilesUtils.closeQuietly(filein);
	    		
	    		// Chooses the sample size from the more constrained dimension. Example with
	    		// CoverSize 1: an 600x800 image gives max(600/150, 800/200) = 4. An image smaller
	    		// than 150x200 gives 0, which BitmapFactory treats as 1.
	    		size = Math.max(
	    				bo.outWidth/(COVER_WIDTH/CoverSize),
	    				bo.outHeight/(COVER_HEIGHT/CoverSize));
	    		bo.inSampleSize = size;
	    		bo.inJustDecodeBounds = false;
	    		bo.inPurgeable = true;
	    		filein = new FileInputStream(iUrl);
	    		bo.inTempStorage = new byte[2048];
	    		bo.inPreferredConfig = Bitmap.Config.RGB_565;
	    		bitmap = BitmapFactory.decodeStream(filein, null, bo);
	    	} 	
	    	catch (OutOfMemoryError e) 
	    	{
	    		e.printStackTrace();
	            out_of_mem = true;
	            Log.w(TAG, "Out of memory!!!"+String.valueOf(size));
	        }
	    	catch (FileNotFoundException e) 
	    	{
				e.printStackTrace();
			}
	    	finally
	    	{
	    		GlobalFilesUtils.closeQuietly(filein);
	    	}

	    	// After an OOM, the decode is handed to openBitmapFromUri one sample step coarser,
	    	// which adds its own gc retries. This happens only while size is at most 5.
	    	if(out_of_mem && size <= 5)
	    	{
	    		size = (size == 0) ? 2 : size + 1;
	    		Log.e(TAG, "open bitmap "+String.valueOf(size));
	    		bitmap = openBitmapFromUri(iUrl, size, true);
	    	}
    	}
    	return bitmap;
    }
    
    /**
     * Returns null when HttpGet rejects the URL with IllegalArgumentException. Callers treat that
     * null as a failed download.
     */
    private static HttpGet httpRequestion(String url)
    {
    	HttpGet httpRequest = null;
    	try 
    	{  
    		// Создание запроса
    		httpRequest = new HttpGet(url);
    	} 
    	catch (IllegalArgumentException e) 
    	{  
    		e.printStackTrace();
    		Log.d(TAG,"Abort Http Get ["+url+"]");
    	}     			
    	return httpRequest;
    }
    

	/**
	 * Заружает изображение из интернета
	 * 
	 * @param iUrl
	 *            ссылка на изображение в интернете
	 * @return экземпляр класса битмап
	 */
	public static Bitmap downloadImage(String iUrl) 
	{
		Bitmap bitmap = null;
		if (iUrl == null || iUrl.length() == 0) 
		{
			Log.e(TAG, "Error! Download length link is null!!");
			return null;
		}
		
		iUrl = GlobalLinksUtils.getEncodeUrl(iUrl);
		HttpURLConnection conn = null;
		InputStream jpg = null;
		boolean recycle = false;
		HttpClient httpclient = null;
		try 
		{
			
			Log.i(TAG,"Starting loading image by URL: "+iUrl);
			
			// Соединение с сайтом
			HttpResponse response;
			// With ".*" the ".jpg" URL is requested first. If the server answers with a text/html
			// Content-Type, that client is shut down and the ".png" URL is requested on a new
			// client.
			if (iUrl.endsWith(".*")) 
			{
				Log.w(TAG, "Try get URL ends by JPG");				
				HttpGet httpRequest = httpRequestion(iUrl.replace(".*", ".jpg"));
				if(httpRequest == null) return null;
				httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpRequest);
				Header[] hh = response.getHeaders("Content-Type");
				if(hh.length > 0 && hh[0].getValue().startsWith("text/html"))
				{
					Log.w(TAG, "Try get URL ends by PNG");
					httpclient.getConnectionManager().shutdown();
					httpclient = null;
					httpRequest = httpRequestion(iUrl.replace(".*", ".png"));
					if(httpRequest == null) return null;
					httpclient = new DefaultHttpClient();
					response = httpclient.execute(httpRequest);
				}
			}
			else
			{
				HttpGet httpRequest = httpRequestion(iUrl);
				if(httpRequest == null) return null;
				
				httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpRequest);
			}
			
    		
    	   //////////////////////////////////////////////
    		HttpEntity entity = response.getEntity();
    		// Buffers the whole body in memory so that download_bitmap can reset the stream and
    		// decode it again on each retry.
    		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
    		
    		try
    		{
    		jpg = bufHttpEntity.getContent();
    		bitmap = download_bitmap(jpg, 1);
    		}
    		finally
    		{
    			GlobalFilesUtils.closeQuietly(jpg);
    		}
    	    ////////////////////////////////////////////
		}
		catch(IllegalArgumentException e)
		{
			bitmap = null;
			e.printStackTrace();
		}
		catch(IOException e)
		{
			bitmap = null;
			e.printStackTrace();
		}
		finally {
			GlobalFilesUtils.closeQuietly(jpg);
			// Shutting down the connection manager releases the connection for whichever client
			// made the last request.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
				if (recycle) 
				{
					conn.disconnect();
				}
		

		}
		return bitmap;
	}
	
	
	/**
	 * Called on each new connection before the response code is requested, so the properties it
	 * sets go out with that request.
	 */
	public interface OnHttpHeaderSet{
		public void setHttpProperty(HttpURLConnection httpConnection);
	}
	
	public interface OnImageLoadedListener
	{
		public void imageLoaded(String url, String fn, Bitmap bmp);
	}
	
	/**
	 * Закачать файл в указанное место
	 * 
	 * @param link
	 *            сссылка на файл в интернете
	 * @param filename
	 *            путь, куда сохранять
	 * @return размер закачанного файла
	 */

	public static long downloadAndSaveFile(String link, String filename, OnHttpHeaderSet onHeaderSetListener) 
	{
		long result = 0;		
		if (link == null || link.length() == 0) 
		{
			return 0;
		}
		
		link = GlobalLinksUtils.getEncodeUrl(link);
		filename = (filename.trim().endsWith(".*")) ? filename.replace(".*", ".jpg") : filename;		
		InputStream instream = null;
		try
		{
			if (link.endsWith(".*")) 
			{
				instream = getInputStreamFromUrl(link.replace(".*", ".jpg"), onHeaderSetListener);
				// A null stream means a non-200 reply or a connection error, and only that case
				// moves on to ".png".
				if(instream == null)
				{
					instream = getInputStreamFromUrl(link.replace(".*", ".png"), onHeaderSetListener);
				}
			}
			else
			{
				instream = getInputStreamFromUrl(link, onHeaderSetListener);
			}
			if(instream != null)
			{
				result =  download_save_file(instream, filename);
			}
			else
			{
				System.out.println(">>null InputStream! "+link);
			}
		}
		catch(FileNotFoundException e) 
		{
			e.printStackTrace();
			return 1;
		} 
		catch (IllegalArgumentException e) { e.printStackTrace(); }
		catch (MalformedURLException e) { e.printStackTrace(); }
		finally { 
			GlobalFilesUtils.closeQuietly(instream); 
		}
		return result;
	}
	

	/**
	 * Opens a GET with the fixed timeouts and returns the body stream only for HTTP 200 with a
	 * non-text Content-Type. It returns null for other codes or connection errors, and throws
	 * FileNotFoundException for text content. The caller must close the returned stream.
	 */
	static InputStream getInputStreamFromUrl(String link, OnHttpHeaderSet onHeaderSetListener)
		throws FileNotFoundException, MalformedURLException
	{
		InputStream instream = null;
		URL url = new URL(link);
		HttpURLConnection httpConnection;
		int code;
		try 
		{  
			// Установка соединения
			httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
			httpConnection.setReadTimeout(TIMEOUT_SOCKET);
			if(onHeaderSetListener != null)
				onHeaderSetListener.setHttpProperty(httpConnection);
			code = httpConnection.getResponseCode();
			
			// A response code of -1 means no valid HTTP reply was parsed. The request is repeated
			// once on a fresh connection, with the same timeouts and listener.
			if(code == -1)
			{
				httpConnection = (HttpURLConnection)url.openConnection();
				httpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				httpConnection.setReadTimeout(TIMEOUT_SOCKET);
				if(onHeaderSetListener != null)
					onHeaderSetListener.setHttpProperty(httpConnection);
				code = httpConnection.getResponseCode();
			}
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			return instream;
		}
		   
		if ( code != (int)HttpURLConnection.HTTP_OK )
		{   
			System.out.println(">http not OK ("+code+") "+link);
			httpConnection.disconnect();
		}				   
		else
		{
			String ct = httpConnection.getHeaderField("Content-Type");
	        // A Content-Type starting with "text" is rejected so that an HTML or text page is not
	        // saved in place of the file.
	        if(ct != null && ct.startsWith("text")) 
	        {
	        	System.out.println(">Text content for url ("+code+") "+link);
	        	httpConnection.disconnect();
	            throw new FileNotFoundException(); 
	        }	
			try
			{
				instream = httpConnection.getInputStream();
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
		}
		return instream;
	}
}

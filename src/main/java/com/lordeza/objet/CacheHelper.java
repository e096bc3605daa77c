/*
 * Stores text in files named by the MD5 hex of a key, and bitmaps as PNG files named by the last
 * path segment of their URL, all in one fixed directory. Readers return null when a file is
 * missing or unreadable, and most errors are logged rather than thrown.
 */
package com.lordeza.objet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheHelper {

	String cacheDir = "/data/data/com.lordeza.lilas/cache/";
	
	public CacheHelper()
	{
	}
	
	public String MD5(String chaine) {

		byte[] defaultBytes = chaine.getBytes();
		try
		{
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();

			StringBuffer hexString = new StringBuffer();
			for ( int i = 0; i < messageDigest.length; i++ )
			{
				// OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a leading zero:
				// byte 0x0A gives 10a, then 0a, and the whole result is 32 lowercase hex
				// characters.
				hexString.append(Integer.toHexString( ( 0xFF & messageDigest[i]) | 0x100).substring( 1,3)); }

			return hexString.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			return null;
		}
	}
	
	public String getCache( String key )
	{
		try
		{
			
			BufferedReader buf;
		    buf = new BufferedReader(new FileReader(cacheDir + MD5(key)));

		    String retour = "";
		    
		    // Lines are joined without separators, so a stored value with line breaks comes back
		    // as one line.
		    while (buf.ready())
		    {
		    	retour += buf.readLine();
		    }

		    buf.close();
		    
			return retour; 
			
		}
		catch(Exception e)
		{
			Log.e("exception_get", e.getMessage());
		}
		catch(Error e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public void printInCache( String key, String value )
	{
		try
		{
			File file = new File(cacheDir + MD5(key));

			// FileWriter truncates any existing file, so a later write for the same key replaces
			// the earlier value.
			PrintWriter out = new PrintWriter(new FileWriter(file));

			out.print(value);
			out.flush();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("exception_print", e.getMessage());
		}
		catch(Error e)
		{
			e.printStackTrace();
		}
	}
	
	public Bitmap setBitmap( String URLFile, Bitmap bitmap )
	{
		try
		{
			String nomFichier = "";
			try
			{
				// With no slash, lastIndexOf gives -1, so the whole string becomes the file name.
				nomFichier = URLFile.substring(URLFile.lastIndexOf("/")+1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				return getBitmap(URLFile);
			}
		    
			File projetFile = new File(cacheDir + nomFichier);
			// The stream is closed on failure as well.
			try (FileOutputStream fis = new FileOutputStream(projetFile))
			{
				// PNG is lossless, so the quality argument 80 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, fis);
			    
				fis.flush();
				fis.close();
			    
				return bitmap;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				// If writing fails, the method falls back to whatever the cache already holds
				// under that name, possibly null.
				return getBitmap(nomFichier);
			}
		}
		catch(Error e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public Bitmap getBitmap( String URLFile )
	{
		String nomFichier = URLFile.substring(URLFile.lastIndexOf("/")+1);
		File projetFile = new File(cacheDir + nomFichier);
	    try (FileInputStream fis = new FileInputStream(projetFile))
	    {
	        // decodeStream returns null when the file is not a decodable image.
	        return BitmapFactory.decodeStream(fis);
	    }
	    catch(Exception e)
	    {
			e.printStackTrace();
	    }
	    catch(Error e)
	    {
	    	e.printStackTrace();
	    }
	    
	    return null;
	}
}

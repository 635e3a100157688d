/*
 * Static helpers for hashing and encrypting strings and for finding the app's picture folder.
 * encryptMD5 gives a lowercase hex MD5 digest, and getAfterEncryptString encrypts text with an
 * embedded RSA public key and returns Base64.
 */
package com.torrotix.utility;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

@SuppressLint("TrulyRandom")
public class CommonUtil 
{
	public static final String KEY_ALGORITHM = "RSA";
	
	// 加密
	public static String encryptMD5(String s) 
	{
		MessageDigest md5 = null;
		
		try 
		{
			md5 = MessageDigest.getInstance("MD5");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Returns an empty string, not null, when MD5 is unavailable.
			return "";
		}
		
		char[] chars = s.toCharArray();
		byte[] bytes = new byte[chars.length];
		
		for (int i = 0; i < chars.length; i++) 
		{
			// Each char is narrowed to its low 8 bits, so characters above 255 are hashed as those
			// truncated bytes.
			bytes[i] = (byte) chars[i];
		}
		
		byte[] digest = md5.digest(bytes);
		
		StringBuffer hexString = new StringBuffer();
		
		for (int i = 0; i < digest.length; i++) 
		{
			int v = digest[i] & 0xff;
			// Pads values below 16 with a zero so each byte gives two hex digits, e.g. 0x0a
			// becomes "0a".
			if (v < 16) 
			{
				hexString.append("0");
			}
			
			hexString.append(Integer.toHexString(v));
		}

		return hexString.toString();
	}
	
	//加密   
    public static String getAfterEncryptString(String strSource) 
    {   
    	try 
    	{   
        	// Null or blank input returns null, while any exception below falls through to return
        	// an empty string.
        	if(strSource != null && !strSource.trim().equals("")) 
        	{   	
     	 		String pubKey =   "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChXizdjymyxmwPv0mLRV0wKOo1\r" +
        						  "UFTjNlUIih9mXrp4CP+YMYt7kL7XmYZo9eyl3+KBKIeiKSlApp0PKT10P/ooU9ug\r" +
        						  "4XbE2T/Dfheu3fqu72WsvcVm5FQLHLYMoIZqb/IYJmu0H8hIE7g4p4KKpXDlAzyG\r" +
        						  "tHVvl9HaxPd4j01l0QIDAQAB";
    
				RSAUtil rsaUtil = new RSAUtil();
				rsaUtil.loadPublicKey(pubKey);
     			
     			// Base64.DEFAULT wraps long output and ends it with a newline.
     			return Base64.encodeToString(rsaUtil.encrypt(rsaUtil.getPublicKey(), strSource.getBytes()), Base64.DEFAULT);
        	}
        	else 
        	{
          		return null;
         	} 
    	} 
    	catch (IOException e) 
    	{ 
      		e.printStackTrace();
    	} 
    	catch (Exception e) 
    	{
      		e.printStackTrace();
    	}
   
    	return "";   
    } 
	
    protected String bytesToString(byte[] b) 
    {
		String text="";
		for(Byte value : b)
		{
			text += value.toString()+" ";
		}
		
    	// Joins signed byte values, each followed by a space, e.g. {1, -2} gives "1 -2 ".
    	return text;
  	}
    
    /**
     * Creates the shared pictures subfolder if it is missing and returns its path with a trailing
     * separator, or null if it cannot be created.
     */
    public static String getOutputMediaFileString()
    {
    	//粒街经纪图片目录
    	File pictureFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "torrotix");		
    	
    	if (!pictureFile.exists())
    	{
    		if (! pictureFile.mkdirs())
    		{
    			Log.d("torrotix", "failed to create directory");
    			return null;
    		}	
    	}
    	
    	return pictureFile.getPath() + File.separator;
    }
}

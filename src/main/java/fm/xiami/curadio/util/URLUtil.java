/*
 * Builds request URLs by replacing each {name} placeholder with its UTF‑8 URL-encoded value from
 * the map, throwing URLArgNotFoundException when a name is absent; also rewrites image URLs to
 * their large size.
 */
package fm.xiami.curadio.util;

import fm.xiami.curadio.exception.URLArgNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtil {
	
	public static String parseUrl(String tmp,Map<String,String> args) throws URLArgNotFoundException, UnsupportedEncodingException{
		Pattern p=Pattern.compile("\\{([^}]+)\\}");
		Matcher mt=p.matcher(tmp);
		
		while(mt.find()){
			String argName = mt.group(1);
			System.out.println(argName);
			String value = args.get(argName);
			if(value == null){
				throw new URLArgNotFoundException(argName);
			}
			// The matcher keeps scanning the original template; replace swaps every occurrence of
			// this placeholder.
			tmp = tmp.replace(mt.group(),URLEncoder.encode(value, "utf-8"));
		}
		return tmp;
	}
	
	public static String transferToLargeImg(String imgUrl){
		// Example: "cover_2.jpg" becomes "cover_4.jpg".
		return imgUrl.replaceAll("_[123]\\.", "_4\\.");
	}
	
	

}

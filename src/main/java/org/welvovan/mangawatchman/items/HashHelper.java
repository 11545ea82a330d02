/*
 * Builds short identity keys from web links. getHost takes the text between "://" and the next
 * slash, getSpecialHostName strips one known prefix and the last dot suffix from it, and getPath
 * takes the path up to '?' or '#'. getUriHash2 MD5-hashes the reduced host joined with the path.
 * getMHash2 puts the reduced host in front of that hash, and getCHash2 keys a second link under
 * the last five characters of such an mhash.
 */
package org.welvovan.mangawatchman.items;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;

public class HashHelper {
	
	/**
	 * The loop stops at the first prefix that matches, so order matters: "mangareader.xpg.uol."
	 * must come before "mangareader.", which would also match it.
	 */
	final static String[] prefixs = { "www.", "manga.", "centraldemangas.", "mangareader.xpg.uol.", "mangareader." };

	public static String getSpecialHostName(String link)
	{
		String shost = getHost(link);
		
		if(shost != null)
		{
			for(String prefix: prefixs)
			{
				if(shost.startsWith(prefix)){
					// replace removes every occurrence of the prefix, not only the leading one.
					shost = shost.replace(prefix, "");
					break;}
			}

			int index = shost.lastIndexOf('.');
			if(index >= 0)
				shost = shost.substring(0, index).replace(".", "");
		}
		return shost;
	}
	
	public static String getHost(String link)
	{
		// A link with no scheme gives null, which callers treat as having no host. A port or user
		// part stays in the result.
		int n = link.indexOf("://");
		if(n < 0) return null;
		n += 3;
		
		int ns = link.indexOf('/', n);
		if(ns < 0)
			ns = link.length();
		return link.substring(n, ns);
	}
	
	/** from the first / after the host up to ? or # */
	public static String getPath(String link)
	{
		int n1 = link.indexOf("://");

		// Without "://", n stays 0, so the whole link up to '?' or '#' counts as the path.
		int n = 0;
		if(n1 >= 0)
			n = link.indexOf('/', n1 + 3);
		if(n < 0) return null;
		
		// '?' and '#' are searched from the start of the whole link, not from the path.
		int n2 = link.indexOf('?');
		int n3 = link.indexOf('#');
		int n4 = link.length();
		if(n2 >= 0 && n3 >= 0)
			n4 = Math.min(n2, n3);
		else if(n2 >= 0)
			n4 = n2;
		else if(n3 >= 0)
			n4 = n3;

		return link.substring(n, n4);
	}
	
	public static String getUriHash2(String link)
	{
		String path = getPath(link);
		if(path == null) return GlobalStringUtils.md5Hex(link);

		// Collapses double slashes so that "/a//b" and "/a/b" hash the same.
		path = path.replace("//", "/");
		
		String shost = getSpecialHostName(link);
		
		if(shost == null)
			return GlobalStringUtils.md5Hex(path);

		return GlobalStringUtils.md5Hex(shost+ path);
	}
	
	public static String getMHash2(String link)
	{
		String shost = getSpecialHostName(link);
		String uri = getUriHash2(link);
		
		if(shost == null || uri == null) return uri;
		
		return shost+uri;
	}

	public static String getCHash2(String mhash, String link)
	{
		if(mhash == null || mhash.length() < 5)
			return null;
		
		String uri = getUriHash2(link);
		if(uri == null) return null;
		// Example: the mhash "abcXYZ12" contributes "XYZ12" in front of the link's uri hash.
		return mhash.substring(mhash.length()-5) + uri;
	}
	
	public static String getCHashFromLinks2(String mlink, String clink)
	{
		return getCHash2(getMHash2(mlink), clink);
	}
	
	public static String getPhash(String link){
		String hash = null;
		if(!GlobalStringUtils.isEmpty(link)){
			String path = GlobalLinksUtils.getPath(link);
			
			if(!GlobalStringUtils.isEmpty(path))
				hash = GlobalStringUtils.md5Hex(path);
		}			
		return hash;
	}
}

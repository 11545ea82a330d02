/*
 * Static helpers that turn relative or unescaped links into absolute, percent-encoded URLs and cut
 * URL strings into scheme, host, path and page name by plain index searches. They also fetch
 * content over HTTP. Text is fetched by getStringFromUri calling getStreamFromUri, which calls
 * getStreamFromUriEx, which calls getInputEncoding. Along that path an optional
 * OnStreamContentListener adds request headers and can reject a response by its content type
 * before any body is read. Short links are recognised by prefix matching against a shared, mutable
 * list, and they are expanded by reading the Location header with redirects turned off. State
 * shared across calls is TIMEOUT_CONNECTION, read on each new connection, and the JVM-wide
 * follow-redirects default on HttpURLConnection.
 */
package org.welvovan.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class GlobalLinksUtils {
	/**
	 * Sent as User-Agent by getStreamFromUriEx and getHeadersFromUri; getRedirectedUrl and
	 * getUrlExpand send no explicit User-Agent.
	 */
	public static final String CHROME_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36";

	/**
	 * Milliseconds, used as both connect and read timeout. It is public and not final, so a change
	 * affects every connection opened afterwards.
	 */
	public static int TIMEOUT_CONNECTION = 20000;
	
	/***
	 * Control the content type accepted and adjust url connection settings
	 */
	public static interface OnStreamContentListener {
		/**
		 * Gets the raw Content-Type of the response, which may be null. Returning false makes
		 * getStreamFromUriEx disconnect and return null instead of a stream.
		 */
		boolean correctContentType(String type);
		/**
		 * Called after the default User-Agent and Accept-Encoding are set but before the request
		 * is sent, so properties set here replace those defaults and go out with the request.
		 */
		void setRequests(URLConnection connection);
	}
	
	/**
	 * Default listener for the one-argument getStringFromUri. It accepts "text/html" or
	 * "application/json" but rejects "image/png" and a null type.
	 */
	public static final OnStreamContentListener onTextContentTypelistener = new OnStreamContentListener() {		
		@Override
		public boolean correctContentType(String type) {
			return type != null && (type.startsWith("text") || type.startsWith("application"));
		}
		
		@Override
		public void setRequests(URLConnection connection) {
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			// The wildcard Accept asks for any type; filtering happens afterwards on the response,
			// in correctContentType.
			connection.setRequestProperty("Accept", "*/*");
		}
	};	

	public static String getEncodeUrl(String uri) {
		if (!uri.contains("%")) {
			try {
				URL url = new URL(uri);
				URI uri2 =
						new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
								url.getQuery(), url.getRef());
				uri = uri2.toASCIIString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uri;
	}
	
	public static String getURLPathEscape(String u) throws UnsupportedEncodingException {
		if(!u.contains("%")){
		int begin = u.indexOf("//");
		if (begin >= 0)
			begin += 2;
		else
			begin = 0;

		begin = u.indexOf('/', begin);
		if (begin >= 0 && begin != u.length() - 1) {
			int end = u.lastIndexOf('?');
			int end_marker = u.lastIndexOf('#');

			if (end >= 0 && end_marker >= 0)
				end = Math.min(end, end_marker);
			else if (end < 0)
				end = end_marker;
			if (end < 0)
				end = u.length();

			// The scheme, the host and the first path slash are copied verbatim.
			StringBuilder str = new StringBuilder(u.substring(0, begin + 1));

			int start = begin, next = -1;
			String name;
			boolean isend;
			// Tracing "/a b/c" with end at the '?': start is at the first slash, next finds the
			// second, and segment "a b" is encoded. Then next is -1, so "c" is taken up to end and
			// start becomes negative, which ends the loop.
			while (start >= 0 && start < end) {
				next = u.indexOf('/', start + 1);
				isend = (next < 0 || next >= end);
				if (isend)
					name = u.substring(start + 1, end);
				else
					name = u.substring(start + 1, next);
				// URLEncoder does form encoding, turning a space into '+', so '+' is rewritten to
				// %20 to be valid in a path.
				str.append(URLEncoder.encode(name, "utf-8").replace("+", "%20"));
				if (!isend) {
					start = next;
					str.append('/');
				} else
					start = next;
			}
			// The query and fragment are appended as they were, without encoding.
			if (end != u.length()) {
				str.append(u.substring(end));
			}
			u = str.toString();
		}
		}
		return u;
	}
	
	public static String getAbsolutLink(String href, String host) {
		String url = null;
		String link = href;
		if (link != null && host != null) {
			if (!link.startsWith("http")) {
				if (link.length() == 0 || link.charAt(0) != '/')
					link = "/" + link;
				link = delPathSlash(host) + link;
			}
			url = link.trim();
		}
		return url;	
	}
	
	public static String getAbsolutTrueUrl(String host_url, String href) {
		String link = href;
		if (!link.contains("://") && !link.startsWith("javascript")) {
			if (link.startsWith("//"))
				link = getUrlScheme(host_url) + link;
			else if (link.startsWith("/"))
				link = delPathSlash(getUrlHost(host_url)) + link;
			else if (link.startsWith("?")) {
				int i = host_url.lastIndexOf('?');
				if (i >= 0)
					host_url = host_url.substring(0, i);
				link = host_url + href;
			} else if (link.startsWith("#")) {
				// The same for a fragment, cut at the page's last '#'.
				int i = host_url.lastIndexOf('#');
				if (i >= 0)
					host_url = host_url.substring(0, i);
				link = host_url + href;
			} else if (href.length() != 0)
				link = addPathSlash(getDirName(host_url)) + link;
			else
				link = host_url;
		}
		return link;	
	}
	
	public static String getPageName(String url, boolean cut_queries) { 
		String s = url.trim();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		
		int end = -1;
		if (cut_queries)
			end = s.indexOf('?');
		if (end < 0)
			end = s.length();
		
		int begin = s.lastIndexOf('/', end) + 1;
		if (begin < 0)
			begin = 0;
		return s.substring(begin, end);
	}
	
	public static String getPageName(String link) { return getPageName(link, false); }
	
	public static String getDirName(String link) {
		String url = link;
		if (!url.endsWith("/")) {
			int i = url.lastIndexOf("/");
			url = url.substring(0, i + 1);
		}
		return url;	
	}
	
	/**
	 * Escapes only '[', ']' and space. When save_perc is true, existing '%' is escaped first, so
	 * "a b%" gives "a%20b%25". Doing it in the other order would turn the new %20 into %2520.
	 */
	public static String encodeURLPath(boolean save_perc, String u) {
		return (save_perc ? u.replace("%", "%25") : u)
			.replace("[", "%5B")
			.replace("]", "%5D")
			.replace(" ", "%20");    
	}
	
	public static ArrayList<String> URLShorteningServices = new ArrayList<String>() {
		// The double-brace initialiser makes an anonymous ArrayList subclass, which is
		// Serializable and so declares its own id.
		private static final long serialVersionUID = 1L;
	{
	    add("http://0rz.tw"); // 0rz.tw
	    add("http://1link.in"); //1link.in
	    add("http://1url.com"); // 1url.com
	    add("http://2.gp"); // 2.gp
	    add("http://2big.at"); // 2big.at
	    add("http://2pl.us"); // 2pl.us		
	    add("http://2tu.us"); // 2tu.us
	    add("http://2ya.com"); // 2ya.com
	    add("http://3.ly"); // 3.ly
	    add("http://4ms.me"); // 4ms.me
	    add("http://4sq.com"); // 4sq.com
	    add("http://4url.cc"); // 4url.cc
	    add("http://6url.com"); // 6url.com
	    add("http://7.ly"); // 7.ly
	    add("http://307.to"); // 307.to
	    add("http://a.gg"); // a.gg
	    add("http://a.nf"); // a.nf
	    add("http://a2a.me"); // a2a.me
	    add("http://aa.cx"); // aa.cx
	    add("http://abbrr.com"); // abbrr.com
	    add("http://abcurl.net"); // abcurl.net
	    add("http://ad.vu"); // ad.vu
	    add("http://adf.ly"); // adf.ly
	    add("http://adjix.com"); // adjix.com
	    add("http://afx.cc"); // afx.cc
	    add("http://all.fuseurl.com"); // all.fuseurl.com
	    add("http://alturl.com"); // alturl.com
	    add("http://amzn.to"); // amzn.to
	    add("http://apne.ws"); // apne.ws
	    add("http://ar.gy"); // ar.gy
	    add("http://arst.ch"); // arst.ch
	    add("http://atu.ca"); // atu.ca
	    add("http://azc.cc"); // azc.cc
	    add("http://b23.ru"); // b23.ru
	    add("http://b2l.me"); // b2l.me
	    add("http://bacn.me"); // bacn.me		
	    add("http://bcool.bz");   // bcool.bz
	    add("http://binged.it");  // binged.it		
	    add("http://bit.ly");  // bit.ly
	    add("http://bizj.us"); // bizj.us
	    add("http://bloat.me"); // bloat.me
	    add("http://bloom.bg"); // bloom.bg
	    add("http://bravo.ly"); // bravo.ly
	    add("http://bsa.ly"); // bsa.ly
	    add("http://budurl.com"); // budurl.com
	    add("http://canurl.com"); // canurl.com
	    add("http://chilp.it");
	    add("http://chzb.gr");
	    add("http://cl.lk");
	    add("http://cl.ly");
	    add("http://clck.ru");
	    add("http://cli.gs");
	    add("http://cliccami.info");
	    add("http://clickthru.ca");
	    add("http://clop.in");
	    add("http://conta.cc");
	    add("http://cort.as");
	    add("http://cot.ag");
	    add("http://crks.me");
	    add("http://ctvr.us");
	    add("http://cutt.us");
	    add("http://dai.ly");
	    add("http://decenturl.com");
	    add("http://dfl8.me");
	    add("http://digbig.com");
	    add("http://digg.com");
	    add("http://disq.us");
	    add("http://dld.bz");
	    add("http://dlvr.it");
	    add("http://do.my");
	    add("http://doiop.com");
	    add("http://dopen.us");
	    add("http://easyuri.com");
	    add("http://easyurl.net");
	    add("http://eepurl.com"); // eepurl.com
	    add("http://eweri.com"); // eweri.com
	    add("http://fa.by");
	    add("http://fav.me");
	    add("http://fb.me");
	    add("http://fbshare.me");
	    add("http://ff.im"); // ff.im
	    add("http://fff.to"); // fff.to
	    add("http://fire.to"); // fire.to
	    add("http://firsturl.de"); // firsturl.de
	    add("http://firsturl.net"); // firsturl.net
	    add("http://flic.kr"); // flic.kr
	    add("http://flq.us"); // flq.us
	    add("http://fly2.ws"); // fly2.ws
	    add("http://fon.gs"); // fon.gs
	    add("http://freak.to"); // freak.to
	    add("http://fuseurl.com"); // fuseurl.com
	    add("http://fuzzy.to"); // fuzzy.to
	    add("http://fwd4.me");
	    add("http://fwib.net"); // fwib.net
	    add("http://feedproxy.google.com");
	    add("http://g.ro.lt"); // g.ro.lt
	    add("http://gizmo.do"); // gizmo.do
	    add("http://gl.am"); // gl.am
	    add("http://go.9nl.com"); // go.9nl.com
	    add("http://go.usa.gov");
	    add("http://goo.gl"); // goo.gl
	    add("http://goshrink.com"); // goshrink.com
	    add("http://gowat.ch"); // gowat.ch
	    add("http://gurl.es"); // gurl.es
	    add("http://hex.io"); // hex.io
	    add("http://hiderefer.com"); // hiderefer.com
	    add("http://hmm.ph"); // hmm.ph
	    add("http://href.in"); // href.in
	    add("http://hsblinks.com"); // hsblinks.com
	    add("http://htxt.it"); // htxt.it
	    add("http://huff.to"); // huff.to
	    add("http://hulu.com");
	    add("http://hurl.me");
	    add("http://hurl.ws"); // hurl.ws
	    add("http://hnsl.mn");
	    add("http://bkite.com");
	    add("http://buk.me");
	    add("http://burnurl.com");
	    add("http://c-o.in"); // c-o.in
	    add("http://clickmeter.com"); // clickmeter.com		
	    add("http://cuturl.com");
	    add("http://dwarfurl.com");
	    add("http://dy.fi");
	    add("http://esyurl.com");
	    add("http://ewerl.com");
	    add("http://fa.b");
	    add("http://fhurl.com");
	    add("http://go2.me"); // go2.me
	    add("http://go2cut.com"); // go2cut.com  
	    add("http://gri.ms");
	    add("http://hellotxt.com");
	    add("http://hover.com");
	    add("http://hugeurl.com");
	    add("http://hurl.it");
	    add("http://icanhaz.com");
	    add("http://idek.net");
	    add("http://ilix.in");
	    add("http://inreply.to");
	    add("http://is.gd"); // is.gd
	    add("http://iscool.net"); // iscool.net
	    add("http://iterasi.net");
	    add("http://its.my"); // its.my
	    add("http://ix.lt"); // ix.lt
	    add("http://j.mp"); // j.mp
	    add("http://jijr.com"); // jijr.com
	    add("http://jmp2.net"); // jmp2.net
	    add("http://just.as"); // just.as
	    add("http://kissa.be");
	    add("http://kl.am"); // kl.am
	    add("http://klck.me"); // klck.me  
	    add("http://korta.nu"); // korta.nu 
	    add("http://krunchd.com"); // krunchd.com
	    add("http://l9k.net");
	    add("http://lat.ms"); // lat.ms
	    add("http://liip.to");
	    add("http://liltext.com");
	    add("http://lin.cr"); // lin.cr
	    add("http://linkbee.com");
	    add("http://linkbun.ch"); // linkbun.ch
	    add("http://liurl.cn");
	    add("http://ln-s.net"); // ln-s.net
	    add("http://ln-s.ru");  // ln-s.ru        
	    add("http://lnk.gd"); // lnk.gd
	    add("http://lnk.in"); // lnk.in
	    add("http://lnk.ms"); // lnk.ms
	    add("http://lnkd.in"); // lnkd.in
	    add("http://lnkurl.com");
	    add("http://loopt.us");
	    add("http://lru.jp");
	    add("http://lt.tl");
	    add("http://lurl.no"); // lurl.no
	    add("http://macte.ch");
	    add("http://mash.to");
	    add("http://merky.de");
	    add("http://metamark.net"); // metamark.net
	    add("http://migre.me"); // migre.me
	    add("http://minilien.com"); // minilien.com
	    add("http://miniurl.com"); // miniurl.com
	    add("http://minurl.fr"); // minurl.fr
	    add("http://mke.me"); // mke.me
	    add("http://moby.to"); // moby.to
	    add("http://moourl.com"); // moourl.com     
	    add("http://mrte.ch");
	    add("http://myloc.me"); // myloc.me
	    add("http://myurl.in");
	    add("http://n.pr");
	    add("http://nbc.co");
	    add("http://nblo.gs");
	    add("http://ne1.net");
	    add("http://njx.me");
	    add("http://nn.nf"); // nn.nf
	    add("http://not.my");
	    add("http://notlong.com");
	    add("http://nsfw.in");
	    add("http://nutshellurl.com");
	    add("http://nxy.in"); // nxy.in
	    add("http://nyti.ms");
	    add("http://o-x.fr"); // o-x.fr
	    add("http://oc1.us"); // oc1.us
	    add("http://om.ly"); // om.ly
	    add("http://omf.gd"); // omf.gd
	    add("http://omoikane.net"); // omoikane.net 
	    add("http://on.cnn.com"); // on.cnn.com
	    add("http://on.mktw.net"); // on.mktw.net
	    add("http://orz.se");
	    add("http://ow.ly"); // ow.ly
	    add("http://pd.am");
	    add("http://pic.gd");
	    add("http://ping.fm");
	    add("http://piurl.com"); // piurl.com
	    add("http://pli.gs"); // pli.gs
	    add("http://pnt.me");
	    add("http://politi.co");
	    add("http://poprl.com"); // poprl.com 
	    add("http://post.ly"); // post.ly
	    add("http://posted.at"); // posted.at
	    add("http://pp.gg");
	    add("http://profile.to");
	    add("http://ptiturl.com");
	    add("http://pub.vitrue.com");
	    add("http://qicute.com"); // qicute.com
	    add("http://qlnk.net"); // qlnk.net
	    add("http://qte.me"); // qte.me
	    add("http://qu.tc"); // qu.tc
	    add("http://quip-art.com"); // quip-art.com
	    add("http://r.im"); // r.im
	    add("http://rb6.me");
	    add("http://read.bi");
	    add("http://readthis.ca"); // readthis.ca 
	    add("http://reallytinyurl.com"); // reallytinyurl.com 
	    add("http://redir.ec");
	    add("http://redirects.ca"); // redirects.ca       
	    add("http://redirx.com");
	    add("http://retwt.me");
	    add("http://ri.ms");
	    add("http://rickroll.it");
	    add("http://riz.gd");
	    add("http://rsmonkey.com");
	    add("http://rt.nu");
	    add("http://ru.ly");   // ru.ly     
	    add("http://rubyurl.com"); // rubyurl.com 
	    add("http://rurl.org");
	    add("http://rww.tw");
	    add("http://s4c.in"); // s4c.in
	    add("http://s7y.us"); // s7y.us
	    add("http://safe.mn");
	    add("http://sdut.us");
	    add("http://shar.es"); // shar.es
	    add("http://sharein.com"); // sharein.com
	    add("http://sharetabs.com"); // sharetabs.com
	    add("http://shink.de"); // shink.de
	    add("http://shorl.com"); // shorl.com
	    add("http://short.ie"); // short.ie    
	    add("http://short.to"); // short.to
	    add("http://shortlinks.co.uk"); // shortlinks.co.uk
	    add("http://shortna.me"); // shortna.me
	    add("http://shorturl.com"); // shorturl.com
	    add("http://shoturl.us"); // shoturl.us
	    add("http://shout.to"); // shout.to
	    add("http://show.my"); // show.my
	    add("http://shrinkify.com");
	    add("http://shrinkr.com"); // shrinkr.com
	    add("http://shrinkster.com"); // shrinkster.com
	    add("http://shrt.fr"); // shrt.fr
	    add("http://shrt.st"); // shrt.st
	    add("http://shrten.com");
	    add("http://shrunkin.com");
	    add("http://shw.me"); // shw.me
	    add("http://simurl.com");
	    add("http://slate.me");
	    add("http://smallr.com");
	    add("http://smsh.me");
	    add("http://smurl.name");
	    add("http://sn.im");
	    add("http://snipr.com");
	    add("http://snipurl.com");
	    add("http://snurl.com");
	    add("http://sp2.ro");
	    add("http://spedr.com");
	    add("http://sqrl.it"); // sqrl.it
	    add("http://srnk.net");
	    add("http://srs.li"); // srs.li
	    add("http://starturl.com");
	    add("http://sturly.com");
	    add("http://su.pr"); // su.pr	
	    add("http://surl.co.uk");
	    add("http://surl.hu");
	    add("http://t.co"); // t.co       	
	    add("http://t.lh.com"); // t.lh.com
	    add("http://ta.gd"); // ta.gd
	    add("http://tbd.ly"); // tbd.ly
	    add("http://tcrn.ch");
	    add("http://tgr.me");
	    add("http://tgr.ph");
	    add("http://thrdl.es");
	    add("http://ti.me");
	    add("http://tighturl.com");
	    add("http://tiniuri.com");
	    add("http://tiny.cc");
	    add("http://tiny.ly");
	    add("http://tiny.pl");
	    add("http://tiny123.com"); // tiny123.com  
	    add("http://tinyarro.ws"); // tinyarro.ws  
	    add("http://tinylink.in"); // tinylink.in  
	    add("http://tinytw.it"); // tinytw.it
	    add("http://tinyuri.ca");
	    add("http://tinyurl.com"); // tinyurl.com
	    add("http://tinyvid.io");
	    add("http://tk."); // tk.
	    add("http://tl.gd");
	    add("http://tmi.me"); // tmi.me
	    add("http://tnij.org");
	    add("http://tny.com");
	    add("http://to."); // to.
	    add("http://to.ly");
	    add("http://togoto.us");
	    add("http://totc.us");
	    add("http://toysr.us"); // toysr.us
	    add("http://tpm.ly"); // tpm.ly
	    add("http://tr.im"); // tr.im
	    add("http://tr.my"); // tr.my
	    add("http://tra.kz"); // tra.kz
	    add("http://traceurl.com"); // traceurl.com 
	    add("http://trunc.it");
	    add("http://turo.us"); // turo.us
	    add("http://tweetburner.com"); // tweetburner.com 
	    add("http://twhub.com");
	    add("http://twirl.at");
	    add("http://twit.ac");
	    add("http://twitclicks.com"); // twitclicks.com  
	    add("http://twitterpan.com");
	    add("http://twitterurl.net");
	    add("http://twitterurl.org"); // twitterurl.org  
	    add("http://twitthis.com");
	    add("http://twiturl.de");
	    add("http://twurl.cc");
	    add("http://twurl.nl");
	    add("http://u.mavrev.com"); // u.mavrev.com
	    add("http://u.nu");
	    add("http://u6e.de"); // u6e.de
	    add("http://u76.org");
	    add("http://ub0.cc"); // ub0.cc
	    add("http://ulu.lu");
	    add("http://updating.me"); // updating.me  
	    add("http://ur1.ca"); // ur1.ca
	    add("http://url.az");
	    add("http://url.co.uk");
	    add("http://url.ie"); // url.ie
	    add("http://url4.eu"); // url4.eu
	    add("http://url360.me"); // url360.me
	    add("http://urlao.com"); // urlao.com
	    add("http://urlborg.com"); // urlborg.com        
	    add("http://urlbrief.com"); // urlbrief.com  
	    add("http://urlcover.com"); // urlcover.com 
	    add("http://urlcut.com"); // urlcut.com 
	    add("http://urlenco.de"); // urlenco.de
	    add("http://urlhawk.com"); // urlhawk.com
	    add("http://urli.nl"); // urli.nl
	    add("http://urlkiss.com"); // urlkiss.com
	    add("http://urlot.com"); // urlot.com
	    add("http://urlpire.com"); // urlpire.com
	    add("http://urls.im"); // urls.im    
	    add("http://urlshorteningservicefortwitter.com"); // urlshorteningservicefortwitter.com 
	    add("http://urlx.ie"); // urlx.ie
	    add("http://urlx.org"); // urlx.org
	    add("http://urlzen.com");
	    add("http://usat.ly");
	    add("http://use.my"); // use.my
	    add("http://vb.ly"); // vb.ly
	    add("http://vgn.am"); // vgn.am       
	    add("http://virl.com"); // virl.com
	    add("http://vl.am"); // vl.am
	    add("http://w3t.org");
	    add("http://w55.de"); // w55.de   
	    add("http://wapo.st");
	    add("http://wapurl.co.uk");
	    add("http://wipi.es"); // wipi.es
	    add("http://wp.me"); // wp.me
	    add("http://x.se"); // x.se 
	    add("http://x.vu"); // x.vu   
	    add("http://xaddr.com"); // xaddr.com
	    add("http://xeeurl.com"); // xeeurl.com
	    add("http://xr.com"); // xr.com 
	    add("http://xrl.in"); // xrl.in
	    add("http://xrl.us"); // xrl.us
	    add("http://xurl.es"); // xurl.es      
	    add("http://xurl.jp");
	    add("http://xzb.cc"); // xzb.cc
	    add("http://y.ahoo.it");
	    add("http://yatuc.com"); 
	    add("http://ye.pe");
	    add("http://yep.it"); // yep.it
	    add("http://yfrog.com"); // yfrog.com
	    add("http://yhoo.it"); // yhoo.it
	    add("http://yiyd.com");
	    add("http://youtu.be"); // youtu.be   
	    add("http://yuarel.com");
	    add("http://yweb.com");
	    add("http://z0p.de");
	    add("http://zi.ma");
	    add("http://zi.mu"); //zi.mu
	    add("http://zi.pe"); //zi.pe
	    add("http://zipmyurl.com");
	    add("http://zud.me"); //zud.me    
	    add("http://zurl.ws"); // zurl.ws
	    add("http://zz.gd"); // zz.gd
	    add("http://zzang.kr"); // zzang.kr
	    add("http://\u203a.ws"); // \u203a.ws
	    add("http://\u2729.ws"); // \u2729.ws
	    add("http://\u273f.ws"); // \u273f.ws
	    add("http://\u2765.ws"); // \u2765.ws
	    add("http://\u2794.ws"); // \u2794.ws
	    add("http://\u279e.ws"); // \u279e.ws
	    add("http://\u27a1.ws"); // \u27a1.ws
	    add("http://\u27a8.ws"); // \u27a8.ws
	    add("http://\u27af.ws"); // \u27af.ws
	    add("http://\u27b9.ws"); // \u27b9.ws
	    add("http://\u27bd.ws"); // \u27bd.ws
	}};
	
	public static boolean isShortUrl(String uri) {
		boolean ret=false;
		if (uri.startsWith("https://")) {
			uri = "http://"+uri.substring(8);
		} else if ( !(uri.equals("")) && (!(uri.startsWith("http://")))) {
			uri = "http://"+uri;
		}
		for(String x:GlobalLinksUtils.URLShorteningServices){
			if(uri.startsWith(x)){
				ret= true;
				break;
			}
		}
		return ret;
	}	
	
    // Utilities:
	public static String getUrlScheme(String link) {
		int s = link.indexOf("//");
		return s < 0 ? "" : link.substring(0, s);
	}
		
	public static String getUrlHost(String link) {
		String url = null;
		int i = link.indexOf("://");
		if (i < 0)
			url = null;
		else {
			i += 3;
			int j = link.indexOf("/", i);
			if (j >= 0)
				url = link.substring(0, j);
			else
				url = link;
		}
		return url;	
	}
		
	public static String getUrlHostName(String link) {
		String url = null;
		int i = link.indexOf("://");
		if (i < 0)
			url = null;
		else {
			i += 3;
			int j = link.indexOf("/", i);
			if (j >= 0)
				url = link.substring(i, j);
			else
				url = link.substring(i);
		}
		return url;	
	}

	public static String getSiteNameFixed(String link) {
		String url = getUrlHostName(link);
		if (url != null) {
			int i1 = url.lastIndexOf('.');
			if (i1 >= 0) {
				int i0 = url.indexOf('.'); 
				url = (i1 == i0) ? url.substring(0, i1) : url.substring(i0 + 1, i1);
			}
		}
		return url;
	}

	public static String getPath(String link) {
		String url = null;
		if (link.startsWith("/"))
			url = link;
		else {
			int i = link.indexOf("://");
			if (i < 0)
				url = null;
			else {
				i += 3;
				i = link.indexOf('/', i);
				if (i < 0)
					url = null;
				else {
					int i2 = link.lastIndexOf('?');
					int i3 = link.lastIndexOf('#');
					if (i2 >= 0 && i3 >= 0)
						i2 = Math.min(i2, i3);
					else if (i3 >= 0)
						i2 = i3;
					else if (i2 < 0)
						i2 = link.length();
					// replace works on non-overlapping pairs, so "///" collapses only to "//".
					url = link.substring(i, i2).replace("//", "/");
				}
			}
		}
		return url;
	}
	
	public static String addPathSlash(String link) {
		String url = link.trim();
		if (!url.endsWith("/"))
			url += "/";
		return url;	
	}
	
	public static String delPathSlash(String link) {
		String url = link.trim();
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;	
	}
	
	public static String getPathDeepBy(String url, int deep) {
		int i0, i1 = url.lastIndexOf("/");
		
		String res = url.substring(i1 < 0 ? 0 : i1);
		int i = 0;
		while (i < deep && i1 >= 0) {
			i0 = url.lastIndexOf("/", i1 - 1);
			if (i0 < 0)
				break;
			res = url.substring(i0, i1) + res; 
			i1 = i0;
			i++;
		}		
		return res;
	}	
	
	/**
	 * Turns any IOException, MalformedURLException included, into a printed stack trace and a null
	 * result. Null also means the listener rejected the content type. A non-HTTP URL fails the
	 * cast in getStreamFromUriEx with an unchecked exception, which is not caught here.
	 */
	public static InputStream getStreamFromUri(String uri, OnStreamContentListener listener) {
		InputStream in = null;
		
		try {
			in = getStreamFromUriEx(uri, listener);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return in;	
	}
	
	public static InputStream getStreamFromUriEx(String uri, OnStreamContentListener listener) throws IOException {
		InputStream in = null;
		
		URL url = new URL(uri);
		HttpURLConnection conn =  (HttpURLConnection)url.openConnection();
		
		if (conn != null) {
			// A static setting: it changes the default for HttpURLConnection objects created
			// afterwards anywhere in the JVM, while this connection keeps the value it was built
			// with.
			HttpURLConnection.setFollowRedirects(true);						
			conn.setReadTimeout(TIMEOUT_CONNECTION);
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			
			conn.setRequestProperty("User-Agent", CHROME_USER_AGENT);
			// Compression is requested by hand, so the body must go through getInputEncoding to be
			// decompressed.
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		
			if (listener != null)
				listener.setRequests(conn);			
			
			// getContentType sends the request and reads the response headers, so every request
			// property must be set before this line; setting one afterwards throws
			// IllegalStateException.
			if (listener != null && !listener.correctContentType(conn.getContentType())) {
				conn.disconnect();
			} else {
				// Status codes 400 and above become a FileNotFoundException carrying the uri,
				// which getStreamFromUri turns into null.
				if (conn.getResponseCode() >= 400) {
					conn.disconnect();
					throw new FileNotFoundException(uri);
				}
				in = getInputEncoding(conn);				
			}	
		}
		return in;
	}	

	/**
	 * Sends a GET, not a HEAD, but reads only the status and headers before disconnecting. It
	 * returns null on any IOException or when the status is 400 or above. Headers are copied into
	 * MainResponseHeaders before disconnect so they stay usable afterwards.
	 */
	public static GlobalLinksUtils.MainResponseHeaders getHeadersFromUri(String uri) {
		GlobalLinksUtils.MainResponseHeaders headers = null;
		
		try {
			URL url = new URL(uri);
			HttpURLConnection conn =  (HttpURLConnection)url.openConnection();
	
			if (conn != null) {
				HttpURLConnection.setFollowRedirects(true);						
				conn.setReadTimeout(TIMEOUT_CONNECTION);
				conn.setConnectTimeout(TIMEOUT_CONNECTION);
		
				conn.setRequestProperty("User-Agent", CHROME_USER_AGENT);
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
					
				if (conn.getResponseCode() < 400) {
					headers = new GlobalLinksUtils.MainResponseHeaders(conn);
				}	
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return headers;
	}	
	
	public static String getStringFromUri(String uri) {
		return getStringFromUri(uri, onTextContentTypelistener);		
	}	
		
	/**
	 * Tries to open the stream at most twice; the second try happens only when the first returned
	 * null, whether from an IO failure or a rejected content type. If both fail, the result is
	 * null.
	 */
	public static String getStringFromUri(String uri, OnStreamContentListener listener) {
		String out = null;	
		InputStream in = null;
		// up to two attempts to open the stream
		for (int n = 0; n < 2; n++) {		
			if ((in = getStreamFromUri(uri, listener)) == null)
				continue;
			break;
		}
		
		if (in != null) {
	           try {
	        	  int n;
	        	  StringBuilder str = new StringBuilder();
	        	  char buff[] = new char[512];
	        	  // InputStreamReader without a charset decodes with the platform default, and the
	        	  // charset parameter of the response is not consulted.
	        	  BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	              try {
	              for (;;) {
	            	  // Reads 512-character chunks until read returns -1. An IOException midway
	            	  // discards the partial text and leaves out null.
	            	  if ((n = reader.read(buff)) < 0)
	            		  break;
	            	  str.append(buff, 0, n);
	              }
	              
	              } finally {
	              // Closing the reader closes the decompressing and network streams beneath it,
	              // even when a read fails.
	              reader.close();
	              }
	              out = str.toString();	             
	           } catch (MalformedURLException e) {
	                System.out.println("Error! Can't download url: " + uri);
	                e.printStackTrace();
	           } catch (IOException e) {
	        	   	System.out.println("Error! Can't download url: " + uri);
	                e.printStackTrace();
	           }
		}
	     
		return out;
	}
	
	/**
	 * Chooses the wrapper from the Content-Encoding header, case-insensitive; an absent or other
	 * encoding returns the raw stream. GZIPInputStream reads the gzip header in its constructor,
	 * so an empty or corrupt gzip body throws IOException here.
	 */
	public static InputStream getInputEncoding(URLConnection connection) throws IOException {
		InputStream in;
		String encoding = connection.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip"))
			in = new GZIPInputStream(connection.getInputStream());
		else if (encoding != null && encoding.equalsIgnoreCase("deflate"))
			in = new InflaterInputStream(connection.getInputStream());
		else			
			in = connection.getInputStream();	
		return in;
	}	
	
	public static boolean isHostUrl(String uri) {
		int i;
		String u = uri.replace("http://", "").trim();
		return (i = u.indexOf("/")) < 0 || i == u.length() - 1;
	}
	
	/**
	 * Makes one request without following redirects and returns the Location header only for
	 * status 301, 302 or 307. Any other status gives null, and a relative Location is returned as
	 * it is. IO failures propagate to the caller.
	 */
	public static String getRedirectedUrl(String link) throws IOException {
		String url = null;
		URL u = new URL(link);
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setInstanceFollowRedirects(false);
		
		int code = conn.getResponseCode();
		if (code == 301 || code == 302 || code == 307)
			url = conn.getHeaderField("Location");
		conn.disconnect();
			
		return url;
	}	
	
	/**
	 * A plain snapshot of four header values. The connection's getters return 0 for a missing Date
	 * or Last-Modified and -1 for a missing Content-Length or one too large for an int.
	 */
	public static class MainResponseHeaders {
		public MainResponseHeaders() { }
		public MainResponseHeaders(HttpURLConnection connection) {
			date = connection.getDate();
			lastModified = connection.getLastModified();
			contentType = connection.getContentType();
			contentLength = connection.getContentLength();
		}
		
		public long date;
		public long lastModified;
		public String contentType;
		public int	 contentLength;
	}	
	
	/**
	 * Input that isShortUrl does not match is returned unchanged. Otherwise one request is made
	 * without following redirects, and the Location header is taken whatever the status code is.
	 * If there is no Location, the input is returned. When recursive is true and the Location is
	 * itself a short URL, each further hop costs another request. _url needs a scheme: isShortUrl
	 * accepts a bare host, but new URL then throws MalformedURLException.
	 */
	public static String getUrlExpand(String _url, boolean recursive) throws IOException{
		String out = _url;
		if (isShortUrl(_url) ){
			URL url = new URL(_url);					        
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setInstanceFollowRedirects(false);
		    conn.connect();
		    String tmp = conn.getHeaderField("Location");
		    conn.disconnect();
			if ( tmp != null){
				if (recursive && isShortUrl(tmp)){
					out = getUrlExpand(tmp,recursive);
				}else{
					out = tmp;
				}
			}			
		
		}
		return out;	
	}
	

}

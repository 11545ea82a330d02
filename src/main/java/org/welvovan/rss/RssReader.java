/*
 * Fetches a feed over a URL connection and parses it with SAX into an RssFeed built by RssHandler,
 * or parses feed text already held in a string. It also finds feed links in an HTML page.
 * getSourceFromUri opens the connection, rejects unwanted content types and wraps the response in
 * an InputSource, using the charset from Content-Type when one is given. getFeedList and
 * getRssFeed reset the shared static index to 0 and then call getNextRssLink repeatedly, which
 * advances that index through the page text.
 */
package org.welvovan.rss;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.welvovan.common.GlobalLinksUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/*
 * Reads from an ATOM or RSS file.
 */

public class RssReader {
	/**
	 * Fetched text containing either opening tag anywhere is treated as a feed itself rather than
	 * as a page that links to feeds.
	 */
	public static final String RSS_PATTERN = "<rss ";
	public static final String ATOM_PATTERN = "<feed ";

	// Search position used by getNextRssLink
	static int index = 0;

	/**
	 * Returns null for a malformed URL, any IOException, a rejected content type or a null stream,
	 * so callers only need a null check.
	 */
	public static InputSource getSourceFromUri(String uri) {

		try {
			URL url = new URL(uri);
			URLConnection con = url.openConnection();
			if (con != null) {
				// This is a static setting, so it applies to every HttpURLConnection created
				// afterwards, not just this one.
				HttpURLConnection.setFollowRedirects(true);

				con.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
				con.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);

				con.setRequestProperty(
						"User-Agent",
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				con.setRequestProperty("Accept-Encoding", "gzip, deflate");

				GlobalLinksUtils.onTextContentTypelistener
						.setRequests(con);

				// On a rejected type the HTTP connection is disconnected before returning, since
				// no stream will be read or closed later.
				if (!GlobalLinksUtils.onTextContentTypelistener
						.correctContentType(con.getContentType())) {
					if (con instanceof HttpURLConnection) {
						((HttpURLConnection) con).disconnect();
					}
					return null;
				}

				InputStream inputStream = GlobalLinksUtils
						.getInputEncoding(con);
				if (inputStream == null) {
					return null;
				}

				InputSource source = null;

				String ct = con.getHeaderField("Content-Type");
				if (ct != null) {

					// For "text/xml; charset=\"UTF-8\"" the second piece becomes "utf-8" after the
					// prefix and quotes are removed, it is lowercased and it is trimmed; only the
					// first piece containing charset= is used.
					String[] words = ct.split(";");
					for (String word : words) {
						if (word.contains("charset=")) {
							String p = word.replace("charset=", "");
							p = p.replace("\"", "");
							p = p.replace("'", "");
							p = p.toLowerCase().trim();

							source = new InputSource(inputStream);
							InputStreamReader isr;
							try {
								// An unknown charset name throws UnsupportedEncodingException, an
								// IOException, so the stream is closed and the outer catch returns
								// null.
								isr = new InputStreamReader(inputStream, p);
							} catch (IOException e) {
								inputStream.close();
								throw e;
							}
							// A SAX parser reads the character stream in preference to the byte
							// stream when an InputSource holds both.
							source.setCharacterStream(isr);
							break;
						}
					}

				}
				// With no charset given, the byte stream alone is passed and the parser works out
				// the encoding itself.
				if (source == null) {
					source = new InputSource(inputStream);
				}

				return source;

			}
			return null;
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			return null;
		} catch (IOException ie) {
			return null;
		}
	}

	/**
	 * The two general SAX features must be accepted, or the exception propagates. The DTD-loading
	 * feature is parser-specific, so it is skipped where it is not recognised or not supported.
	 */
	private static SAXParserFactory newParserFactory()
			throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXNotRecognizedException e) {
			// feature not available on this parser
		} catch (SAXNotSupportedException e) {
			// feature not available on this parser
		}
		spf.setXIncludeAware(false);
		return spf;
	}

	/**
	 * Returns null on any failure; a SAXException from malformed content is swallowed without
	 * output.
	 */
	public static RssFeed getReadRssFromStream(String strUri,
			RssHandler.OnRssItemListener listener) {
		try {
			// get a factory
			SAXParserFactory spf = newParserFactory();
			// get a new instance of parser
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			RssHandler rssHandler = new RssHandler(strUri, listener);

			InputSource source = getSourceFromUri(strUri);
			if (source == null) {
				return null;
			}
			try {
				xr.setContentHandler(rssHandler);

				xr.parse(source);

			} finally {
				// Closing the reader also closes the byte stream it wraps, so only one of the two
				// is closed.
				if (source.getCharacterStream() != null)
					source.getCharacterStream().close();
				else if (source.getByteStream() != null)
					source.getByteStream().close();
			}
			return rssHandler.getResult();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {

		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return null;
	}

	/**
	 * Same steps as getReadRssFromStream, but the exceptions reach the caller; it still returns
	 * null when no source could be opened.
	 */
	public static RssFeed getReadRssFromStreamWithThrows(String strUri,
			RssHandler.OnRssItemListener listener) throws IOException,
			SAXException, ParserConfigurationException {

		// get a factory
		SAXParserFactory spf = newParserFactory();
		// get a new instance of parser
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();

		RssHandler rssHandler = new RssHandler(strUri, listener);

		InputSource source = getSourceFromUri(strUri);
		if (source == null) {
			return null;
		}
		try {
			xr.setContentHandler(rssHandler);

			xr.parse(source);

		} finally {
			if (source.getCharacterStream() != null)
				source.getCharacterStream().close();
			else if (source.getByteStream() != null)
				source.getByteStream().close();
		}
		return rssHandler.getResult();

	}

	/**
	 * No network access takes place here; strUri is only passed to RssHandler, and content is
	 * parsed from memory.
	 */
	public static RssFeed getReadRssFromString(String strUri,
			String content, RssHandler.OnRssItemListener listener) {
		try {
			// get a factory
			SAXParserFactory spf = newParserFactory();
			// get a new instance of parser
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			RssHandler rssHandler = new RssHandler(strUri, listener);

			StringReader stringReader = new StringReader(content);
			try {
				InputSource inp = new InputSource(stringReader);

				xr.setContentHandler(rssHandler);

				xr.parse(inp);

			} finally {
				stringReader.close();
			}
			return rssHandler.getResult();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Retourne la liste des flux RSS
	public static synchronized ArrayList<String> getFeedList(String strUrl) {
		// Returns null if the page cannot be fetched, a one-element list if the page is itself a
		// feed, and otherwise every alternate link found, which may be an empty list.
		String strContent = GlobalLinksUtils.getStringFromUri(strUrl);
		if (strContent == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(strContent);
		ArrayList<String> feeds = new ArrayList<String>();
		String strHost;
		if (strContent.contains(RSS_PATTERN)
				|| strContent.contains(ATOM_PATTERN)) {
			feeds.add(strUrl);
		} else {
			// The index must restart at 0, or the scan would resume where an earlier call stopped.
			index = 0;
			strHost = GlobalLinksUtils.getUrlHost(strUrl);
			while (true) {
				String strRet = getNextRssLink(strHost, builder);
				if (strRet == null) {
					break;
				}
				feeds.add(strRet);
			}
		}
		return feeds;
	}

	// Obtient le premier flux d'un RSS
	public static synchronized String getRssFeed(String strUrl) {
		String strRssLink;
		// Each candidate link is fetched in turn, and the first one whose content contains a feed
		// tag is returned; the result is null if none does.
		String strContent = GlobalLinksUtils.getStringFromUri(strUrl);
		if (strContent == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(strContent);
		String strHost;
		if (strContent.contains(RSS_PATTERN)
				|| strContent.contains(ATOM_PATTERN)) {
			return strUrl;
		}

		index = 0;
		strHost = GlobalLinksUtils.getUrlHost(strUrl);
		while (true) {
			strRssLink = getNextRssLink(strHost, builder);
			if (strRssLink == null) {
				break;
			}
			strContent = GlobalLinksUtils.getStringFromUri(strRssLink);

			if (strContent != null
					&& (strContent.contains(RSS_PATTERN)
					|| strContent.contains(ATOM_PATTERN))) {
				return strRssLink;
			}
		}
		return null;
	}

	/**
	 * Finds the next rel="alternate" from index, then the next '>' as the tag end, then href=
	 * after the tag's '<'. For <link rel="alternate" href="/feed.xml">, the value /feed.xml is
	 * resolved against strHost. The result is null once no further match with a closing '>'
	 * exists.
	 */
	static String getNextRssLink(String strHost, StringBuilder builder) {
		int iStart, iStop, iPos, iQuote;
		String strRss = null;

		iStart = builder.indexOf("rel=\"alternate\"", index);
		if (iStart >= 0) {
			iStop = builder.indexOf(">", iStart);
			if (iStop >= 0) {
				iPos = builder.indexOf("href=", builder.lastIndexOf("<", iStart));
				if (iPos >= 0 && iPos <= iStop) {
					iPos += "href=".length();
					// the character after "href=" is the quote delimiting the link
					char c = builder.charAt(iPos);
					// The quote check comes after this search, so an unquoted value such as
					// href=/feed is rejected at the next test.
					iQuote = builder.indexOf(String.valueOf(c), iPos + 1);
					if ((c == '"' || c == '\'') && iQuote >= 0 && iQuote <= iStop) {
						// The next search starts at the end of the tag, so the same link is not
						// returned again.
						index = iStop;
						strRss = GlobalLinksUtils.getAbsolutTrueUrl(
								builder.substring(iPos + 1, iQuote), strHost);
					}
				}
				// This tag has no usable quoted href inside it, so the search moves past its '>'
				// and recurses; each such tag adds one call depth.
				if (strRss == null) {
					index = iStop;
					return getNextRssLink(strHost, builder);
				}
			}
		}
		return strRss;
	}

}

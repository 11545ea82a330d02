/*
 * Talks to a WebDAV disk service. getDownloadUrl builds an escaped address under the configurable
 * host, and open adds timeouts and an Authorization header to each HTTP connection. getUserLogin
 * and downloadFile send their requests through open. getFiles lists a folder through propfind,
 * which writes the request by hand on a plain or TLS socket and returns the raw XML body for
 * getFiles to parse. When a token is set it is used in preference to login and password.
 */
package org.welvovan.common.yandexdisk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;

/**
 * Yandex Disk over WebDAV: folder listing (PROPFIND), ranged download, OAuth token from the
 * sign-in callback or login and password. The WebDAV host is the system property
 * "yandexdisk.host".
 */
public class YandexDiskApi {
	/**
	 * Read on every call, so a change to the property takes effect on the next request.
	 */
	static String host() {
		return System.getProperty("yandexdisk.host", "https://webdav.yandex.ru");
	}

	static final String OAUTH_URL = "https://oauth.yandex.ru/authorize?response_type=token&client_id=";
	static final String DAV = "DAV:";

	public interface OnProgressListener {
		void onProgress(long loaded);
	}

	final String clientId;
	/**
	 * token comes from setToken or from the sign-in callback, while login and password come from
	 * setCredentials.
	 */
	String token;
	String login, password;

	public YandexDiskApi(String clientId) {
		this.clientId = clientId;
	}

	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/**
	 * True once either kind of credential is set; it does not check that the server accepts it.
	 */
	public boolean isAuthorization() {
		return token != null || login != null;
	}

	public String getOAthRequestUrl() {
		return OAUTH_URL + clientId;
	}

	/**
	 * The sign-in page returns to "mw-yandex://...#access_token=...&amp;token_type=bearer".
	 */
	public void setTokenFromCallBackURI(String uri) {
		// Takes the text after access_token= up to the next & or the end, so
		// ...#access_token=abc&token_type=bearer gives abc. A URI without the key leaves the
		// current token unchanged.
		int i = uri.indexOf("access_token=");
		if (i >= 0) {
			// Skips the 13 characters of access_token=.
			i += 13;
			int end = uri.indexOf('&', i);
			token = uri.substring(i, end < 0 ? uri.length() : end);
		}
	}

	String getAuthorization() {
		if (token != null)
			return "OAuth " + token;
		// Basic authorization sends login:password in Base64. With neither a token nor a login,
		// null is returned and no header is sent.
		return login == null ? null : "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
	}

	public String getDownloadUrl(String path) {
		try {
			// If escaping fails, the raw path is appended as it is.
			return host() + GlobalLinksUtils.getURLPathEscape(path);
		} catch (IOException e) {
			return host() + path;
		}
	}

	HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
		conn.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
		if (getAuthorization() != null)
			conn.setRequestProperty("Authorization", getAuthorization());
		return conn;
	}

	/**
	 * Login of the signed-in user, from "GET /?userinfo"; null on failure.
	 */
	public String getUserLogin() {
		InputStream in = null;
		try {
			HttpURLConnection conn = open(host() + "/?userinfo");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GlobalFilesUtils.copy(in, out);
			// The answer is read as key: value lines; the first line starting with login: gives
			// its trimmed value, and if there is no such line the result is null.
			for (String line : out.toString("UTF-8").split("\n"))
				if (line.startsWith("login:"))
					return line.substring(6).trim();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Downloads the file from byte startOffset on and returns the number of bytes written.
	 */
	public long downloadFile(String path, FileOutputStream out, long startOffset, OnProgressListener listener) throws IOException {
		HttpURLConnection conn = open(getDownloadUrl(path));
		// Asks for bytes from startOffset to the end; an offset of 1000 sends bytes=1000-.
		if (startOffset > 0)
			conn.setRequestProperty("Range", "bytes=" + startOffset + "-");
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
			throw new IOException("HTTP " + code + " for " + path);
		InputStream in = conn.getInputStream();
		long count = 0;
		try {
			byte[] buff = new byte[8192];
			int n;
			// A 200 answer means the server sent the whole file despite the range, so the first
			// startOffset bytes are read and dropped to resume at the same point; a 206 answer
			// already starts there.
			long skip = code == HttpURLConnection.HTTP_OK ? startOffset : 0;
			// Each read is capped at what remains to skip, so no byte past the offset is dropped;
			// the loop also stops at the end of the stream.
			while (skip > 0 && (n = in.read(buff, 0, (int) Math.min(buff.length, skip))) > 0)
				skip -= n;
			while ((n = in.read(buff)) > 0) {
				out.write(buff, 0, n);
				count += n;
				// The listener gets the running total written by this call, not counting the
				// offset.
				if (listener != null)
					listener.onProgress(count);
			}
		} finally {
			in.close();
		}
		return count;
	}

	/**
	 * The entries of a folder (the folder itself left out); null on error.
	 */
	public ArrayList<WebDavFile> getFiles(String path) {
		try {
			byte[] body = propfind(getDownloadUrl(path));
			if (body == null)
				return null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList responses = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagNameNS(DAV, "response");
			ArrayList<WebDavFile> files = new ArrayList<WebDavFile>();
			// The listing includes the folder itself; comparing normalized paths removes it
			// whatever trailing slash either side has.
			String self = normalize(path);
			for (int i = 0; i < responses.getLength(); i++) {
				Element r = (Element) responses.item(i);
				WebDavFile f = new WebDavFile();
				String href = getText(r, "href");
				// Absolute hrefs are cut down to their path, starting from the first slash after
				// the host.
				int host = href.indexOf("://");
				if (host >= 0)
					href = href.substring(href.indexOf('/', host + 3));
				// A plus is turned into %2B first, because URLDecoder would otherwise read it as a
				// space, while in a path it is a literal plus.
				f.path = normalize(URLDecoder.decode(href.replace("+", "%2B"), "UTF-8"));
				if (f.path.equals(self))
					continue;
				// An entry counts as a folder when a DAV collection element appears anywhere
				// inside its response.
				f.isDir = r.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
				f.name = getText(r, "displayname");
				if (f.name == null || f.name.length() == 0)
					f.name = GlobalLinksUtils.getPageName(f.path);
				f.contentType = getText(r, "getcontenttype");
				String length = getText(r, "getcontentlength");
				// Entries without a length, folders among them, get 0.
				f.fileLength = length != null ? Long.parseLong(length.trim()) : 0;
				files.add(f);
			}
			return files;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static String normalize(String path) {
		// Drops one trailing slash but keeps the root as /, so /books/ becomes /books.
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	static String getText(Element e, String name) {
		NodeList list = e.getElementsByTagNameNS(DAV, name);
		// Returns the text of the first DAV element of that name at any depth under e, or null if
		// there is none.
		return list.getLength() > 0 ? list.item(0).getTextContent() : null;
	}

	/**
	 * HttpURLConnection refuses the PROPFIND method, so the request goes over a socket as
	 * HTTP/1.0 (the answer then ends with the connection). The body of a 2xx answer, else null.
	 */
	byte[] propfind(String link) throws IOException {
		URL url = new URL(link);
		// When the URL has no port, the protocol's default is used, 443 for https and 80 for http.
		int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(url.getHost(), port), GlobalLinksUtils.TIMEOUT_CONNECTION);
		// TLS is layered over the socket that is already connected, so the connect timeout applies
		// in both cases; autoClose true makes closing the TLS socket close the plain one too.
		if ("https".equals(url.getProtocol()))
			socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, url.getHost(), port, true);
		try {
			socket.setSoTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
			OutputStream out = socket.getOutputStream();
			String auth = getAuthorization();
			// Depth 1 asks for the folder and its direct entries only. Content-Length 0 sends no
			// XML body, so the server answers with its default property set.
			out.write(("PROPFIND " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nDepth: 1\r\n"
					+ (auth != null ? "Authorization: " + auth + "\r\n" : "") + "Content-Length: 0\r\n\r\n").getBytes("UTF-8"));
			out.flush();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// Reads until the server closes the connection, which marks the end of an HTTP/1.0
			// answer.
			GlobalFilesUtils.copy(socket.getInputStream(), answer);
			byte[] data = answer.toByteArray();
			// ISO-8859-1 maps each byte to one char, so indexes found in the string are also byte
			// offsets into data.
			String head = new String(data, "ISO-8859-1");
			int bodyStart = head.indexOf("\r\n\r\n");
			// The status line splits into version, code and reason, and the code must start with
			// 2; 207 Multi-Status passes.
			String[] status = head.split(" ", 3);
			if (bodyStart < 0 || status.length < 2 || !status[1].startsWith("2"))
				return null;
			// The body is every byte after the blank line, skipping the four bytes of CRLF CRLF.
			byte[] body = new byte[data.length - bodyStart - 4];
			System.arraycopy(data, bodyStart + 4, body, 0, body.length);
			return body;
		} finally {
			socket.close();
		}
	}
}

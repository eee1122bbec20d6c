/*
 * One loopback server socket accepts player connections on its own thread and gives each a Session
 * thread. Each new connection closes and briefly waits for the sessions before it, so the newest
 * request is the one served. A Session reads the request line and Range header, then answers from
 * the AudioFileCache where parts are held and from the audio host through the shared pooled
 * HttpClient elsewhere, caching what it forwards. pause, stop and reinstallHttpClient may come
 * from other threads, hence the volatile flags, synchronized methods and the lock on the session
 * list.
 */
package me.papa.audio;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.audio.model.AudioTaskInfo;
import me.papa.audio.utils.AudioUtil;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;

/**
 * Local HTTP proxy on 127.0.0.1 through which AudioService streams a post's audio: the player asks
 * the proxy, which answers each range from the AudioFileCache where it holds it and from the
 * audio's URL where it doesn't, caching what it fetches. One playback is served at a time.
 */
public class StreamProxy implements Runnable {

	private static final String TAG = "StreamProxy";

	private static StreamProxy instance;

	private ServerSocket serverSocket;
	private Thread acceptThread;
	private volatile boolean paused;
	/**
	 * Guarded by its own lock, the list holds at most one session at a time: run() clears it
	 * before adding the new one, and each session removes itself when it ends.
	 */
	private final List<Session> sessions = new ArrayList<Session>();

	private HttpClient httpClient;
	private ThreadSafeClientConnManager connectionManager;

	private StreamProxy() {
		reinstallHttpClient();
	}

	public static synchronized StreamProxy getInstance() {
		if (instance == null) {
			instance = new StreamProxy();
		}
		return instance;
	}

	/**
	 * Opens the listening socket on a free local port; does nothing while it runs.
	 */
	public synchronized void start() {
		// This does nothing while the socket is open. After stop() or a failed open, it binds a
		// fresh port, so play URIs made earlier may point at a port no longer served.
		if (serverSocket != null && !serverSocket.isClosed()) {
			return;
		}
		try {
			serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
			acceptThread = new Thread(this, TAG);
			acceptThread.setDaemon(true);
			acceptThread.start();
		} catch (IOException e) {
			// serverSocket stays null, so createPlayUri's getLocalPort throws and it falls back to
			// the plain URL.
			Log.e(TAG, "start - " + e);
			serverSocket = null;
		}
	}

	public synchronized void stop() {
		closeSessions();
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}
		acceptThread = null;
	}

	/**
	 * Ends the transfers in progress and refuses new ones until resume().
	 */
	public void pause() {
		// The flag is set before the sessions close, so connections accepted from now on are
		// closed at once in run().
		paused = true;
		closeSessions();
	}

	public void resume() {
		paused = false;
	}

	/**
	 * The proxy address that serves the given audio URL; starts the proxy if needed.
	 */
	public String createPlayUri(String url) {
		start();
		try {
			return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "createPlayUri - " + e);
			return url;
		}
	}

	/**
	 * Drops the cached copy of the audio behind a proxy address (or a plain URL).
	 */
	public void delete(String playUri) {
		String url = toAudioUrl(playUri);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		AudioFileCache cache = new AudioFileCache();
		File cacheFile = cache.getCacheFile(url);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		File infoFile = AudioUtil.getAudioFileInfoFile(url);
		if (infoFile.exists()) {
			infoFile.delete();
		}
	}

	/**
	 * Replaces the client that fetches from the audio host, dropping its pooled connections.
	 */
	public synchronized void reinstallHttpClient() {
		// The old pool is shut down, closing its connections, before the new client replaces it;
		// fetch() reads httpClient under this same lock, so it sees one client or the other, never
		// a half-built one.
		if (connectionManager != null) {
			connectionManager.shutdown();
		}
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		connectionManager = new ThreadSafeClientConnManager();
		connectionManager.setDefaultMaxPerRoute(4);
		connectionManager.setMaxTotal(4);
		httpClient = new DefaultHttpClient(connectionManager, params);
		// The network type is checked only here, so a change to or from WAP takes effect at the
		// next reinstall.
		if (NetworkUtil.getNetworkType(AppContext.getContext()) == NetworkUtil.NetworkType.NETWORK_WAP) {
			httpClient.getParams().setParameter("http.route.default-proxy",
					new HttpHost(NetworkUtil.getHostIp(), NetworkUtil.getHostPort()));
		}
	}

	@Override
	public void run() {
		ServerSocket server = serverSocket;
		while (server != null && !server.isClosed()) {
			try {
				Socket client = server.accept();
				if (paused) {
					client.close();
					continue;
				}
				Session session = new Session(client);
				List<Session> others;
				// Earlier sessions are swapped out under the lock but closed and joined outside
				// it, because their own threads take the same lock to remove themselves as they
				// end.
				synchronized (sessions) {
					others = new ArrayList<Session>(sessions);
					sessions.clear();
					sessions.add(session);
				}
				// the earlier transfer ends and saves its part of the cache before this one reads it
				for (Session other : others) {
					other.close();
					// The wait is up to 3 seconds each; a session that takes longer is left
					// running and the new one starts anyway.
					other.awaitEnd();
				}
				session.thread = new Thread(session, TAG + "-session");
				session.thread.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					Log.e(TAG, "accept - " + e);
				}
			}
		}
	}

	private void closeSessions() {
		synchronized (sessions) {
			for (Session session : sessions) {
				session.close();
			}
			sessions.clear();
		}
	}

	/**
	 * The scheme, host and port are stripped up to the first slash and the rest is decoded. A
	 * proxy URI without that slash or with bad escapes gives null, and anything without the
	 * loopback prefix comes back unchanged.
	 */
	private static String toAudioUrl(String playUri) {
		if (TextUtils.isEmpty(playUri)) {
			return null;
		}
		if (playUri.startsWith("http://127.0.0.1")) {
			int slash = playUri.indexOf('/', "http://127.0.0.1".length());
			if (slash < 0) {
				return null;
			}
			try {
				return URLDecoder.decode(playUri.substring(slash + 1), "UTF-8");
			} catch (Exception e) {
				return null;
			}
		}
		return playUri;
	}

	/**
	 * One request of the player: the range it asks for, answered part by part.
	 */
	private class Session implements Runnable {
		private final Socket socket;
		private volatile boolean closed;
		/**
		 * This is set once a status line has gone out, so a later error doesn't write a second
		 * status into the body.
		 */
		private volatile boolean answered;
		private HttpGet upstream;
		Thread thread;

		Session(Socket socket) {
			this.socket = socket;
		}

		void awaitEnd() {
			try {
				if (thread != null) {
					thread.join(3000);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		void close() {
			closed = true;
			// Aborting the host request and closing the socket unblock the session thread whether
			// it is reading from the host or writing to the player; closed is set first so copy
			// loops stop and the error isn't logged.
			HttpGet request = upstream;
			if (request != null) {
				request.abort();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			AudioFileCache cache = null;
			try {
				// ISO-8859-1 maps each header byte to one char.
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String requestLine = reader.readLine();
				if (requestLine == null) {
					return;
				}
				String[] parts = requestLine.split(" ");
				String url = parts.length > 1 ? toAudioUrl("http://127.0.0.1:0" + parts[1]) : null;
				long start = 0;
				boolean ranged = false;
				String line;
				while ((line = reader.readLine()) != null && line.length() > 0) {
					int colon = line.indexOf(':');
					// Only the start of a Range is used: bytes=5000-9999 gives start 5000 and the
					// answer runs to the file's end. A suffix range like bytes=-500 leaves an
					// empty number, which throws and ends in a 502.
					if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
						String value = line.substring(colon + 1).trim();
						int eq = value.indexOf('=');
						int dash = value.indexOf('-');
						if (eq >= 0 && dash > eq) {
							start = Long.parseLong(value.substring(eq + 1, dash).trim());
							ranged = true;
						}
					}
				}
				OutputStream out = socket.getOutputStream();
				if (TextUtils.isEmpty(url)) {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
					answered = true;
					return;
				}
				// When no cache file can be made, the session still serves, straight from the host
				// without caching.
				cache = new AudioFileCache();
				if (!cache.createCacheFile(url)) {
					cache = null;
				}
				serve(url, start, ranged, cache, out);
			} catch (Exception e) {
				if (!closed) {
					Log.e(TAG, "session - " + e);
					if (!answered) {
						try {
							socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
						} catch (IOException ignored) {
							// the player has gone
						}
					}
				}
			} finally {
				if (cache != null) {
					cache.close();
				}
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				synchronized (sessions) {
					sessions.remove(this);
				}
			}
		}

		private void serve(String url, long start, boolean ranged, AudioFileCache cache, OutputStream out) throws IOException {
			long length = cache != null ? cache.getFileLength() : 0;
			String contentType = "application/octet-stream";
			InputStream firstBody = null;
			HttpEntity firstEntity = null;
			// The length isn't known until the host has answered once: that answer also carries the
			// first part.
			if (length <= 0) {
				HttpResponse response = fetch(url, start, -1);
				int status = response.getStatusLine().getStatusCode();
				firstEntity = response.getEntity();
				if ((status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) || firstEntity == null) {
					release(firstEntity);
					out.write(("HTTP/1.1 " + status + " Upstream Error\r\nContent-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
					answered = true;
					return;
				}
				// A 206 body begins at start, so its length is added to start; a 200 begins at 0.
				// For example, a 206 of 60000 bytes for start 40000 with no Content-Range gives
				// 100000.
				length = totalLength(response, status == HttpURLConnection.HTTP_PARTIAL ? start : 0);
				// A 200 means the host ignored the Range, so its first start bytes are skipped and
				// the player still gets what it asked for.
				if (status == HttpURLConnection.HTTP_OK && start > 0) {
					try {
						skipFully(firstEntity.getContent(), start);
					} catch (IOException e) {
						release(firstEntity);
						throw e;
					}
				}
				if (firstEntity.getContentType() != null) {
					contentType = firstEntity.getContentType().getValue();
				}
				firstBody = firstEntity.getContent();
				// A known length is stored here, so a later session for this URL finds it in the
				// cache and can use the part lists.
				if (cache != null && length > 0) {
					cache.setFileLength(length);
				}
			}
			StringBuilder head = new StringBuilder();
			// A 206 needs the length for its Content-Range; start 40000 of 100000 gives bytes
			// 40000-99999/100000 and Content-Length 60000. With no length the reply is a 200
			// without Content-Length, ended by closing the connection.
			if (ranged && length > 0) {
				head.append("HTTP/1.1 206 Partial Content\r\n");
				head.append("Content-Range: bytes ").append(start).append('-').append(length - 1).append('/').append(length).append("\r\n");
			} else {
				head.append("HTTP/1.1 200 OK\r\n");
			}
			head.append("Content-Type: ").append(contentType).append("\r\n");
			if (length > 0) {
				head.append("Content-Length: ").append(length - start).append("\r\n");
			}
			head.append("Accept-Ranges: bytes\r\n");
			head.append("Connection: close\r\n\r\n");
			try {
				out.write(head.toString().getBytes("ISO-8859-1"));
			} catch (IOException e) {
				release(firstEntity);
				throw e;
			}
			answered = true;

			if (firstBody != null) {
				try {
					copy(firstBody, out, cache, start);
				} finally {
					release(firstEntity);
				}
				return;
			}
			// Each task is a range, handled in list order: LOADING_FILE ranges are read from the
			// cache and the others fetched from the host. With no cache or no list, the rest of
			// the file is fetched in one request.
			List<AudioTaskInfo> tasks = cache != null ? cache.getTaskList(start) : null;
			if (tasks == null) {
				download(url, start, -1, out, cache);
				return;
			}
			for (AudioTaskInfo task : tasks) {
				if (closed) {
					return;
				}
				long from = task.getPartFileInfo().getStartFileIndex();
				long to = task.getPartFileInfo().getEndIndex();
				if (task.getType() == AudioTaskInfo.TaskType.LOADING_FILE) {
					sendCached(cache, from, to, out);
				} else {
					// A part reaching the last byte is asked for open-ended, as bytes=from-; any
					// other part is asked for as bytes=from-to.
					download(url, from, to >= length - 1 ? -1 : to, out, cache);
				}
			}
		}

		private void sendCached(AudioFileCache cache, long from, long to, OutputStream out) throws IOException {
			byte[] buffer = new byte[8 * 1024];
			// The range is inclusive, so from 100 to 199 sends 100 bytes; a cache file ending
			// early throws rather than leaving the player short.
			long remaining = to - from + 1;
			cache.createRead(from);
			while (remaining > 0 && !closed) {
				int read = cache.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (read <= 0) {
					throw new IOException("cache file ends before " + to);
				}
				out.write(buffer, 0, read);
				remaining -= read;
			}
		}

		private void download(String url, long from, long to, OutputStream out, AudioFileCache cache) throws IOException {
			HttpResponse response = fetch(url, from, to);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			try {
				if ((status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) || entity == null) {
					throw new IOException("audio host answered " + status);
				}
				InputStream body = entity.getContent();
				if (status == HttpURLConnection.HTTP_OK && from > 0) {
					skipFully(body, from);
				}
				copy(body, out, cache, from);
			} finally {
				release(entity);
			}
		}

		/**
		 * Sends the body on and writes it into the cache at position, recording the cached range.
		 */
		private void copy(InputStream body, OutputStream out, AudioFileCache cache, long position) throws IOException {
			byte[] buffer = new byte[8 * 1024];
			long written = 0;
			// The cache write starts where the body begins. What was written is recorded in
			// finally, so a transfer cut off by close() or an error still keeps its part.
			if (cache != null) {
				cache.createWrite(position);
			}
			try {
				int read;
				// Each buffer reaches the cache and is counted before it is sent to the player, so
				// bytes the player couldn't take are still recorded.
				while (!closed && (read = body.read(buffer)) != -1) {
					if (cache != null) {
						cache.write(buffer, 0, read);
					}
					written += read;
					out.write(buffer, 0, read);
				}
				out.flush();
			} finally {
				if (cache != null && written > 0) {
					cache.savaCacheFile(position, written);
				}
			}
		}

		private void skipFully(InputStream in, long count) throws IOException {
			while (count > 0) {
				// skip may return 0 before the end; one read() then tells end of stream, which
				// throws, from a stall, which counts one byte.
				long skipped = in.skip(count);
				if (skipped <= 0) {
					if (in.read() < 0) {
						throw new IOException("audio ends before the range");
					}
					skipped = 1;
				}
				count -= skipped;
			}
		}

		private HttpResponse fetch(String url, long from, long to) throws IOException {
			HttpGet request = new HttpGet(url);
			// A whole-file fetch from 0 gets no Range header; from 500 open-ended gives
			// bytes=500-, and from 500 to 999 gives bytes=500-999.
			if (from > 0 || to >= 0) {
				request.addHeader("Range", "bytes=" + from + "-" + (to >= 0 ? String.valueOf(to) : ""));
			}
			upstream = request;
			HttpClient client;
			synchronized (StreamProxy.this) {
				client = httpClient;
			}
			return client.execute(request);
		}

		private long totalLength(HttpResponse response, long offset) {
			Header contentRange = response.getFirstHeader("Content-Range");
			if (contentRange != null) {
				String value = contentRange.getValue();
				try {
					// The figure after the slash is the total, so bytes 0-999/5000 gives 5000; a
					// non-numeric total gives 0, treated as unknown.
					return Long.parseLong(value.substring(value.lastIndexOf('/') + 1).trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
			long contentLength = response.getEntity().getContentLength();
			return contentLength >= 0 ? contentLength + offset : 0;
		}

		private void release(HttpEntity entity) {
			try {
				if (entity != null && entity.getContent() != null) {
					entity.getContent().close();
				}
			} catch (Exception e) {
				// the connection is dropped with the stream
			}
		}
	}
}

/*
 * Builds and sends a multipart/form-data POST from text and file parameters collected in two maps,
 * and reports whether the server's reply lacks a known error heading. Each send opens a fresh
 * connection whose body length is precomputed by setFixedStreamLength. It then writes all file
 * parts, all text parts and the closing boundary in that order through one shared
 * DataOutputStream. Parameters stay in the maps after send, so a later send repeats them unless
 * clearAllParameters is called first.
 */
package com.xiaomi.xshare.network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpPostUtil {
	private HttpURLConnection mConn;
	private URL mUrl;
	private DataOutputStream mDs;
	private Map<String, String> mTextParams;
	private Map<String, File> mFileParams;
	private static final String BOUNDARY = "*****";
	private static final String LINEEND = "\r\n";
	/**
	 * Fixed per-part counts added to each key length and encoded name or value length when sizing
	 * the body.
	 */
	private static final int TEXT_EXTRA_LENGTH = 54;
	private static final int FILE_EXTRA_LENGTH = 107;
	/**
	 * ENDLENGTH matches the closing bytes paramsEnd writes: "--" (2) + "*****" (5) + "--" (2) +
	 * two CRLF (4) = 13.
	 */
	private static final int ENDLENGTH = 13;

	public HttpPostUtil(String url) throws Exception {
		mTextParams = new HashMap<String, String>();
		mFileParams = new HashMap<String, File>();
		mUrl = new URL(url);
	}

	public void setUrl(String url) throws Exception {
		mUrl = new URL(url);
	}

	public void addTextParameter(String key, String value) {
		mTextParams.put(key, value);
	}

	public void addFileParameter(String key, File value) {
		mFileParams.put(key, value);
	}

	public void clearAllParameters() {
		mTextParams.clear();
		mFileParams.clear();
	}

	/**
	 * Returns false only when a response line contains the error heading, and the connection is
	 * disconnected in every case. A connect timeout surfaces as an unchecked RuntimeException with
	 * no message.
	 */
	public boolean send() throws Exception {
		initConnection();
		try {
			mConn.connect();
		} catch (SocketTimeoutException e) {
			throw new RuntimeException();
		}
		String line;
		BufferedReader rd = null;
		
		try {
			mDs = new DataOutputStream(mConn.getOutputStream());
			writeFileParams();
			writeStringParams();
			paramsEnd();
			// Reading the input stream completes the request; for an HTTP error status
			// getInputStream throws, and that exception reaches the caller.
			InputStream inputStream = mConn.getInputStream();
			rd = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = rd.readLine()) != null) {
				if (line.contains("<h1>无效的文件格式</h1>")) {
					return false;
				}
			}
		} finally {
			if (rd!=null) {
				rd.close();
			}
			if (mConn!=null) {
				mConn.disconnect();
			}
		}
		return true;
	}

	private void initConnection() throws Exception {
		mConn = (HttpURLConnection) mUrl.openConnection();
		mConn.setDoOutput(true);
		mConn.setUseCaches(false);
		mConn.setConnectTimeout(8000);
		mConn.setReadTimeout(8000);
		mConn.setRequestMethod("POST");
		mConn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);
		setFixedStreamLength();
	}

	// 计算需要传输的文件总共要占多少字节数
	private void setFixedStreamLength() {
		int length = 0;
		try {
			Set<String> keySet = mTextParams.keySet();
			for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
				String key = it.next();
				String value = mTextParams.get(key);
				// Text values are measured after URL encoding because writeStringParams sends the
				// encoded form; for example, the value "a b" counts as "a+b", 3 characters.
				length = length + key.length() + encode(value).length()
						+ TEXT_EXTRA_LENGTH;
			}

			keySet = mFileParams.keySet();
			for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
				String key = it.next();
				File file = mFileParams.get(key);
				// File.length is a long, but the sum is cast to int, so the whole body must fit in
				// int range.
				length = (int) (length + key.length()
						+ encode(file.getName()).length() + FILE_EXTRA_LENGTH + file
						.length());
			}

			length = length + ENDLENGTH;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This must run before connect, and HttpURLConnection then requires the bytes written to
		// total exactly this length. Any change to the part headers in the write methods must
		// therefore be matched in these constants.
		mConn.setFixedLengthStreamingMode(length);
	}

	// 向输出流写普通内容参数
	private void writeStringParams() throws Exception {
		Set<String> keySet = mTextParams.keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = it.next();
			String value = mTextParams.get(key);
			// writeBytes emits only the low byte of each char, which is exact for the encoded
			// values because URL encoding yields ASCII.
			mDs.writeBytes("--" + BOUNDARY + LINEEND);
			mDs.writeBytes("Content-Disposition: form-data; name=\"" + key
					+ "\"" + LINEEND);
			mDs.writeBytes(LINEEND);
			mDs.writeBytes(encode(value) + LINEEND);
		}
	}

	// 向输出流写文件内容参数
	private void writeFileParams() throws Exception {
		Set<String> keySet = mFileParams.keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = it.next();
			File value = mFileParams.get(key);
			mDs.writeBytes("--" + BOUNDARY + LINEEND);
			mDs.writeBytes("Content-Disposition: form-data; name=\"" + key
					+ "\"; filename=\"" + encode(value.getName()) + "\""
					+ LINEEND);
			mDs.writeBytes("Content-Type: " + getContentType(value) + LINEEND);
			mDs.writeBytes(LINEEND);
			writeBytes(value);
			mDs.writeBytes(LINEEND);
		}
	}

	// 获取文件的类型
	private String getContentType(File f) throws Exception {
		return "application/octet-stream";
	}

	// 以字节方式把文件内容写入输出流
	private void writeBytes(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		int bytes = 0;
		// Copies the file in chunks of up to 64 KiB; the input stream is closed even if a read or
		// write fails.
		byte[] bufferOut = new byte[1024 * 64];
		try {
			while ((bytes = fis.read(bufferOut)) != -1) {
				mDs.write(bufferOut, 0, bytes);
				mDs.flush();
			}
		} finally {
			fis.close();
		}
	}

	// 向输出流写结束标记
	private void paramsEnd() throws Exception {
		mDs.writeBytes("--" + BOUNDARY + "--" + LINEEND);
		mDs.writeBytes(LINEEND);
	}

	// URL编码（utf-8）
	private String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}

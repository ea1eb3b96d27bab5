/*
 * Serves one file per connection as a minimal HTTP response. It reads request lines until the
 * first GET, passes the text after "GET " (with any trailing version token removed) to the
 * subclass's getFile, and streams that file back as image/jpeg. A null file gives a bare 404.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public abstract class HttpLocalWebServerImages extends HttpLocalWebServerBase {

	@Override
	protected void handleRequest(Socket clientSocket) {
		BufferedReader in = null;
		PrintWriter out = null;

		try {
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream())), true);
			String inputLine = null;
			File fileImage = null;
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.startsWith("GET ")) {
					int i = inputLine.lastIndexOf(" ");
					// For "GET /localeImages/a.jpg HTTP/1.1" the last space is at 23, so the key
					// is "/localeImages/a.jpg". For "GET /x" the last space is at 3, so everything
					// after "GET " is used.
					if (i > 4) {
						fileImage = getFile(inputLine.substring(4, i).trim());
					} else {
						fileImage = getFile(inputLine.substring(4));
					}
					break;
				}
			}
			// Null also results when the stream ends before any GET line.
			if (fileImage == null) {
				out.write("HTTP/1.1 404\n\n");
				out.flush();
				return;
			}
			out.write("HTTP/1.1 200 OK\n");
			out.write("Content-Type: image/jpeg\n");
			out.write("Cache-Control: public, no-transform\n");
			out.write("Content-Length: " + fileImage.length() + "\n");
			out.write("\n");
			// The header must reach the socket before the body, because the body bytes are written
			// to the raw output stream and bypass this writer's buffer.
			out.flush();
			byte[] buf = new byte[1024 * 10];
			int i = 0;
			DataInputStream dataInputStream = new DataInputStream( new FileInputStream(fileImage) );
			try {
				while ((i = dataInputStream.read(buf)) > 0) {
					clientSocket.getOutputStream().write(buf, 0, i);
				}
			} finally {
				FileUtil.closeStream(dataInputStream);
			}
			clientSocket.getOutputStream().flush();
			out.write("\n");
		} catch (Throwable e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(out);
		}
	}

	protected abstract File getFile(String key);

	public String getBaseUrl() {
		// mPort is inherited and is not set here.
		return "http://localhost:" + mPort + "/localeImages";
	}
}

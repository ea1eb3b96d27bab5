/*
 * Base for a loopback-only server. start binds a ServerSocket and starts one thread that accepts
 * connections and passes each one, in turn, to the subclass's handleRequest. close shuts the
 * socket, which ends that thread through the exception from accept, and lets start run again.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class HttpLocalWebServerBase {

	private ServerSocket mServerSocket;
	/**
	 * Port actually bound, set only when a bind succeeds.
	 */
	protected int mPort;
	
	public void start() {
		if (mServerSocket == null) {
			// take the first free port
			for (int i = 10000; i < 65535; i++) {
				try {
					mServerSocket = new ServerSocket(i, 0, InetAddress.getByName("127.0.0.1"));
					mPort = i;
					break;
				} catch (IOException e) {
					continue;
				}
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						while (mServerSocket != null && mServerSocket.isClosed() == false) {
							Socket clientSocket = mServerSocket.accept();
							// Requests are served one after another on this thread. Handler
							// exceptions are swallowed and the socket is closed after
							// handleRequest returns, so a handler must finish with it before
							// returning.
							try {
								handleRequest(clientSocket);
							} catch (Throwable e) {
							} finally {
								try {
									clientSocket.close();
								} catch (Throwable e1) {
									continue;
								}
							}
						}
					} catch (Throwable e1) {
						// server stopped
					}
				}
			}).start();
		}
	}
	
	public void close() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				// don't care
			}
			mServerSocket = null;
		}
	}
	
	protected abstract void handleRequest(Socket clientSocket);
	
	/**
	 * Unlike FileUtil.getUrlParams, input without ? is parsed whole, since indexOf returns -1 and
	 * substring then starts at 0.
	 */
	public static Hashtable<String, String> getUrlParams(String input) {
        Hashtable<String, String> ret = new Hashtable<String, String>();
        int idx = input.indexOf("?");
        String params = input.substring(idx + 1);
        String[] tmp = params.split("&");
        for (String val : tmp) {
            String[] tmp2 = val.split("=");
            if (tmp2.length == 0) {
                continue;
            } else if (tmp2.length == 1) {
                ret.put(tmp2[0], "");
            } else {
                ret.put(tmp2[0], tmp2[1]);
            }
        }
        return ret;
    }
}

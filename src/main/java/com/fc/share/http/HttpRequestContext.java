/*
 * Carries one parsed HTTP request between the reader and the handlers: its socket, URI, method and
 * headers. close() releases the socket and drops the header map.
 */
package com.fc.share.http;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

public class HttpRequestContext
{
  private Socket socket;
  private String uri;
  private String method;
  /**
   * After close() this map is null, so putHeader only works before the request is closed.
   */
  public HashMap<String, String> headers = new HashMap<>();
  
  public void close() {
    if (this.socket != null)
    {
      try {
        // The field is set to null only when close() succeeds; if close throws, the socket
        // reference stays.
        this.socket.close();
        this.socket = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (this.headers != null)
    {
      this.headers.clear();
      this.headers = null;
    }
  }
  
  public void setUri(String uri) {
    this.uri = uri;
  }
  
  public void putHeader(String key, String val) {
    this.headers.put(key, val);
  }
  
  public void setSocket(Socket socket) {
    this.socket = socket;
  }
  
  public Socket getSocket() {
    return this.socket;
  }
  
  public void setMethod(String method) { this.method = method; }
  
  public String getUri()
  {
    return this.uri;
  }
  
  public String getMethod() {
    return this.method;
  }
}

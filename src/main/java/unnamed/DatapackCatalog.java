/*
 * Keeps a table of up to 32 datapack records (name, revision, hash, download location) filled from
 * a text index fetched over HTTP. loadIndex opens the index through openConnection, reads it with
 * readLine, parses each kept line into an Entry in the slot that line names, and sets ready once
 * the whole file has been read. Callers then find filled slots with getLoadedIndices and read them
 * through the getters. getFileUrl derives sibling file locations from a pack's URL, and parseLines
 * applies the same line filtering to bytes already in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DatapackCatalog {
  /**
   * Indexed by the slot number in the first field of an index line; null marks a slot the index
   * did not fill.
   */
  private Entry[] entries = new Entry[32];
  
  /**
   * Set only when loadIndex finishes without throwing; a failed load can leave some slots filled
   * while this stays false.
   */
  public boolean ready = false;

  
  /**
   * The first pass counts filled slots to size the array, and the second copies their slot numbers
   * in ascending order.
   */
  public int[] getLoadedIndices() {
    int i;
    int k;
    for (i = k = 0; i < this.entries.length; i++) {
      if (this.entries[i] != null)
        k++; 
    } 
    int[] indices = new int[k];
    i = 0;
    for (k = 0; k < this.entries.length; k++) {
      if (this.entries[k] != null)
        indices[i++] = k; 
    } 
    return indices;
  }

  
  public String getName(int index) {
    // Only this getter tolerates an empty slot; the others dereference the entry directly and need
    // an index from getLoadedIndices.
    if (this.entries[index] == null)
      return ""; 
    return this.entries[index].name;
  }

  
  public int getRevision(int index) { return this.entries[index].revision; }

  
  public void loadIndex() throws DatapackException, IOException {
    HttpConnection httpConnection = null;
    InputStreamReader inputStreamReader = null;
    try {
      httpConnection = openConnection("http://www.datapacks.example/downloads/datapacks.txt");
      inputStreamReader = new InputStreamReader(httpConnection.openInputStream(), "UTF-8");
      
      String line;
      while ((line = readLine(inputStreamReader)) != null) {
        String trimmed = line.trim();
        // Trimming first means lines whose first non-space character is # are skipped as well.
        if (trimmed.length() == 0 || trimmed.charAt(0) == '#') {
          continue;
        }
        
        // Each line: slot|name|revision|hash|url
        int bar1 = trimmed.indexOf('|');
        // Each search starts after the previous bar, and the url field takes everything after the
        // fourth bar, so it may itself contain bars.
        int bar2 = trimmed.indexOf('|', bar1 + 1);
        int bar3 = trimmed.indexOf('|', bar2 + 1);
        int bar4 = trimmed.indexOf('|', bar3 + 1);
        if (bar1 == -1 || bar2 == -1 || bar3 == -1 || bar4 == -1) {
          throw new DatapackException("Syntax error in indexfile");
        }
        
        // A non-numeric slot or revision makes parseInt throw NumberFormatException, which escapes
        // unchecked rather than as a DatapackException.
        int slot = Integer.parseInt(trimmed.substring(0, bar1));
        if (slot < 0 || slot >= 32) {
          throw new DatapackException("Datapack index out of range");
        }
        String name = trimmed.substring(bar1 + 1, bar2);
        int revision = Integer.parseInt(trimmed.substring(bar2 + 1, bar3));
        String hash = trimmed.substring(bar3 + 1, bar4);
        String url = trimmed.substring(bar4 + 1);
        // A relative location such as pack3/data.bin is prefixed with the downloads directory that
        // also holds the index file.
        if (!url.startsWith("http://")) {
          url = "http://www.datapacks.example/downloads/" + url;
        }
        
        System.out.flush();
        
        // A later line for the same slot replaces the earlier entry.
        this.entries[slot] = new Entry(name, revision, hash, url);
      } 
    } finally {
      // Closing the connection does not close the stream opened on it.
      if (inputStreamReader != null) {
        inputStreamReader.close();
      }
      if (httpConnection != null) {
        httpConnection.close();
      }
    } 
    this.ready = true;
  }


  
  public String getUrl(int index) { return this.entries[index].url; }

  
  public String getHash(int index) { return this.entries[index].hash; }


  
  /**
   * Returns trimmed, non-blank, non-comment lines in file order without splitting fields; empty
   * data gives an empty array.
   */
  public String[] parseLines(byte[] data) throws DatapackException, IOException {
    Vector vector = new Vector();
    InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
    String line;
    while ((line = readLine(inputStreamReader)) != null) {
      String trimmed = line.trim();
      if (trimmed.length() == 0 || trimmed.charAt(0) == '#') {
        continue;
      }
      vector.addElement(trimmed);
    } 
    String lines[] = new String[vector.size()];
    for (int i = 0; i < vector.size(); i++) {
      lines[i] = (String)vector.elementAt(i);
    }
    return lines;
  }

  
  public String getFileUrl(int index, String fileName) {
    String url = this.entries[index].url;
    // Replaces the last path segment: a url ending in packs/forest.dat with fileName map.bin gives
    // packs/map.bin. With no slash, only fileName is returned.
    int slash = url.lastIndexOf('/');
    return url.substring(0, slash + 1) + fileName;
  }

  
  // Follows up to five redirects before giving up.
  public static HttpConnection openConnection(String url) throws DatapackException, IOException {
    for (int redirects = 0;;) {
      HttpConnection httpConnection = (HttpConnection)Connector.open(url);
      int status;
      switch (status = httpConnection.getResponseCode()) {
        case HttpConnection.HTTP_OK:
          return httpConnection;
        
        case HttpConnection.HTTP_MOVED_PERM:
        case HttpConnection.HTTP_MOVED_TEMP:
        case HttpConnection.HTTP_SEE_OTHER:
        case HttpConnection.HTTP_TEMP_REDIRECT:
          // The counter rises before the check, so the sixth redirect response is the one that
          // throws, after its connection is closed.
          if (++redirects > 5) {
            httpConnection.close();
            throw new DatapackException("Too many redirects"); 
          }
          // The next request goes to whatever Location holds; the connection that returned the
          // redirect is closed once that is read.
          url = httpConnection.getHeaderField("Location");
          httpConnection.close();
          continue;
        // Any status other than 200 or the four redirect codes closes the connection and reports
        // the status in the message.
        default:
          httpConnection.close();
          throw new DatapackException("Failed: response " + status);
      } 
    } 
  }


  
  /**
   * LF ends a line and CR is dropped wherever it appears. At end of input, pending text is
   * returned and an empty buffer gives null, so a final LF adds no empty line.
   */
  private static String readLine(InputStreamReader reader) throws IOException {
    StringBuffer stringBuffer = new StringBuffer();
    while (true) {
      int c;
      switch (c = reader.read()) {
        case -1:
          if (stringBuffer.length() == 0) {
            return null;
          }
          return new String(stringBuffer);
        
        case 10:
          return new String(stringBuffer);
        case 13:
          continue;
        default:
          stringBuffer.append((char) c);
          continue;
      } 
    } 
  }
  
  private class Entry {
    public String name;
    public int revision;
    public String hash;
    public String url;
    
    Entry(String name, int revision, String hash, String url) {
      this.name = name;
      this.revision = revision;
      this.hash = hash;
      this.url = url;
    }
  }
}

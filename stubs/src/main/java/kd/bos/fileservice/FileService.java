// Stand-in of the host platform (kd.bos.*): the file server.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the file and returns its URL. */
    String upload(FileItem item);

    InputStream getInputStream(String url);
}

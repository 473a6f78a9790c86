// Stand-in of the host platform (kd.bos.*): the attachment file service, kept in memory: an uploaded file's URL is its path; a URL not uploaded names a local file, or else a class-path resource.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileServiceFactory {

    /**
     * Uploads live only in this process's memory and come back with the path given as their URL,
     * unlike the platform's attachment service, which stores them on its file server.
     */
    private static final FileService ATTACHMENT_SERVICE = new MemoryFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_SERVICE;
    }

    private static class MemoryFileService implements FileService {
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        @Override
        public String upload(FileItem item) {
            try (InputStream in = item.getInputStream()) {
                files.put(item.getPath(), in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return item.getPath();
        }

        @Override
        public InputStream getInputStream(String url) {
            byte[] content = files.get(url);
            if (content != null) {
                return new ByteArrayInputStream(content);
            }
            try {
                File file = new File(url);
                if (file.isFile()) {
                    return new FileInputStream(file);
                }
                String resource = url.startsWith("/") ? url.substring(1) : url;
                InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
                if (in == null) {
                    throw new FileNotFoundException(url);
                }
                return in;
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

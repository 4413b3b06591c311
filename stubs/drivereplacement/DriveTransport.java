/*
 * Replacement (written for this project) for the Google Drive v3 server, which can't be reached here: an
 * HttpTransport that answers, from files in a folder, the requests the Drive v3 client
 * (com.google.apis:google-api-services-drive) sends for the calls the app makes:
 *   - files.list: GET  .../drive/v3/files?q='<parent>' in parents&spaces=...&fields=...
 *   - files.create with the resumable media upload: POST .../upload/drive/v3/files?uploadType=resumable (metadata),
 *     then PUT chunks with Content-Range to the session URL it hands back (308 with Range until the last one)
 *   - files.get with alt=media, in chunks (Range request, 206 with Content-Range)
 *   - files.delete: DELETE .../drive/v3/files/<id>
 * The bearer token (GoogleAccountCredential's account name) picks the account's folder; each file is kept as
 * <id>.json (its Drive metadata) and <id>.bin (its content). Lists and downloads give back what was uploaded.
 */
package drivereplacement;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveTransport extends HttpTransport {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Pattern FILE_PATH = Pattern.compile(".*/drive/v3/files/([^/]+)$");
    private static final Pattern PARENT_QUERY = Pattern.compile("'([^']*)'\\s+in\\s+parents");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** Resumable upload sessions by upload id: the server side of an upload in progress. */
    private static final Map<String, Upload> uploads = new HashMap<>();

    private final java.io.File root;

    public DriveTransport(java.io.File root) {
        this.root = root;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Request(method, url);
    }

    private static class Upload {
        File metadata;
        String fields;
        java.io.File folder;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private class Request extends LowLevelHttpRequest {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new HashMap<>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.put(name.toLowerCase(Locale.US), value);
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (getStreamingContent() != null) {
                getStreamingContent().writeTo(body);
            }
            byte[] bytes = body.toByteArray();
            if ("gzip".equalsIgnoreCase(getContentEncoding())) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                    bytes = in.readAllBytes();
                }
            }
            synchronized (DriveTransport.class) {
                return serve(method, new GenericUrl(url), headers, bytes);
            }
        }
    }

    /**
     * Unlike Drive, the token is never verified. Any text after "Bearer " is accepted. Characters
     * other than letters, digits, @, dot, underscore and hyphen become underscores, and the result
     * names the account folder.
     */
    private Response serve(String method, GenericUrl url, Map<String, String> headers, byte[] body) throws IOException {
        String authorization = headers.get("authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return error(401, "Login Required.");
        }
        java.io.File folder = new java.io.File(root, authorization.substring(7).replaceAll("[^A-Za-z0-9@._-]", "_"));
        String path = url.getRawPath();
        Matcher fileMatcher = FILE_PATH.matcher(path);

        if (path.endsWith("/upload/drive/v3/files")) {
            if ("POST".equals(method) && "resumable".equals(param(url, "uploadType"))) {
                return startUpload(url, folder, headers, body);
            }
            if ("PUT".equals(method) && param(url, "upload_id") != null) {
                return uploadChunk(param(url, "upload_id"), headers, body);
            }
        } else if (path.endsWith("/drive/v3/files") && "GET".equals(method)) {
            return list(url, folder);
        } else if (fileMatcher.matches()) {
            String id = fileMatcher.group(1);
            java.io.File metadataFile = new java.io.File(folder, id + ".json");
            java.io.File contentFile = new java.io.File(folder, id + ".bin");
            if (!metadataFile.exists()) {
                return error(404, "File not found: " + id + ".");
            }
            if ("GET".equals(method) && "media".equals(param(url, "alt"))) {
                return media(contentFile, headers.get("range"));
            }
            if ("DELETE".equals(method)) {
                metadataFile.delete();
                contentFile.delete();
                return new Response(204, null, new byte[0]);
            }
        }
        return error(400, "Request not served by the Drive replacement: " + method + " " + path);
    }

    /**
     * Of the q expression, only the first "'x' in parents" term is read; any other condition, such
     * as trashed or a name match, is ignored, unlike Drive. There is also no paging and no
     * orderBy: every matching file comes back in one list, with no nextPageToken, sorted by
     * createdTime, newest first.
     */
    private Response list(GenericUrl url, java.io.File folder) throws IOException {
        String query = param(url, "q");
        String spaces = param(url, "spaces");
        boolean appDataSpace = spaces != null && Arrays.asList(spaces.split(",")).contains("appDataFolder");
        Matcher parentMatcher = PARENT_QUERY.matcher(query != null ? query : "");
        String parent = parentMatcher.find() ? parentMatcher.group(1) : null;

        ArrayList<File> files = new ArrayList<>();
        java.io.File[] entries = folder.listFiles();
        if (entries != null) {
            for (java.io.File entry : entries) {
                if (!entry.getName().endsWith(".json")) {
                    continue;
                }
                File file = readMetadata(entry);
                List<String> parents = (file.getParents() != null) ? file.getParents() : new ArrayList<String>();
                // files of the appDataFolder are seen only in the appDataFolder space, and the others only outside it
                if (parents.contains("appDataFolder") != appDataSpace) {
                    continue;
                }
                if (parent != null && !parents.contains(parent)) {
                    continue;
                }
                files.add(file);
            }
        }
        // newest first
        files.sort((file1, file2) -> Long.compare(file2.getCreatedTime().getValue(), file1.getCreatedTime().getValue()));

        Map<String, String> fields = parseFields(param(url, "fields"));
        FileList fileList = new FileList();
        if (fields == null) {
            fileList.setKind("drive#fileList");
        }
        if (fields == null || fields.containsKey("files")) {
            String fileFields = (fields != null) ? fields.get("files") : null;
            ArrayList<File> selected = new ArrayList<>();
            for (File file : files) {
                selected.add(select(file, fileFields));
            }
            fileList.setFiles(selected);
        }
        return json(200, fileList);
    }

    private Response startUpload(GenericUrl url, java.io.File folder, Map<String, String> headers, byte[] body) throws IOException {
        File metadata = (body.length > 0) ? JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class) : new File();
        metadata.setKind("drive#file");
        metadata.setId(UUID.randomUUID().toString().replace("-", ""));
        if (metadata.getName() == null) {
            metadata.setName("Untitled");
        }
        if (metadata.getMimeType() == null) {
            String contentType = headers.get("x-upload-content-type");
            metadata.setMimeType((contentType != null) ? contentType : "application/octet-stream");
        }
        DateTime now = new DateTime(System.currentTimeMillis());
        if (metadata.getCreatedTime() == null) {
            metadata.setCreatedTime(now);
        }
        metadata.setModifiedTime(now);

        Upload upload = new Upload();
        upload.metadata = metadata;
        upload.fields = param(url, "fields");
        upload.folder = folder;
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(uploadId, upload);

        GenericUrl location = new GenericUrl(url.getScheme() + "://" + url.getHost() + url.getRawPath());
        location.put("uploadType", "resumable");
        location.put("upload_id", uploadId);
        Response response = new Response(200, null, new byte[0]);
        response.headers.put("Location", location.build());
        return response;
    }

    private Response uploadChunk(String uploadId, Map<String, String> headers, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            return error(404, "No upload session " + uploadId + ".");
        }
        String contentRange = headers.get("content-range");
        long total = -1;
        Matcher matcher = CONTENT_RANGE.matcher(contentRange != null ? contentRange : "");
        if (matcher.matches()) {
            long first = Long.parseLong(matcher.group(1));
            long last = Long.parseLong(matcher.group(2));
            if (!"*".equals(matcher.group(3))) {
                total = Long.parseLong(matcher.group(3));
            }
            // a chunk is taken only where the received bytes end; otherwise the client is told where to go on from
            if (first == upload.data.size() && last - first + 1 == body.length) {
                upload.data.write(body);
            }
        } else if (contentRange != null && contentRange.startsWith("bytes */") && !contentRange.endsWith("*")) {
            total = Long.parseLong(contentRange.substring(8));
        }

        if (total >= 0 && upload.data.size() == total) {
            uploads.remove(uploadId);
            File metadata = upload.metadata;
            metadata.setSize(total);
            upload.folder.mkdirs();
            Files.write(new java.io.File(upload.folder, metadata.getId() + ".bin").toPath(), upload.data.toByteArray());
            Files.write(new java.io.File(upload.folder, metadata.getId() + ".json").toPath(),
                    JSON.toByteArray(metadata));
            return json(200, select(metadata, upload.fields));
        }
        Response response = new Response(308, null, new byte[0]);
        if (upload.data.size() > 0) {
            response.headers.put("Range", "bytes=0-" + (upload.data.size() - 1));
        }
        return response;
    }

    private Response media(java.io.File contentFile, String range) throws IOException {
        byte[] content = Files.readAllBytes(contentFile.toPath());
        Matcher matcher = RANGE.matcher(range != null ? range : "");
        if (!matcher.matches() || content.length == 0) {
            return new Response(200, "application/octet-stream", content);
        }
        int first = (int) Long.parseLong(matcher.group(1));
        int last = matcher.group(2).isEmpty() ? content.length - 1 : (int) Math.min(Long.parseLong(matcher.group(2)), content.length - 1);
        if (first >= content.length) {
            return error(416, "Requested range not satisfiable.");
        }
        Response response = new Response(206, "application/octet-stream", Arrays.copyOfRange(content, first, last + 1));
        response.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        return response;
    }

    private static File readMetadata(java.io.File metadataFile) throws IOException {
        return JSON.fromString(new String(Files.readAllBytes(metadataFile.toPath()), StandardCharsets.UTF_8), File.class);
    }

    /** The file with only the fields asked for; with none asked, Drive's default ones. */
    private static File select(File file, String fields) {
        Map<String, String> selection = parseFields((fields != null) ? fields : "kind, id, name, mimeType");
        File selected = new File();
        for (String name : selection.keySet()) {
            Object value = file.get(name);
            if (value != null) {
                selected.set(name, value);
            }
        }
        return selected;
    }

    /** "a, b(c, d)" -> {a: null, b: "c, d"}; null for no field selection. */
    private static Map<String, String> parseFields(String fields) {
        if (fields == null) {
            return null;
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = (i < fields.length()) ? fields.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String part = fields.substring(start, i).trim();
                int open = part.indexOf('(');
                if (open >= 0) {
                    parsed.put(part.substring(0, open).trim(), part.substring(open + 1, part.lastIndexOf(')')));
                } else if (!part.isEmpty()) {
                    parsed.put(part, null);
                }
                start = i + 1;
            }
        }
        return parsed;
    }

    private static String param(GenericUrl url, String name) {
        Object value = url.getFirst(name);
        return (value != null) ? value.toString() : null;
    }

    private static Response json(int status, Object content) throws IOException {
        return new Response(status, "application/json; charset=UTF-8", JSON.toByteArray(content));
    }

    /**
     * The error body holds only code and message, without the errors list and status that Drive's
     * error responses carry.
     */
    private static Response error(int status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", status);
        error.put("message", message);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("error", error);
        return json(status, content);
    }

    private static class Response extends LowLevelHttpResponse {
        private final int status;
        private final String contentType;
        private final byte[] content;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] content) {
            this.status = status;
            this.contentType = contentType;
            this.content = content;
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(content);
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return content.length;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public String getStatusLine() {
            return "HTTP/1.1 " + status + " " + getReasonPhrase();
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getReasonPhrase() {
            switch (status) {
                case 200: return "OK";
                case 204: return "No Content";
                case 206: return "Partial Content";
                case 308: return "Resume Incomplete";
                case 401: return "Unauthorized";
                case 404: return "Not Found";
                case 416: return "Requested Range Not Satisfiable";
                default: return "Bad Request";
            }
        }

        @Override
        public int getHeaderCount() {
            return headers.size();
        }

        @Override
        public String getHeaderName(int index) {
            return new ArrayList<>(headers.keySet()).get(index);
        }

        @Override
        public String getHeaderValue(int index) {
            return new ArrayList<>(headers.values()).get(index);
        }
    }
}

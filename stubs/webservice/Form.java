/*
 * Part of the stand-in for the app's PHP web service, for local runs and tests (see
 * WebServiceStandIn). It reads a request's fields: the query string, then the body, either
 * url-encoded (application/x-www-form-urlencoded, in the charset the request names; without one,
 * UTF-8 when the bytes are valid UTF-8, else ISO-8859-1, which HttpClient's UrlEncodedFormEntity
 * uses by default) or multipart/form-data, as the app's HttpClient and httpmime MultipartEntity
 * send them. A multipart part with a filename is a file, kept under its part name with the basename of
 * that filename (the app sends full device paths); any other part is a text field.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Form {

    /** One uploaded file: the basename of the filename sent, and its bytes. */
    record Upload(String fileName, byte[] data) { }

    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, List<Upload>> files = new LinkedHashMap<>();

    /** The first value sent under name, trimmed, or "" when there is none. */
    String get(String name) {
        String value = fields.get(name);
        return value == null ? "" : value.trim();
    }

    /** The files sent under any of the given part names, in the order they came. */
    List<Upload> files(String... names) {
        List<Upload> all = new ArrayList<>();
        for (String name : names) {
            all.addAll(files.getOrDefault(name, List.of()));
        }
        return all;
    }

    static Form read(HttpExchange exchange) throws IOException {
        Form form = new Form();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form.addUrlEncoded(query, null);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            form.addMultipart(body, parameter(contentType, "boundary"));
        } else if (body.length > 0) {
            String named = parameter(contentType, "charset");
            form.addUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), named == null ? null : charset(contentType));
        }
        return form;
    }

    private void addField(String name, String value) {
        fields.putIfAbsent(name, value);
    }

    /** charset null: UTF-8 when the decoded bytes are valid UTF-8, else ISO-8859-1. */
    private void addUrlEncoded(String text, Charset charset) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            addField(decode(name, charset), decode(value, charset));
        }
    }

    private static String decode(String encoded, Charset charset) {
        if (charset != null) {
            return URLDecoder.decode(encoded, charset);
        }
        byte[] bytes = URLDecoder.decode(encoded, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException notUtf8) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Parts sit between "--boundary" lines; each has header lines, an empty line, then its
     * content up to the CRLF before the next boundary line.
     */
    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return; // closing delimiter
            }
            int headersStart = pos + 2; // skip the CRLF after the boundary
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                return;
            }
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            addPart(headers, Arrays.copyOfRange(body, contentStart, contentEnd));
            pos = contentEnd + 2; // at the next "--boundary"
        }
    }

    private void addPart(String headers, byte[] content) {
        String disposition = null;
        String partType = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                disposition = line;
            } else if (lower.startsWith("content-type:")) {
                partType = line.substring("content-type:".length()).trim();
            }
        }
        String name = parameter(disposition, "name");
        if (name == null) {
            return;
        }
        String fileName = parameter(disposition, "filename");
        if (fileName == null) {
            addField(name, new String(content, charset(partType)));
        } else if (content.length > 0) {
            String base = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Upload(base, content));
        }
    }

    /** A parameter of a header value such as {@code form-data; name="x"; filename="y"}. */
    private static String parameter(String headerValue, String key) {
        if (headerValue == null) {
            return null;
        }
        for (String piece : headerValue.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static Charset charset(String contentType) {
        String name = parameter(contentType, "charset");
        try {
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (RuntimeException unknown) {
            return StandardCharsets.UTF_8;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

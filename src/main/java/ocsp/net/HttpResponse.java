/*
 * Reads one HTTP/1.x response from a SocketInputStream as soon as it is constructed, then closes
 * the stream. The status line is parsed into a code, header lines are collected under lower-cased
 * names, and the body is read as a fixed Content-Length or, when that header is absent or empty,
 * as chunked transfer encoding; with neither, the body stays empty. An IOException stops parsing
 * and keeps whatever was filled so far, so status stays -1 and the body empty unless those steps
 * had finished. Results are read through the three getters.
 */
package ocsp.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpResponse {

    /**
     * The header name is the shortest printable-ASCII run before the first colon, and the value
     * skips leading spaces or tabs, e.g. "Content-Length: 42" gives name "Content-Length" and
     * value "42".
     */
    private static final Pattern headerPattern = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
    /**
     * Needs a space on both sides of exactly three digits, so "HTTP/1.1 200 OK" matches but
     * "HTTP/1.1 200" with no reason phrase does not.
     */
    private static final Pattern statusLinePattern = Pattern.compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
    /**
     * Leading hex digits are the size and group 2 swallows any chunk extension, so "1a;name=v"
     * yields 26.
     */
    private static final Pattern chunkSizePattern = Pattern.compile("^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);

    private String statusLine = null;
    private int statusCode = -1;
    private byte[] body = new byte[0];
    /**
     * Keys are lower-cased header names, so lookups below use lower case; a repeated header keeps
     * its last value.
     */
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    private final SocketInputStream input;

    /**
     * HTTPレスポンスを取得します。
     * 
     * @param input
     */
    HttpResponse(SocketInputStream input) {
        this.input = input;
        readResponse();
    }

    private void readResponse() {
        try {
            statusLine = readLine();
            statusCode = parseStatusCode(statusLine);
            headers.putAll(readHeaders());
            String contentLength = headers.get("content-length");

            // Content-Length takes precedence; Transfer-Encoding is consulted only when
            // Content-Length is absent or empty.
            if (contentLength != null && !"".equals(contentLength)) {
                int iLength = Integer.parseInt(contentLength);
                // A length of 0 keeps the empty default body.
                if (iLength > 0) {
                    body = readFixed(iLength);
                }
            } else {
                String hTransfer = headers.get("transfer-encoding");
                if (hTransfer != null && "chunked".equals(hTransfer.toLowerCase())) {
                    body = readChunked();
                }
            }
        } catch (IOException e) {
            Logger.log("HTTP response:" + statusLine);
            Logger.log("HTTP parse fail:" + e);
        } finally {
            // Runs on both the success and the failure path so the stream's selector is released;
            // readChunked may already have closed it.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /*
     * 指定されたストリームから、最大bufferサイズのデータを読み込みます。
     * 
     * @param buffer データの格納先となるByte型配列
     * @return 読み込まれたバイト数
     * @throws IOException
     */
    private int readBytes(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    private int readBytesRange(byte[] buffer, int offset, int length) throws IOException {
        return input.read(buffer, offset, length);
    }

    /**
     * Appends each byte as one char until CR LF, which is dropped; a lone LF stays in the line.
     * End of stream returns what was gathered, possibly "", so "A\r\n" gives "A".
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int c = input.read();
            if (c == 0x0A && line.length() > 0 && line.charAt(line.length() - 1) == 0x0D) {
                line.deleteCharAt(line.length() - 1);
                return line.toString();
            } else if (c == -1) {
                return line.toString();
            } else {
                line.append((char) c);
            }
        }
    }

    /**
     * チャンクで返されるレスポンスを読みだします。
     * 
     * @throws IOException
     */
    private byte[] readChunked() throws IOException {
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();

        byte[] buffer = new byte[8 * 1024];
        while (true) {
            // Two types of string can be obtained when chunk size is read.
            String line = readLine();
            // An empty line, which readLine also returns at end of stream, ends the body.
            if ("".equals(line)) {
                break;
            }

            Matcher m = chunkSizePattern.matcher(line);
            if (!m.find()) {
                continue;
			}
            String strChunkSize = m.group(1);
            int chunkSize = Integer.parseInt(strChunkSize, 16);
            // A zero size marks the last chunk; trailer lines after it are not read.
            if (chunkSize <= 0) {
                break;
			}

            int size = 0;
            while (size < chunkSize) {
                // Asks only for the bytes still missing from this chunk so the next size line
                // stays in the stream, e.g. size 26 with 10 already read asks for 16.
                int readSize = readBytesRange(buffer, 0, chunkSize - size);
                if (readSize < 0) {
                    throw new IOException("Stream ended inside a chunk.");
                }
                size += readSize;
                Logger.log("chunk size =" + chunkSize + "[" + strChunkSize + "]");
                Logger.log("read size =" + size);
                bodyBuffer.write(buffer, 0, readSize);
            }
            // Skip blank line.
            readLine();
        }
        input.close();
        return bodyBuffer.toByteArray();
    }

    /**
     * Loops until exactly contentLength bytes are collected or the stream ends, whichever comes
     * first; a short body is returned as it is.
     */
    private byte[] readFixed(int contentLength) throws IOException {
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024]; // 8K buffer
        while (true) {
            int bytesRead = readBytes(buffer);
            if (bytesRead >= 0) {
                bodyBuffer.write(buffer, 0, bytesRead);
            }
            if (contentLength == bodyBuffer.size() || bytesRead < 0) {
                break;
            }
        }
        return bodyBuffer.toByteArray();
    }

    /**
     * Reads header lines up to the blank line that ends the header block; lines without a colon
     * are skipped.
     */
    private Map<String, String> readHeaders() throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();

        while (true) {
            String line = readLine();
            if (line.length() == 0) {
                break;
            }

            Matcher m = headerPattern.matcher(line);
            if (m.find()) {
                map.put(m.group(1).toLowerCase(), m.group(2));
            }
        }

        return map;
    }

    /**
     * HTTPヘッダーのステータス行からステータスコード値を取得します。
     * 
     * @param statusLine
     * @return
     */
    private int parseStatusCode(String statusLine) {
        if (statusLine == null) {
            return -1;
        }

        int statusCode;
        Matcher m = statusLinePattern.matcher(statusLine);

        // "HTTP/1.1 404 Not Found" gives protocol "HTTP/1.1" and 404; a protocol not starting with
        // HTTP/1., in any letter case, yields -1.
        if (m.find()) {
            if (!m.group(1).toUpperCase().startsWith("HTTP/1.")) {
                return -1;
            }

            statusCode = Integer.valueOf(m.group(2));
        } else {
            // Error
            statusCode = -1;
        }

        return statusCode;
    }

    byte[] getBody() {
        return body;
    }

    /**
     * The Location header value, or null when the response had none.
     */
    String getLocation() {
        return headers.get("location");
    }

    int getStatusCode() {
        return statusCode;
    }
}

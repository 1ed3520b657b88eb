/*
 * Sends a multipart/form-data POST over HttpURLConnection and returns the response body as text.
 * serverHttpURLConnect writes one part per map entry, using writeFileParams for values that are
 * maps of files and writeStringParams for everything else, then the closing delimiter from
 * paramsEnd. A 302 is followed once by rebuilding the request against the Location header; only a
 * 200 yields a body, and any other code returns null.
 */
package com.baidu.ant.task;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;

public class PostHttpConnectionHandler {
    private String sLineEnd = "\r\n";
    private String sHyphens = "--";
    /**
     * Each part starts with -- plus this value, and the body ends with -- plus this value plus --;
     * it has to match the boundary named in the Content-Type header.
     */
    private String sBoundary = "-----PhamilyHttpPost";

    /**
     * Writes the closing delimiter; it must come after all parts.
     */
    private void paramsEnd(DataOutputStream outputStream) throws IOException{
        outputStream.writeBytes(this.sHyphens + this.sBoundary + this.sHyphens + this.sLineEnd);
    }

    /**
     * Writes one file part per map entry, all under the field name paramsKey, and the map key is
     * written as the part's Content-Type. The filename is URL-encoded because writeBytes keeps
     * only the low byte of each char. File bytes are streamed in 10 KB chunks and followed by CRLF
     * before the next boundary.
     */
    private void writeFileParams(String paramsKey, Map<String, File> fileParams, DataOutputStream outputStream) throws Exception{
        FileInputStream fileInputStream = null;
        for(Entry<String, File> fileEntry : fileParams.entrySet()){

            outputStream.writeBytes(this.sHyphens + this.sBoundary + this.sLineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + paramsKey + "\"; filename=\""
                    + URLEncoder.encode(fileEntry.getValue().getName(),"UTF-8") + "\"" + this.sLineEnd);
            outputStream.writeBytes("Content-Type: " + fileEntry.getKey() + this.sLineEnd);
            outputStream.writeBytes(this.sLineEnd);

			/* 获取文件的字节流  */
            fileInputStream = new FileInputStream(fileEntry.getValue());

            byte[] buf = new byte[10240];
            int len = -1;
            try {
                while((len = fileInputStream.read(buf)) != -1){
                    outputStream.write(buf, 0, len);
                    outputStream.flush();
                }
            } finally {
                fileInputStream.close();
            }

            outputStream.writeBytes(this.sLineEnd);
        }
    }


    /**
     * The value is URL-encoded, so for example a b is sent as a+b and the receiver has to decode
     * it.
     */
    private void writeStringParams(String paramsKey, String value, DataOutputStream outputStream) throws IOException{
        outputStream.writeBytes(this.sHyphens + this.sBoundary + this.sLineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + paramsKey + "\"" + this.sLineEnd);
        outputStream.writeBytes(this.sLineEnd);
        outputStream.writeBytes(URLEncoder.encode(value,"UTF-8") + this.sLineEnd);
    }

    /**
     * timeout is in milliseconds and applies only to connecting. The connection is disconnected in
     * the finally block on every path, and I/O errors propagate to the caller.
     */
    public String serverHttpURLConnect(String actionUrl, Map<String, Object> params, int timeout) throws Exception {
        HttpURLConnection con = null;
        DataOutputStream outputStream = null;

        byte[] buf = new byte[10240];
        int len = -1;
        try {
            con = (HttpURLConnection) new URL(actionUrl).openConnection();
            con.setConnectTimeout(timeout);
            /* 允许Input、Output，不使用Cache */
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);

            con.setInstanceFollowRedirects(true);

            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.sBoundary);
            /* 设置DataOutputStream */
            outputStream = new DataOutputStream(con.getOutputStream());

            for(Entry<String, Object> entry : params.entrySet()){
                if(entry.getValue() instanceof Map){
                    writeFileParams(entry.getKey(), (Map)entry.getValue(), outputStream);
                }else{
                    writeStringParams(entry.getKey(), entry.getValue().toString(), outputStream);
                }
            }

            paramsEnd(outputStream);

            // Closing the output stream completes the request body; getResponseCode then waits for
            // the server's status.
            outputStream.flush();
            outputStream.close();
            int responseCode = con.getResponseCode();
            // Only one 302 is handled: the Location value is URL-decoded as gb2312, the whole body
            // is written again to the new URL, and that second connection does not follow further
            // redirects.
            if(responseCode == 302){
                String targetUrl = con.getHeaderField("location");
                targetUrl = URLDecoder.decode(targetUrl, "gb2312");
                con = (HttpURLConnection) new URL(targetUrl).openConnection();
                con.setConnectTimeout(timeout);
                /* 允许Input、Output，不使用Cache */
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setUseCaches(false);
                con.setInstanceFollowRedirects(false);
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.sBoundary);
                /* 设置DataOutputStream */
                outputStream = new DataOutputStream(con.getOutputStream());

                for(Entry<String, Object> entry : params.entrySet()){
                    if(entry.getValue() instanceof Map){
                        writeFileParams(entry.getKey(), (Map)entry.getValue(), outputStream);
                    }else{
                        writeStringParams(entry.getKey(), entry.getValue().toString(), outputStream);
                    }
                }

                paramsEnd(outputStream);
                outputStream.flush();
                outputStream.close();
                responseCode = con.getResponseCode();
            }
            // The body is read fully into memory before it is decoded.
            if(200 == responseCode){
                InputStream stream = con.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while(true){
                    len = stream.read(buf);
                    if(-1 == len)
                        break;
                    bytes.write(buf, 0, len);
                }
                String type = con.getContentType();
                // The charset is whatever follows charset= up to the next semicolon, e.g.
                // text/html; charset=GBK; x=1 gives GBK; without it UTF-8 is used.
                int charset = type == null ? -1 : type.indexOf("charset=");
                return bytes.toString(charset == -1 ? "UTF-8" : type.substring(charset + 8).split(";")[0].trim());
            }
        } finally {
            if (con != null)
                con.disconnect();
        }
        // Reached for any status other than 200 after the optional redirect.
        return null;
    }
}

package com.garvevik.wildboar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page of the stream's server (the stream URL's
 * scheme, host and port).
 */
class RemoteMetadataTask extends TrackInfoLoader<String> {

    RemoteMetadataTask(RemoteInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata read(String streamUrl) {
        try {
            URL stream = new URL(streamUrl);
            // getPort() is -1 when the stream URL names no port, and -1 here means the scheme's
            // default port. Any path or query of the stream is dropped.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server answers other clients with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
                return TrackMetadata.fromStatusPage(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            // A malformed URL, a network failure or a body that is not a status page all end here
            // as null, which the callback takes as unreadable.
            return null;
        }
    }
}

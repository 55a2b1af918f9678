package com.cylenix.pecellele;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 (version 2.3 or 2.4) tag of a track's file off the main thread. The listener is
 * told onStatus with code {@link #ERROR_READ} or {@link #ERROR_NO_TAG} when that fails, and then
 * onLoaded with the tag's text frames, or with null after a failure.
 */
public class TrackInfoLoader extends Thread {

    public interface Listener {
        void onLoaded(TrackInfo trackInfo);
        void onStatus(String message, int code);
    }

    /** The file could not be read. */
    static final int ERROR_READ = -1;
    /** The file holds no ID3v2.3 or ID3v2.4 tag. */
    static final int ERROR_NO_TAG = -3;

    private static final Charset[] ENCODINGS = {
        StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8
    };

    private final String path;
    private final Listener listener;

    TrackInfoLoader(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] header = new byte[10];
            in.readFully(header);
            int version = header[3];
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
                listener.onStatus("No ID3v2 tag in " + path, ERROR_NO_TAG);
            }
            else {
                byte[] tag = new byte[syncsafe(header, 6)];
                in.readFully(tag);
                info = new TrackInfo();
                // frames: a four-letter id, a size (syncsafe in 2.4) and two flag bytes
                for (int pos = 0; pos + 10 <= tag.length && tag[pos] != 0; ) {
                    String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
                    int size = (version == 4) ? syncsafe(tag, pos + 4)
                            : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16)
                              | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
                    pos += 10;
                    if (size <= 0 || pos + size > tag.length) {
                        break;
                    }
                    if (id.charAt(0) == 'T' && tag[pos] >= 0 && tag[pos] < ENCODINGS.length) {
                        String text = new String(tag, pos + 1, size - 1, ENCODINGS[tag[pos]]);
                        int end = text.indexOf('\0');
                        info.frames.put(id, (end >= 0) ? text.substring(0, end) : text);
                    }
                    pos += size;
                }
            }
        }
        catch (IOException e) {
            listener.onStatus(e.toString(), ERROR_READ);
        }
        listener.onLoaded(info);
    }

    /** Four bytes of seven bits each, most significant first. */
    private static int syncsafe(byte[] b, int pos) {
        return ((b[pos] & 0x7f) << 21) | ((b[pos + 1] & 0x7f) << 14) | ((b[pos + 2] & 0x7f) << 7) | (b[pos + 3] & 0x7f);
    }
}

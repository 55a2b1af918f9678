package com.cylenix.pecellele;

import java.util.HashMap;
import java.util.Map;

/**
 * The text frames of a track's ID3v2 tag, by frame id (TPE1, TALB, TCON, ...).
 */
public class TrackInfo {
    final Map<String, String> frames = new HashMap<String, String>();
}

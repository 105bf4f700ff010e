package com.xiaomi.xshare.media_player.helper;

import java.io.File;

public class AlbumManager {

    private AlbumManager() {
    }

    /**
     * Deletes the cached album art thumbnail of this album and artist, if there is one. It is
     * keyed like the album art: album in the title slot, with the artist.
     */
    public static void removeThumbArtCache(String album, String artist) {
        File thumbFile = MusicMetaManager.getFile(album, artist, MusicMetaManager.META_TYPE_THUMB);
        if (thumbFile != null) {
            thumbFile.delete();
        }
    }
}

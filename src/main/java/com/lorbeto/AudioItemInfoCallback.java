/*
 * Takes the result of a track-info request for one AudioItem and loads it into the owner's info
 * fields. Title and description come from the item; artist, album and genre come from the result,
 * or are empty when the result is null. It then rebuilds the info rows, marks the info ready,
 * cancels the pending request and calls showDialog(2).
 */
package com.lorbeto;

final class AudioItemInfoCallback implements TrackInfoListener {
    final Audioplayer_1619735003_e140670753 owner;
    final AudioItem item;

    AudioItemInfoCallback(Audioplayer_1619735003_e140670753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1619735003_e140670753.removeInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        // The comment is cleared on both branches, so a value left from an earlier track never
        // carries over.
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1619735003_e140670753.fillInfoDialogRows(this.owner);
        // infoReady is set only after fillInfoDialogRows, so the rows exist before the owner is
        // flagged ready.
        this.owner.infoReady = true;
        Audioplayer_1619735003_e140670753.cancelTrackInfoRequest(this.owner);
        this.owner.showDialog(2);
    }
}

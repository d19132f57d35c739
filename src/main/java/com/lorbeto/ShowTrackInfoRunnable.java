package com.lorbeto;

/**
 * Fills the info fields from the item alone, with artist, album, genre and comment blank, then
 * shows dialog 2.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1619735003_e140670753 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1619735003_e140670753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1619735003_e140670753.access$5300(this.owner);
        // Unlike AudioItemInfoCallback, this calls access$5500 before infoReady is set.
        Audioplayer_1619735003_e140670753.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1619735003_e140670753.access$5100(this.owner);
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}

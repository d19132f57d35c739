/*
 * When track info arrives, removes the earlier dialogs, copies the item's title and path and the
 * info's artist, album and genre onto outer, fills the info rows, cancels the pending request and
 * shows dialog 2.
 */
package com.lorbeto;

final class AudioItemInfoListener implements TrackInfoListener
{
  final Audioplayer_1619736153_a29567e4a7 outer;
  final AudioItem item;
  
  AudioItemInfoListener(Audioplayer_1619736153_a29567e4a7 base, AudioItem item)
  {
    this.outer = base;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    Audioplayer_1619736153_a29567e4a7.removeInfoDialog(outer);
    
    outer.title = item.title;
    // A null trackInfo leaves artist, album and genre as empty strings, not null.
    if (trackInfo != null)
    {
      outer.artist = trackInfo.artist;
      outer.album = trackInfo.album;
      outer.genre = trackInfo.genre;
    }
    else
    {
      outer.artist = "";
      outer.album = "";
      outer.genre = "";
    }
    outer.comment = "";
    outer.path = item.path;
    Audioplayer_1619736153_a29567e4a7.fillInfoDialogRows(outer);
    outer.dialogReady = true;
    Audioplayer_1619736153_a29567e4a7.cancelTrackInfoRequest(outer);
    outer.showDialog(2);
  }
}

/*
 * Fills the track info dialog from the item's title and path alone, leaving artist, album, genre
 * and comment empty, after removing earlier dialogs and cancelling any pending info request, then
 * shows it.
 */
package com.lorbeto;

final class TrackDialogRunnable implements Runnable
{
  final Audioplayer_1619736153_a29567e4a7 outer;
  final AudioItem item;
  
  TrackDialogRunnable(Audioplayer_1619736153_a29567e4a7 base, AudioItem item)
  {
    this.outer = base;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1619736153_a29567e4a7.removeInfoDialog(outer);
    Audioplayer_1619736153_a29567e4a7.cancelTrackInfoRequest(outer);
    outer.title = item.title;
    outer.artist = "";
    outer.album = "";
    outer.genre = "";
    outer.comment = "";
    outer.path = item.path;
    Audioplayer_1619736153_a29567e4a7.fillInfoDialogRows(outer);
    outer.dialogReady = true;
    outer.showDialog(2);
  }
}

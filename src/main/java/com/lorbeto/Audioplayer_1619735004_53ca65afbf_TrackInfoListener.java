/*
 * The track-info callback built by applyTrackDetails for one player and item: artist, album and
 * year come from the TrackInfo when it is present, title and file path come from the item, and the
 * rows are refilled before dialog 2 opens.
 */
package com.lorbeto;

final class Audioplayer_1619735004_53ca65afbf_TrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1619735004_53ca65afbf audioplayer;
  final AudioItem item;

  Audioplayer_1619735004_53ca65afbf_TrackInfoListener(Audioplayer_1619735004_53ca65afbf activity, AudioItem audioItem)
  {
    this.audioplayer = activity;
    this.item = audioItem;
  }

  /**
   * Null track info leaves artist, album and year as empty strings, not nulls. The comment is
   * always cleared. trackInfoReady is set before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1619735004_53ca65afbf.removeInfoDialog(this.audioplayer);
    this.audioplayer.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audioplayer.infoArtist = trackInfo.artist;
      this.audioplayer.infoAlbum = trackInfo.album;
      this.audioplayer.infoYear = trackInfo.year;
    }
    else
    {
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoYear = "";
    }
    this.audioplayer.infoComment = "";
    // infoFile takes the item's path in both cases.
    this.audioplayer.infoFile = this.item.path;
    Audioplayer_1619735004_53ca65afbf.fillInfoDialogRows(this.audioplayer);
    this.audioplayer.trackInfoReady = true;
    // The request is ended last, just before showDialog(2) and after trackInfoReady is set.
    Audioplayer_1619735004_53ca65afbf.cancelTrackInfoRequest(this.audioplayer);
    this.audioplayer.showDialog(2);
  }
}

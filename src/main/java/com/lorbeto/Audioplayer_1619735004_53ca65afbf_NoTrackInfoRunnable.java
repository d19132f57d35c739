/*
 * The no-info callback that applyTrackDetails gives showDetails, bound to one player and one item;
 * it clears the info fields, keeps only the item's title and path, and opens dialog 2.
 */
package com.lorbeto;

final class Audioplayer_1619735004_53ca65afbf_NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1619735004_53ca65afbf audioplayer;
  final AudioItem item;

  Audioplayer_1619735004_53ca65afbf_NoTrackInfoRunnable(Audioplayer_1619735004_53ca65afbf activity, AudioItem audioItem)
  {
    this.audioplayer = activity;
    this.item = audioItem;
  }

  /**
   * Fills the same fields as the track-info callback, using only the item's title and path. Every
   * other field is left empty, and dialog 2 is still shown.
   */
  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1619735004_53ca65afbf.removeInfoDialog(this.audioplayer);
    // The request is ended before the fields are written; the track-info listener ends it after
    // filling the rows.
    Audioplayer_1619735004_53ca65afbf.cancelTrackInfoRequest(this.audioplayer);
    this.audioplayer.infoTitle = this.item.title;
    this.audioplayer.infoArtist = "";
    this.audioplayer.infoAlbum = "";
    this.audioplayer.infoYear = "";
    this.audioplayer.infoComment = "";
    this.audioplayer.infoFile = this.item.path;
    Audioplayer_1619735004_53ca65afbf.fillInfoDialogRows(this.audioplayer);
    // Set before showDialog(2), so it is true while that runs.
    this.audioplayer.trackInfoReady = true;
    this.audioplayer.showDialog(2);
  }
}

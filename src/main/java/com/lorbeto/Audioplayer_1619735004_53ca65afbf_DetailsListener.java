/*
 * Returned by the player's createDetailsListener for one item; onDetails forwards to
 * applyTrackDetails, while onError may set the player's errorMessage and does nothing else.
 */
package com.lorbeto;

/**
 * Details callback bound to one activity and one item.
 */
final class Audioplayer_1619735004_53ca65afbf_DetailsListener
  implements TrackDetailsLoader.DetailsListener
{
  final Audioplayer_1619735004_53ca65afbf audioplayer;
  final AudioItem item;

  Audioplayer_1619735004_53ca65afbf_DetailsListener(Audioplayer_1619735004_53ca65afbf activity, AudioItem audioItem)
  {
    this.audioplayer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onDetails(TrackDetails details)
  {
    // The details object is forwarded as received, with no null check here.
    Audioplayer_1619735004_53ca65afbf.applyTrackDetails(this.audioplayer, this.item, details);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; other failure codes are ignored.
    if ((code == -3) || (code == -1))
      this.audioplayer.errorMessage = message;
  }
}

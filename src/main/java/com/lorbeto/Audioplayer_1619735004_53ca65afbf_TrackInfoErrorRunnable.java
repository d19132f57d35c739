/*
 * The error callback that applyTrackDetails gives showDetails; it leaves every info field and
 * trackInfoReady as they were and only shows a long toast.
 */
package com.lorbeto;

import android.widget.Toast;

final class Audioplayer_1619735004_53ca65afbf_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1619735004_53ca65afbf audioplayer;

  Audioplayer_1619735004_53ca65afbf_TrackInfoErrorRunnable(Audioplayer_1619735004_53ca65afbf activity)
  {
    this.audioplayer = activity;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package com.lorbeto;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audioplayer_1619736153_a29567e4a7 outer;
  
  TrackInfoErrorRunnable(Audioplayer_1619736153_a29567e4a7 base)
  {
    this.outer = base;
  }
  
  @Override
  public final void run()
  {
    // Removes dialog 3 before the toast, as the success paths do.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}

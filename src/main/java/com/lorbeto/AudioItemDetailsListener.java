package com.lorbeto;

final class AudioItemDetailsListener implements TrackDetailsLoader.DetailsListener
{
  final Audioplayer_1619736153_a29567e4a7 outer;
  final AudioItem item;
  
  AudioItemDetailsListener(Audioplayer_1619736153_a29567e4a7 base, AudioItem item)
  {
    this.outer = base;
    this.item = item;
  }
  
  @Override
  public final void onDetails(TrackDetails details)
  {
    Audioplayer_1619736153_a29567e4a7.applyTrackDetails(outer, item, details);
  }
  
  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    // Only codes -3 and -1 store the message on outer. Errors with any other code are dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      outer.errorMessage = errorMessage;
    }
  }
}

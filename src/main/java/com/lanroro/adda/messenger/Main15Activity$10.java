package com.lanroro.adda.messenger;

import android.support.v7.graphics.Palette;

/**
 * Palette listener whose onGenerated ignores the result entirely.
 */
class Main15Activity$10 implements Palette.PaletteAsyncListener {
  @Override
  public void onGenerated(Palette palette) {}
}

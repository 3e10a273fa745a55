// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// DirectGraphics drawn with MIDP's own Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics graphics) {
    return new DirectGraphics() {
      public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        // Alpha is dropped, so triangles are always opaque, unlike Nokia's ARGB blending.
        graphics.setColor(argbColor & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
      }
    };
  }
}

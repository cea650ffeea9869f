/*
 * Static drawing, math and sound helpers for a MIDP canvas. It provides table-based fixed-point
 * sine and cosine, and a translucent tint drawn from a shared ARGB buffer in horizontal bands. It
 * also draws text in three ways: split into lines, laid out one character per grid cell, or
 * outlined. Sound calls go to one lazily created SoundPlayer, while soundOn and lastMusicId
 * together decide whether music plays and what resumeMusic replays. The static initializer sets up
 * the font metrics, the sine table and the default band height.
 */
package rpg.basic.util;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import module.sound.SoundPlayer;

import rpg.basic.info.GameData;

public final class DrawUtil {
   private static Random random = new Random();
   /**
    * Face 0, style 0 and size 8 are the system face, plain style and small size.
    */
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final int cjkCharWidth;
   public static final int lineHeight;
   // Height of the soft-key strip at the bottom of the screen (y 295 to 320 on a 320 high screen)
   public static final int softKeyHeight = 25;
   public static int counter;
   // Sine of 0..90 degrees scaled by 1024
   private static final int[] SIN_TABLE;
   public static int stripHeight;
   public static int tintColor;
   public static int tintAlpha;
   /**
    * Holds stripHeight rows of GameData.count ARGB pixels, all in the current tint colour.
    */
   public static int[] buffer;
   private static SoundPlayer sound;
   private static boolean soundOn;
   private static int lastMusicId;
   private static StringBuffer textBuffer;

   /**
    * Leaves the clip set to the filled rectangle.
    */
   public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setClip(x, y, width, height);
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   /**
    * Clearing the sign bit keeps the remainder in 0 to bound-1; otherwise a negative value can
    * give a negative result.
    */
   public static final int randomInt(int bound, boolean nonNegative) {
      int value = random.nextInt();
      if(nonNegative) {
         value &= Integer.MAX_VALUE;
      }

      return value % bound;
   }

   public static final int sinScaled(int degrees) {
      int angle = degrees % 360;
      if(angle < 0) {
         angle = 360 + angle;
      }

      // Folds the angle into the first quadrant: 200 gives -SIN_TABLE[20], which is -350, and -30
      // becomes 330, which gives -511.
      return angle <= 90?SIN_TABLE[angle]:(angle <= 180?SIN_TABLE[180 - angle]:(angle <= 270?-SIN_TABLE[angle - 180]:-SIN_TABLE[360 - angle]));
   }

   public static final int cosScaled(int degrees) {
      return sinScaled(90 + degrees);
   }

   // Maps a 0..100 percentage to a 0..255 alpha value
   public static int percentToAlpha(int percent) {
      // The constant 261120 is 255 times 1024, so 50 percent gives 130560 >> 10, which is 127.
      return 261120 * percent / 100 >> 10;
   }

   /**
    * The buffer is created on first use, then refilled only when the colour or the alpha changes.
    * The alpha goes into the top byte.
    */
   public static void setTint(int color, int alphaPercent) {
      if(buffer == null || buffer.length < 1) {
         buffer = new int[GameData.count * stripHeight];
      }

      if(tintColor != color || tintAlpha != alphaPercent) {
         tintColor = color;
         tintAlpha = alphaPercent;
         color |= percentToAlpha(alphaPercent) << 24;
         if(buffer[0] != color) {
            for(int i = 0; i < buffer.length; ++i) {
               buffer[i] = color;
            }

         }
      }
   }

   /**
    * Uses GameData.count as the scan length, which matches the row width of buffer.
    */
   public static void drawTinted(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      drawTintedStrip(g, 0, GameData.count, x, y, width, height, true);
   }

   // Draws the tint buffer in strips of at most stripHeight rows
   public static void drawTintedStrip(Graphics g, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      // Negative x or y is clipped to zero. The same buffer rows are then drawn again for every
      // band: a height of 70 with stripHeight 30 draws bands at 0, 30 and 60, and the last one is
      // 10 rows high.
      if(width > 0 && height > 0 && x + width > 0 && y + height > 0) {
         if(x < 0) {
            width += x;
            x = 0;
         }

         if(y < 0) {
            height += y;
            y = 0;
         }

         if(height >= stripHeight) {
            for(int row = 0; row < height; row += stripHeight) {
               if(row + stripHeight > height) {
                  g.drawRGB(buffer, offset, scanLength, x, y + row, width, height - row, processAlpha);
               } else {
                  g.drawRGB(buffer, offset, scanLength, x, y + row, width, stripHeight, processAlpha);
               }
            }

         } else {
            g.drawRGB(buffer, offset, scanLength, x, y, width, height, processAlpha);
         }
      }
   }

   private DrawUtil() {
   }

   public static final int getBgmId() {
      return 7;
   }

   public static final void initSounds(String[] names) {
      sound = SoundPlayer.create(getBgmId(), names);
   }

   public static final boolean isSoundOn() {
      return soundOn;
   }

   public static final void setSoundOn(boolean on) {
      if(sound != null) {
         soundOn = on;
         sound.setEnabled(on);
      }
   }

   public static final void toggleSound() {
      if(sound != null) {
         soundOn = !soundOn;
      }
   }

   /**
    * The id is stored even while sound is off, so resumeMusic can play it later.
    */
   public static final void playMusicId(int musicId, int loopCount) {
      lastMusicId = musicId;
      if(soundOn) {
         playSound(musicId, loopCount);
      } else {
         stopSound();
      }

   }

   /**
    * A negative id only stops the current sound.
    */
   public static final void playSound(int soundId, int loopCount) {
      if(sound != null) {
         sound.stop();
         if(soundId >= 0) {
            sound.play(soundId, loopCount);
         }

      }
   }

   public static final void stopSound() {
      if(sound != null) {
         sound.stop();
      }
   }

   /**
    * Turning the volume to zero only clears the flag. Raising it from zero sets the flag and
    * replays the last music looped.
    */
   public static final void setVolume(int volume) {
      if(sound != null) {
         sound.setVolume(volume);
         if(volume <= 0 && isSoundOn()) {
            toggleSound();
         }

         if(volume > 0 && !isSoundOn()) {
            toggleSound();
            resumeMusic();
         }

      }
   }

   public static final void resumeMusic() {
      playMusicId(lastMusicId, -1);
   }

   private static final void clearText() {
      int length = textBuffer.length();
      textBuffer.delete(0, length);
   }

   /**
    * The same cleared instance is shared by all callers, so its contents last only until the next
    * call.
    */
   public static final StringBuffer getTextBuffer() {
      clearText();
      return textBuffer;
   }

   // Draws CR LF separated lines, skipping the first skipLines lines; returns true when the text end was reached
   public static boolean drawWrappedText(Graphics g, String text, int skipLines, int maxLines, int x, int y, int lineSpacing, int anchor) {
      int start = 0;
      int drawn = 0;

      int lineEnd;
      do {
         // Each line break is assumed to be two characters, because start jumps to lineEnd + 2.
         lineEnd = text.indexOf('\r', start);
         if(--skipLines < 0) {
            --maxLines;
            if(lineEnd == -1) {
               g.drawString(text.substring(start), x, y, anchor);
            } else {
               g.drawString(text.substring(start, lineEnd), x, y, anchor);
            }

            y += lineSpacing;
         }

         start = lineEnd + 2;
      } while(lineEnd >= 0 && maxLines > 0);

      // Skipped lines do not use up maxLines. The result is false when the loop stopped on
      // maxLines with a break still ahead.
      return lineEnd < 0;
   }

   public static final boolean drawCharGridAt(Graphics g, int x, int y, int cellWidth, int rowHeight, String text, int start, int perRow, int maxRows, int color) {
      return drawCharGrid(g, x, y, cellWidth, rowHeight, text, start, perRow, maxRows, color);
   }

   /**
    * Centres each character in a cellWidth cell, anchored left and top. Rows wrap when the
    * absolute index is a multiple of perRow, so start 5 with perRow 4 fills the first row with
    * only three characters. Returns true once the whole text has been drawn.
    */
   public static final boolean drawCharGrid(Graphics g, int x, int y, int cellWidth, int rowHeight, String text, int start, int perRow, int maxRows, int color) {
      g.setColor(color);
      int length = text.length();
      int charX = x;
      int charY = y;
      int index = start;

      while(index < length && maxRows > 0) {
         char ch = text.charAt(index);
         g.drawChar(ch, charX + (cellWidth - g.getFont().charWidth(ch) >> 1), charY, 4 | 16);
         if(++index % perRow == 0) {
            --maxRows;
            charX = x;
            charY += rowHeight;
         } else {
            charX += cellWidth;
         }
      }

      return index >= length;
   }

   public static String[] splitString(String text, int chunkLength) {
      // Rounds up, so a length of 10 in chunks of 4 gives three parts, the last with two
      // characters.
      String[] parts = new String[text.length() % chunkLength == 0?text.length() / chunkLength:text.length() / chunkLength + 1];

      for(int i = 0; i < parts.length; ++i) {
         if((i + 1) * chunkLength > text.length()) {
            parts[i] = text.substring(i * chunkLength, text.length());
         } else {
            parts[i] = text.substring(i * chunkLength, (i + 1) * chunkLength);
         }
      }

      return parts;
   }

   /**
    * Draws the text at all eight one-pixel offsets in the outline colour, then once in the middle.
    * The clip is reset to 0, 0, GameData.count, GameData.index.
    */
   public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int color) {
      g.setClip(0, 0, GameData.count, GameData.index);
      g.setColor(outlineColor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   static {
      cjkCharWidth = font.charWidth('\u4ed9');
      lineHeight = font.getHeight();
      counter = 0;
      SIN_TABLE = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
      // Number of rows in buffer, and so the band height used by drawTintedStrip.
      stripHeight = 30;
      // With -1, a resumeMusic call made before any music has played only stops the sound.
      lastMusicId = -1;
      textBuffer = new StringBuffer();
   }
}

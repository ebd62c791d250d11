import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   static boolean globalFlag = false;
   private static boolean internalFlag = false;
   private static String[] statLabels = new String[]{
      "Ti\u1ec1n", "C\u00e2\u0301p", "Kinh nghi\u1ec7m", "Ma\u0301u", "Mana", "Ph\u00f2ng thu\u0309"
   };
   private static String[] menuLabels = null;
   private static String[] slotNames;
   private static String[] shopTitles;
   private static String[] shopItemOptions;
   private static String[] ownItemOptions;
   private static String[] bagItemOptions;
   private static String[] equippedItemOptions;
   private static String[][] gearInfo;
   private static String[][] itemInfo;
   private static byte[] gearDrops;
   private static byte[] itemDrops;
   private static byte shopPanel;
   static boolean[] stateFlags;
   private static byte shopMode;
   static byte gameState;
   static final Font font;
   static final int lineHeight;
   public static int screenWidth;
   public static int screenHeight;
   static Random random;
   private static Image portraitImage;
   private static Image digitsImage;
   private static Image[] slotImages;
   private static Image[] cursorImages;
   private static Image itemIcons;
   private static Image gearIcons;
   private static PlayerState player;
   private static int effectCount;
   private static Effect[] effects;
   private static int frameCount;
   boolean levelUp = false;
   private static String[] messageLines;
   private static int textAreaHeight;
   public static int softKeyLayout;
   /**
    * Panel-relative positions of the seven slots: four worn-gear slots, then three gear-bag slots.
    */
   private int[] slotX = {68, 21, 67, 114, 45, 74, 103};
   private int[] slotY = {18, 48, 83, 46, 145, 145, 145};
   /**
    * Panel-relative position of the slot-name label.
    */
   private int X = 72;
   private int Y = 55;
   private static byte[] equippedItems;
   private static byte[] gearBag;
   private static byte[] itemBag;
   private static byte[] shopItems;
   private static int equipCursor;
   private static int gearIndex;
   private static int gearOffset;
   private static int bagScroll;
   private static int bagCursor;
   private static int optionCursor;
   private static int leftCursor;
   private static int leftScroll;
   private static int rightCursor;
   private static int rightScroll;
   private int scrollOffset = 0;
   /**
    * Pixels moved per scroll step. Negative values move the text up.
    */
   private int scrollStep = -4;

   // Draws a tiled frame (corners, edges) and then the content of the current screen.
   public final void drawPanel(Graphics g, Image[] frames, int x, int y, int width, int height) {
      g.setColor(9207079);
      g.fillRect(x, y, width, height);

      // The top edge shows the upper half of frames[1] and the bottom edge shows its lower half.
      for (int col = 0; col < width / frames[1].getWidth(); col++) {
         g.setClip(x + col * frames[1].getWidth(), y, frames[1].getWidth(), frames[1].getHeight() / 2);
         g.drawImage(frames[1], x + col * frames[1].getWidth(), y, 20);
         g.setClip(
            x + col * frames[1].getWidth(),
            y + height - frames[1].getHeight() / 2,
            frames[1].getWidth(),
            frames[1].getHeight() / 2
         );
         // Drawing the full tile height above the bottom edge puts its lower half inside the clip.
         // A width that is not a multiple of the tile width leaves a strip covered only by the
         // fill.
         g.drawImage(frames[1], x + col * frames[1].getWidth(), y + height - (frames[1].getHeight() / 2 << 1), 20);
      }

      // The left edge shows the left half of frames[2]. The right edge shifts the tile so that
      // only its right half falls in the clip.
      for (int row = 0; row < height / (frames[1].getHeight() / 2); row++) {
         g.setClip(x, y + row * (frames[1].getHeight() / 2), frames[1].getWidth() / 2, frames[1].getHeight() / 2);
         g.drawImage(frames[2], x, y + row * (frames[1].getHeight() / 2), 20);
         g.setClip(
            x + width - frames[1].getWidth() / 2,
            y + row * (frames[1].getHeight() / 2),
            frames[1].getWidth() / 2,
            frames[1].getHeight() / 2
         );
         g.drawImage(
            frames[2], x + width - frames[1].getWidth() / 2 - frames[1].getWidth() / 2, y + row * (frames[1].getHeight() / 2), 20
         );
      }

      // Each corner is one quarter of frames[0], selected by clipping to half its width and
      // height.
      g.setClip(x, y, frames[0].getWidth() / 2, frames[0].getHeight() / 2);
      g.drawImage(frames[0], x, y, 20);
      g.setClip(x + width - frames[0].getWidth() / 2, y, frames[0].getWidth() / 2, frames[0].getHeight() / 2);
      g.drawImage(frames[0], x + width - frames[0].getWidth() / 2 - frames[0].getWidth() / 2, y, 20);
      g.setClip(x, y + height - frames[0].getHeight() / 2, frames[0].getWidth() / 2, frames[0].getHeight() / 2);
      g.drawImage(frames[0], x, y + height - frames[0].getHeight() / 2 - frames[0].getHeight() / 2, 20);
      g.setClip(
         x + width - frames[0].getWidth() / 2,
         y + height - frames[0].getHeight() / 2,
         frames[0].getWidth() / 2,
         frames[0].getHeight() / 2
      );
      g.drawImage(
         frames[0], x + width - frames[0].getWidth() / 2 - frames[0].getWidth() / 2, y + height - frames[0].getHeight() / 2 - frames[0].getHeight() / 2, 20
      );
      switch (gameState) {
         case 16: {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(portraitImage, x + 10, y + (screenHeight - portraitImage.getHeight()) / 2 - 10, 20);
            g.setColor(16757760);
            g.drawString("Hero", x + 15, y + (screenHeight + portraitImage.getHeight()) / 2 - 10, 0);
            g.setColor(16771584);

            for (int row = 0; row < statLabels.length; row++) {
               g.drawString(statLabels[row], x + 30 + 8 + portraitImage.getWidth(), row * 20 + y + 60, 0);
            }

            // The digit strip holds 11 glyphs of equal width.
            int digitWidth = digitsImage.getWidth() / 11;
            int valueX = x + 30 + 12 + portraitImage.getWidth() + 60;
            int valueY = y + 60 + 3;
            drawNumber(g, player.gold + "", digitsImage, valueX, valueY, digitWidth);
            drawNumber(g, player.level + "", digitsImage, valueX, valueY + 20, digitWidth);
            drawNumber(g, player.exp + "", digitsImage, valueX, valueY + 40, digitWidth);
            drawNumber(g, player.hp + "", digitsImage, valueX, valueY + 60, digitWidth);
            drawNumber(g, player.mana + "", digitsImage, valueX, valueY + 80, digitWidth);
            drawNumber(g, player.defense + "", digitsImage, valueX, valueY + 100, digitWidth);
            break;
         }
         case 17:
         case 18:
         case 27: {
            int gearColumns = gearIcons.getWidth() / 24;

            for (int slot = 0; slot < this.slotX.length; slot++) {
               int slotLeft = x + this.slotX[slot];
               int slotTop = y + this.slotY[slot];
               g.setClip(slotLeft, slotTop, slotImages[0].getWidth(), slotImages[0].getWidth());
               g.drawImage(slotImages[0], slotLeft, slotTop, 20);
               // The cursor blinks: it shows for two frames, then hides for two.
               if (frameCount / 2 % 2 == 0 && gameState == 17) {
                  if (equipCursor < 4 && slot == equipCursor) {
                     g.drawImage(cursorImages[0], slotLeft, slotTop, 20);
                  } else if (equipCursor >= 4 && slot == 4 + (gearIndex - gearOffset)) {
                     g.drawImage(cursorImages[0], slotLeft, slotTop, 20);
                  }
               }

               // The first four slots show worn gear, the rest show the gear bag
               if (slot < 4 && equippedItems[slot] >= 1 || slot >= 4 && gearBag[slot - 4] >= 1) {
                  byte icon;
                  if (slot < 4 && equippedItems[slot] >= 1) {
                     icon = equippedItems[slot];
                  } else {
                     icon = gearBag[slot - 4];
                  }

                  int iconX = slotLeft + (slotImages[0].getWidth() - 24) / 2;
                  int iconY = slotTop + (slotImages[0].getHeight() - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  // Icon numbers start at 1 and 0 means an empty slot. The sheet is cut into 24x24
                  // cells, and the sheet is shifted so that cell (icon - 1) lands under the 24x24
                  // clip. With 4 columns, icon 7 is cell 6 at column 2, row 1, so the sheet is
                  // drawn 48 px left and 24 px up.
                  g.drawImage(gearIcons, iconX - 24 * ((icon - 1) % gearColumns), iconY - 24 * ((icon - 1) / gearColumns), 20);
               }
            }

            g.setClip(x + this.X, y + this.Y, 50, 30);
            drawOutlinedText(
               g,
               slotNames[equipCursor > slotNames.length - 1 ? slotNames.length - 1 : equipCursor],
               x + this.X,
               y + this.Y,
               13434624,
               4866324,
               20
            );
            break;
         }
         case 19:
         case 20: {
            int iconColumns = itemIcons.getWidth() / 24;
            g.setClip(0, 0, screenWidth, screenHeight);
            // Centres a 3x3 grid horizontally. bagCursor - bagScroll * 3 gives the cursor's cell
            // within the visible rows.
            int gridLeft = (screenWidth - slotImages[0].getWidth() * 3) / 2;

            for (int cell = 0; cell < 9; cell++) {
               int cellX = x + gridLeft + slotImages[0].getWidth() * (cell % 3);
               int cellY = y + 60 + slotImages[0].getHeight() * (cell / 3);
               g.setClip(cellX, cellY, slotImages[0].getWidth(), slotImages[0].getHeight());
               g.drawImage(slotImages[0], cellX, cellY, 20);
               if (gameState == 19 && bagCursor - bagScroll * 3 == cell && frameCount / 2 % 2 == 0) {
                  g.drawImage(cursorImages[0], cellX, cellY, 20);
               }

               if (itemBag[cell] >= 1) {
                  int iconX = cellX + (slotImages[0].getWidth() - 24) / 2;
                  int iconY = cellY + (slotImages[0].getHeight() - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  g.drawImage(itemIcons, iconX - 24 * ((itemBag[cell] - 1) % iconColumns), iconY - 24 * ((itemBag[cell] - 1) / iconColumns), 20);
               }
            }
            break;
         }
         case 21:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(13434624);
            // Messages are drawn only once the panel top is at or below 0.
            if (y >= 0) {
               for (int line = 0; line < messageLines.length; line++) {
                  g.drawString(messageLines[line], screenWidth >> 1, line * 20 + (screenHeight >> 1) - 20, 17);
               }
            }
            break;
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 28: {
            int iconColumns = itemIcons.getWidth() / 24;
            byte icon = 0;
            g.setClip(x, y, screenWidth, 60);
            // shopMode 23 selects the second title. Every other mode uses the first.
            if (shopMode == 22) {
               icon = 0;
            } else if (shopMode == 23) {
               icon = 1;
            }

            drawOutlinedText(g, shopTitles[icon], x + (screenWidth - font.stringWidth(shopTitles[icon])) / 2, y + 10, 13434624, 4866324, 20);
            g.setColor(2279665);
            g.drawString("Ti\u1ec1n", x + 15, y + 40, 0);
            drawNumber(g, player.gold + "", digitsImage, x + 15 + 40 + 5, y + 40 + 2, 7);
            int cellWidth = slotImages[0].getWidth();
            int cellHeight = slotImages[0].getHeight();

            // Left grid: the player's own items
            for (int cell = 0; cell < 6; cell++) {
               int cellX = x + 10 + cell % 2 * cellWidth;
               int cellY = y + 60 + cell / 2 * cellHeight;
               g.setClip(cellX, cellY, cellWidth, cellHeight);
               g.drawImage(slotImages[0], cellX, cellY, 20);
               // Rows are two cells wide, so the cursor's visible cell is leftCursor - 2 *
               // leftScroll.
               if ((gameState == 22 || gameState == 23) && shopPanel == 0 && leftCursor - (leftScroll << 1) == cell && frameCount / 2 % 2 == 0) {
                  g.drawImage(cursorImages[0], cellX, cellY, 20);
               }

               if (shopMode == 22) {
                  icon = itemBag[cell];
               } else if (shopMode == 23) {
                  icon = gearBag[cell];
               }

               if (icon >= 1) {
                  int iconX = cellX + (cellWidth - 24) / 2;
                  int iconY = cellY + (cellHeight - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  g.drawImage(itemIcons, iconX - 24 * ((icon - 1) % iconColumns), iconY - 24 * ((icon - 1) / iconColumns), 20);
               }
            }

            // Right grid: the shop's items
            for (int cell = 0; cell < 6; cell++) {
               int cellX = x + 100 + cell % 2 * cellWidth;
               int cellY = y + 60 + cell / 2 * cellHeight;
               g.setClip(cellX, cellY, cellWidth, cellHeight);
               g.drawImage(slotImages[0], cellX, cellY, 20);
               if ((gameState == 22 || gameState == 23) && shopPanel == 1 && rightCursor - (rightScroll << 1) == cell && frameCount / 2 % 2 == 0) {
                  g.drawImage(cursorImages[0], cellX, cellY, 20);
               }

               if (shopItems[cell] >= 1) {
                  int iconX = cellX + (cellWidth - 24) / 2;
                  int iconY = cellY + (cellHeight - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  g.drawImage(itemIcons, iconX - 24 * ((shopItems[cell] - 1) % iconColumns), iconY - 24 * ((shopItems[cell] - 1) / iconColumns), 20);
               }
            }
            break;
         }
         default:
            break;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(16777215);
      // Soft-key labels are hidden while the panel sits 20 px or more above the screen.
      if (y > -20) {
         g.setClip(0, 0, 240, 320);
         // Layout 1 shows only the back label, at the left. Otherwise back goes at the right and
         // confirm at the left. Each label is drawn in black 1 px down-right first as a shadow.
         if (softKeyLayout == 1) {
            g.setColor(0);
            g.drawString("Quay tr\u1edf l\u1ea1i", 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("Quay tr\u1edf l\u1ea1i", 0, this.getHeight() - 22, 0);
         } else {
            g.setColor(0);
            g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44, this.getHeight() - 22, 0);
            g.setColor(0);
            g.drawString("X\u00e1c \u0111\u1ecbnh", 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("X\u00e1c \u0111\u1ecbnh", 0, this.getHeight() - 22, 0);
         }
      }
   }

   // Reads a big-endian int from the first four bytes.
   public static int bytesToInt(byte[] bytes) {
      // Only the first byte is left unmasked, because shifting it by 24 pushes its sign bits out
      // anyway. The other bytes are masked with 255 so that a negative byte does not sign-extend
      // over the higher bits. For example, {0, 0, 1, -1} gives 256 + 255 = 511. The array needs at
      // least four bytes.
      return bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
   }

   /**
    * Fills the whole screen, draws scrolling text clipped to the box, then draws the detail view
    * for the current state. The caller's colour is restored at the end.
    */
   private void drawTextBox(Graphics g, String[] lines, int x, int y, int width, int height) {
      g.setColor(15590082);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int previousColor = g.getColor();
      g.setColor(5001569);
      if (gameState == 3) {
         g.setClip(x, y + 5, width, height - 30);
         // Scrolls up 2 px per frame while the text is taller than the screen, and undoes any step
         // that would make it fit. With 20 lines of 15 px on a 320 px screen, the offset stops at
         // -8.
         if (30 + lineHeight * lines.length > screenHeight - this.scrollOffset) {
            this.scrollOffset -= 2;
            if (30 + lineHeight * lines.length <= screenHeight - this.scrollOffset) {
               this.scrollOffset += 2;
            }
         }

         for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], x + 4, y + this.scrollOffset + 5 + line * lineHeight, 20);
         }
      } else {
         g.setClip(x + 2, y + 26, width - 4, textAreaHeight - 26);
         // Scroll the text upwards every other frame until it has passed the visible area
         if (frameCount % 2 == 0) {
            this.scrollOffset = this.scrollOffset + this.scrollStep;
            if (messageLines.length * lineHeight <= textAreaHeight - 26) {
               if (this.scrollOffset < -(textAreaHeight - 26)) {
                  this.scrollOffset -= this.scrollStep;
               }
            } else if (this.scrollOffset < -messageLines.length * lineHeight) {
               this.scrollOffset -= this.scrollStep;
            }
         }

         for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], x + 5, y + textAreaHeight + this.scrollOffset + line * lineHeight, 20);
         }
      }

      // Frames the 24x24 icon box for the detail screens.
      if (gameState == 18 || gameState == 20 || gameState == 24 || gameState == 25) {
         g.setClip(x + 2, y + 2, 26, 26);
         g.setColor(4866324);
         g.fillRect(x + 2, y + 2, 24, 24);
         g.setColor(255);
         g.drawRect(x + 2, y + 2, 24, 24);
      }

      int iconIndex = 0;
      switch (gameState) {
         case 18: {
            int gearColumns = gearIcons.getWidth() / 24;
            int gearIcon;
            if (equipCursor < 4) {
               // Converts the 1-based icon to a 0-based index into the sheet and gearInfo. The
               // selected slot must not be empty, or the index becomes -1.
               gearIcon = equippedItems[equipCursor] - 1;
            } else {
               gearIcon = gearBag[gearIndex - gearOffset] - 1;
            }
            g.drawImage(gearIcons, x + 2 - gearIcon % gearColumns * 24, y + 2 - gearIcon / gearColumns * 24, 20);
            g.setClip(x, y, width, height);
            g.setColor(65280);
            // Gear names are in column 1 of gearInfo, while item names are in column 0 of
            // itemInfo.
            g.drawString(gearInfo[gearIcon][1], x + 2 + 24 + 10, y + 2, 20);
            String[] options = equippedItemOptions;
            if (equipCursor >= 4) {
               options = bagItemOptions;
            }

            for (int option = 0; option < options.length; option++) {
               g.setColor(4866324);
               int blink = 0;
               if (optionCursor == option) {
                  g.setColor(65280);
                  blink = frameCount / 2 % 2;
               }

               // Option 0 is drawn at the left edge and option 1 ends at the right edge (x + width
               // - its width), so this layout only has room for two options. The selected option
               // shifts by 1 px on alternate frame pairs.
               g.drawString(
                  options[option],
                  x
                     + 5
                     + option * (width - font.stringWidth(options[option]) - 5)
                     + blink,
                  y + height - lineHeight - 4,
                  20
               );
            }
            break;
         }
         case 20: {
            int iconColumns = itemIcons.getWidth() / 24;
            int itemIcon = itemBag[bagCursor - bagScroll * 3] - 1;
            g.drawImage(itemIcons, x + 2 - itemIcon % iconColumns * 24, y + 2 - itemIcon / iconColumns * 24, 20);
            g.setClip(x, y, width, height);
            g.setColor(65280);
            g.drawString(itemInfo[itemIcon][0], x + 2 + 24 + 10, y + 2, 20);

            for (int option = 0; option < bagItemOptions.length; option++) {
               g.setColor(65280);
               int blink = 0;
               if (optionCursor == option) {
                  g.setColor(0);
                  blink = frameCount / 2 % 2;
               }

               g.drawString(
                  bagItemOptions[option],
                  x
                     + 5
                     + option * (width - font.stringWidth(bagItemOptions[option]) - 5)
                     + blink,
                  y + height - lineHeight - 4,
                  20
               );
            }
            break;
         }
         case 24:
         case 25: {
            int iconColumns = itemIcons.getWidth() / 24;
            if (gameState == 24) {
               if (shopMode == 22) {
                  iconIndex = itemBag[leftCursor - (leftScroll << 1)] - 1;
               } else if (shopMode == 23) {
                  iconIndex = gearBag[leftCursor - (leftScroll << 1)] - 1;
               }
            } else if (gameState == 25) {
               iconIndex = shopItems[rightCursor - (rightScroll << 1)] - 1;
            }

            g.drawImage(itemIcons, x + 2 - iconIndex % iconColumns * 24, y + 2 - iconIndex / iconColumns * 24, 20);
            g.setClip(x, y, width, height);
            g.setColor(65280);
            // Stays empty for shop modes other than 22 and 23.
            String name = "";
            if (shopMode == 22) {
               name = itemInfo[iconIndex][0];
            } else if (shopMode == 23) {
               name = gearInfo[iconIndex][1];
            }

            g.drawString(name, x + 2 + 24 + 10, y + 2, 20);
            String[] options = ownItemOptions;
            if (gameState == 25) {
               options = shopItemOptions;
            }

            for (int option = 0; option < options.length; option++) {
               g.setColor(65280);
               int blink = 0;
               if (optionCursor == option) {
                  g.setColor(0);
                  blink = frameCount / 2 % 2;
               }

               g.drawString(
                  options[option],
                  x
                     + 5
                     + option * (width - font.stringWidth(options[option]) - 5)
                     + blink,
                  y + height - lineHeight - 4,
                  20
               );
            }
            break;
         }
         default:
            break;
      }

      g.setClip(0, 0, 240, 320);
      if (softKeyLayout == 1) {
         g.setColor(0);
         g.drawString("Quay tr\u1edf l\u1ea1i", 1, this.getHeight() - 22 + 1, 0);
         g.setColor(13434624);
         g.drawString("Quay tr\u1edf l\u1ea1i", 0, this.getHeight() - 22, 0);
      } else {
         g.setColor(0);
         g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
         g.setColor(13434624);
         g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44, this.getHeight() - 22, 0);
         g.setColor(0);
         g.drawString("X\u00e1c \u0111\u1ecbnh", 1, this.getHeight() - 22 + 1, 0);
         g.setColor(13434624);
         g.drawString("X\u00e1c \u0111\u1ecbnh", 0, this.getHeight() - 22, 0);
      }

      g.setColor(previousColor);
   }

   /**
    * Experience comes from enemy.mana, then one random reward may follow.
    */
   public final void grantReward(PlayerState enemy) {
      // Integer division, so an enemy with 95 mana gives 9 experience.
      player.exp += enemy.mana / 10;
      // Each roll value is equally likely: 0 gives gold, 1 an item, 2 gear, and 3 or 4 nothing.
      int roll = Math.abs(random.nextInt()) % 5;
      if (roll == 0) {
         player.gold += enemy.mana / 10;
         player.message = "Nh\u00e2\u0323n \u0111\u01b0\u1ee3c v\u00e0ng" + enemy.mana / 10;
      } else if (roll == 1) {
         int drop;
         // Drop index 3 grants nothing and sets no message.
         if ((drop = Math.abs(random.nextInt()) % itemDrops.length) != 3) {
            // Stored as index + 1 because 0 marks an empty bag cell. The message looks up the raw
            // index.
            if (addToBag((byte)(itemDrops[drop] + 1))) {
               player.message = "Nh\u1eadn" + itemInfo[itemDrops[drop]][0];
            } else {
               player.message = "Box l\u00e0 \u0111\u1ea7y!";
            }
         }
      } else if (roll == 2) {
         int drop = Math.abs(random.nextInt()) % gearDrops.length;
         addGear((byte)(gearDrops[drop] + 1));
         player.message = "Nh\u1eadn" + gearInfo[gearDrops[drop]][1];
      }

      // levelUp is only ever set here, never cleared.
      if (this.checkLevelUp(player.level)) {
         this.levelUp = true;
         player.message = "Level-up!";
      }

      // The message timer only restarts once the previous message has run at least 20 ticks, so a
      // newer message does not cut an older one short.
      if ((roll <= 2 || this.levelUp) && player.messageTicks >= 20) {
         player.messageTicks = 0;
      }
   }

   // Puts the effect into the first free slot, or appends it.
   public static void addEffect(Effect effect) {
      boolean placed = false;

      for (int index = 0; index < effectCount; index++) {
         if (effects[index] == null) {
            effects[index] = effect;
            placed = true;
            break;
         }
      }

      if (!placed) {
         // Nulled entries below effectCount are reused first. Appending needs spare room in
         // effects, or the store throws ArrayIndexOutOfBoundsException.
         effects[effectCount++] = effect;
      }
   }
}

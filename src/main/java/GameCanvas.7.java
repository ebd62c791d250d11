import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas that paints every screen by switching on gameState, from the music prompt and
 * intro through menus, loading bars and play.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  static boolean paused = false; 
  private static boolean loaded = false; 
  private int animFrame2;
  private int cursorRow; 
  private int level; 
  private boolean lineFinished = false; 
  private String dialogLines[] = null; 
  private boolean mapCleared = false; 
  
  private static int killCount = 0; 
  private int tileSize = 16; 
  static boolean isLoaded = false; 
  private static String labels[] = null;
  private static String noDataMessage = "Không có hồ sơ"; 
  private static String altMenuLabels[];
  private static String suffixTexts[];
  static byte gameState;
  static final Font font;
  static final int lineHeight;
  private static int kanjiWidth; 
  public static int screenWidth, screenHeight;
  private static Image backgroundImage;
  private static Image arrowFrames[]; 
  private static Image menuBgImage; 
  private static Image backgroundImages[];
  private static Image menuSingleImages[]; 
  private static Image cornerImages[];
  private static Image box1Image;
  private static Image titleImage; 
  private static Image loadIcon; 
  private static Image loadIcon2; 
  private static byte menuState;
  private static PlayerState player; 
  private static int spriteCount; 
  private static int effectCount; 
  private static PlayerState sprites[]; 
  private static Effect effects[]; 
  int scrollX, scrollY;
  int mapCols; 
  private int tileWidth, tileHeight; 
  private int collidedId; 
  private int lastTileIndex; 
  private static int frameCounter;
  private boolean cursorMoved = false; 
  private int animTick = 0; 
  private int alertTimer = 0; 
  private int selectedIndex = 0; 
  private static String introText[];
  private static int menuWidth, menuHeight;
  public int chapterIndex; 
  private int loadStep; 

  /**
   * Indexed by [chapterIndex][pairIdx], where pairIdx is the row of blockedCells the player
   * stepped on. The value becomes the next chapterIndex and is stored as given, including -1.
   */
  private int stateTransitions[][] = 
  { 
     
     { 1, -1, -1, -1 }, 
    
     { 2, 2, 0, 0 }, 
     { 1, 1, 3, 3 }, 
    
     { 2, 4, 4, -1 }, 
     { 3, 3, 5, -1 }, 
     { 4, 4, 6, -1 }, 
     { 5, 5, 7, 7 }, 
     { 8, 6, -1, -1 }, 
     { -1, -1, -1, -1 }, 
  };
  private int blockedCells[][]; 
  /**
   * Read at (chapterIndex << 1) + pairIdx, so two entries per chapter. For chapter 3, pair 1 that
   * is index 7, which holds 2.
   */
  private byte stageSizes[] = 
  {
    2, 2, 2, 3, 
    3, 4, 1, 2, 
    2, 2, 3, 3, 
    2, 2, 2, 3, 
    3, 4, 1, 2, 
    2, 2, 3, 3, };
  private int anchorPos[];
  private byte stageSize; 
  private Image mapImage; 

  public static int backButtonMode; 

  private Effect2 menu;
  private Effect2 enemySprite; 
  private Effect2 bulletSprite; 
  private Effect2 bonusEffect; 
  private Effect2 itemSprite; 
  private Effect2 effectSprite; 

  private static byte equipped[]; 
  private static byte inventoryA[]; 
  private static byte bagBytes[]; 
  private static int cursor; 

  private boolean hasSave = false; 
  private byte introStep = 0; 
  private Image backgroundImage2 = null;
  private Image buttonImage = null;
  private Image cursorImage2 = null;
  private Image frames[];
  private static int bestScore;
  private int frameDelays[][];

 protected final void paint(Graphics graphics) {
    graphics.setFont(font); 
    switch (gameState) {
    case 0: {
    	Graphics gfx = graphics;
		String prompt = "Mở âm nhạc?";
		gfx.setColor(0x000000);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		// Anchor 17 is HCENTER | TOP. Anchor 20, used elsewhere, is TOP | LEFT.
		drawOutlinedText(gfx, prompt, screenWidth / 2, screenHeight / 2, 0xffffff, 0x000000, 17);
		gfx.setColor(0xffffff);
		// backButtonMode 1 swaps which soft key is labelled yes and which no.
		if (backButtonMode != 1) {
		    gfx.drawString("Co\u0301", 0, screenHeight - lineHeight, 0);
		    gfx.drawString("Không", screenWidth - kanjiWidth, screenHeight - lineHeight, 0);
		}
		if (backButtonMode == 1) {
		    gfx.drawString("Không", 0, screenHeight - lineHeight, 0);
		    gfx.drawString("Co\u0301", screenWidth - kanjiWidth, screenHeight - lineHeight, 0);
		}
		break;
    }

    case 1: {
	Graphics gfx = graphics;
	GameCanvas self = this;
	// On step 40 the splash image is dropped, the system is asked to collect it, and the sequence
	// restarts at step 0.
	if (introStep == 40) {
	    {
		if (menuBgImage != null) {
		    menuBgImage = null;
		    System.gc();

		}
	    }
	    self.introStep = 0;
	    break;
	}

	switch (self.introStep) {
	case 0:
    		menuBgImage=loadImage("/menu/cp.png");
		break;

	default:
		break;
	}
    	if(menuBgImage!=null){
    		try {
			self.cursorImage2 = Image.createImage("/logo/bg.png");
			self.frames = new Image[6];
	  		for (int i=0;i<6;i++)
		    	self.frames[i] = Image.createImage("/logo/logo"+i+".png");
			self.backgroundImage2 = Image.createImage("/logo/logo51.png");
			self.buttonImage = Image.createImage("/logo/logo52.png");
		}catch(Exception e) {
			System.out.println("there is a error when init");
		}
		if (self.introStep == 0) {
		    gfx.setColor(0x000000);
		    gfx.fillRect(0, 0, screenWidth, screenHeight);
		    gfx.drawImage(menuBgImage, screenWidth >> 1, screenHeight >> 1, 3);
		    
		}
		else {
		    self.drawSlotMenu(gfx);
			try{
				// The sleep time comes from column 6 of row bestScore. bestScore is capped at 33
				// below, so frameDelays needs at least 34 rows.
				Thread.sleep(self.frameDelays[bestScore][6]);
		    	}catch(InterruptedException e){
		    		e.printStackTrace();
		    		}
			bestScore++;
			// Once the cap is reached the logo images are released, so drawSlotMenu must cope with
			// them being null.
			if(bestScore >= 33)
		    	{
		    		bestScore = 33;
		    		self.backgroundImage2 = self.cursorImage2 = self.buttonImage = null;
		    		self.frames = null;
		    		
		    	}
		}
	}
	self.introStep++;
	break;
    }

    case 2: 
    case 4: {
		GameCanvas self = this;
		self.animTick++;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(backgroundImages[0], 0, 0, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int xx = 0;
		int yy = 0;

      		// The prompt appears only after 24 frames, then blinks, toggling every 3 frames.
      		if (gameState == 2 && frameCounter >= 24){
		  if (frameCounter / 3 % 2 == 0) 
		    drawOutlinedText(graphics, "Nhấn phím bất kỳ để bắt đầu", screenWidth / 2, screenHeight - 30, 0xd7d7ee, 0x4c5161,
				17);
      		}
		
		if (gameState == 4) {
		  graphics.setColor(0xf1db9f);
		  graphics.fillRect(self.scrollX, screenHeight - 50, screenWidth, 50);
		  self.drawPanelBorder(graphics, self.scrollX, screenHeight - 50, screenWidth, 50);
		  String label2 = "";
		  // Item 2 gets a suffix chosen by menuState unless backButtonMode is 3. Item 1 shows
		  // noDataMessage when there is no save.
		  label2 = menuItems[self.selectedIndex];
        if ((backButtonMode != 3) && (self.selectedIndex == 2))
            label2 = menuItems[self.selectedIndex] + suffixTexts[menuState];
        if (self.selectedIndex == 1 && self.hasSave == false) {
          label2 = noDataMessage;
        }
          int labelWidth = font.stringWidth(menuItems[0]);
          int labelX = (screenWidth - labelWidth) / 2 - 21 - 5;
          int labelY = screenHeight - 40;
          // frameCounter % 2 jitters both arrows by 1 px. The right arrow uses transform 2, a
          // horizontal mirror of the left one.
          graphics.setClip(labelX + frameCounter % 2 + 5, labelY + 5, 13, 12);// left

          graphics.drawImage(menuSingleImages[0], labelX + frameCounter % 2 + 5, labelY + 5, 0);
          graphics.setClip(labelX + 110 + frameCounter % 2, labelY + 5, 13, 12);// right

          graphics.drawRegion(menuSingleImages[0], 0, 0, 13, 12, 2, labelX + 110 + frameCounter % 2, labelY + 5, 0);
		  labelY -= 5;
          graphics.setClip(labelX + 26, labelY + 7, labelWidth, 25);
          if (self.selectedIndex == 5){
            drawOutlinedText(graphics, label2, labelX + 26, labelY + 7, 0xff0000, 0x4c5161, 20);
          }
          else
            drawOutlinedText(graphics, label2, labelX + 26, labelY + 7, 0xd7d7ee, 0x4c5161, 20);
		} 
		if (self.animTick >= 44)
		  self.animTick = 0;
      break;
    }

    case 9: {
		int xOffsets[] = { 0, 14, 32 }; 
		int widths[] = { 14, 18, 20 };
		int barY = screenHeight - 50;
		int barWidth = screenWidth;
		int partWidth = loadIcon2.getWidth() / 3;
		int partHeight = loadIcon2.getHeight();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		// loadStep counts in twentieths of the width. With a screenWidth of 240, step 5 fills 60
		// px.
		graphics.fillRect(0, barY, loadStep * screenWidth / 20, 10);
		graphics.setColor(0xffffff);
		graphics.drawRect(-1, barY, barWidth + 2, 10);
		// The icon cycles through three frames using loadStep % 3. xOffsets and widths place the
		// frames side by side in the strip: 0 to 14, 14 to 32, 32 to 52.
		graphics.setClip(0 + loadStep * screenWidth / 20, barY - 22, widths[loadStep % 3], 20);
		graphics.drawImage(loadIcon, 0 + loadStep * screenWidth / 20 - xOffsets[loadStep % 3], barY - 22, 0);
		graphics.setClip(0 + loadStep * screenWidth / 20 - 30, barY - 30, partWidth, partHeight);
		graphics.drawImage(loadIcon2, 0 + loadStep * screenWidth / 20 - partWidth * (loadStep % 3) - 30, barY - 30, 0);
      break;
    }

    case 3:
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,screenWidth,screenHeight);
		drawTextBlock(graphics,introText,0,0,screenWidth,screenHeight);
    break;

    case 5:
		paintStateFive();
    break;

    // play
    case 6:
    case 8:
    case 11:
    case 13:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 33:
    case 34: {

	    // The map and sprites update and draw in every listed state except 18, 20 and 24 to 28.
	    // Those states leave the map frozen under their overlay.
	    if (!(gameState == 18 || gameState == 20 || gameState == 24 || gameState == 25 || gameState == 26
		|| gameState == 27 || gameState == 28)
		|| (gameState == 17 && bulletSprite.state != 0)
		|| (gameState == 19 && bonusEffect.state != 0)
		|| (gameState == 21 && effectSprite.state != 0)) {

	    updateWorld();

      GameCanvas self = this;

	    // With a non-negative scroll this is scrollX modulo tileSize. For scrollX 37 and tileSize
	    // 16, 37 - 32 gives 5.
	    int dx = (self.scrollX / self.tileSize) * self.tileSize;
	    dx = self.scrollX - dx;

	    int dy = (self.scrollY / self.tileSize) * self.tileSize;
	    dy = self.scrollY - dy;

	    int soffx = self.scrollX;
	    int soffy = self.scrollY;
      graphics.setClip(0, 0, screenWidth, screenHeight);

      graphics.drawImage(self.mapImage, dx, dy, 20);

      // collect visible sprites and sort them by depth before drawing
      int z = 0;int visibleCount = 0;
      // Both arrays are sized for every sprite, but only the first visibleCount entries are filled
      // and used.
      int sorder[] = new int[spriteCount]; 
      int sz[] = new int[spriteCount]; 
        for (z = 0; z < sz.length; z++)
	{
	  PlayerState sprite = sprites[z];
		if (isOnScreen(sprite)) {
	      sz[visibleCount] = sprite.posY + sprite.baseOffset;
	      sorder[visibleCount] = z;
	      visibleCount++;
	    }
	}

      // Exchange sort, ascending by posY + baseOffset, that keeps sorder in step with sz. Sprites
      // lower on screen are drawn later, so they overlap those above.
      for (z = 0; z < visibleCount; z++)
	  
		for (int ii = z + 1; ii < visibleCount; ii++)
		  if (sz[z] > sz[ii])
		  {
		      int T1 = sz[z];
		      sz[z] = sz[ii];
		      sz[ii] = T1;
		      
		      int T2 = sorder[z];
		      sorder[z] = sorder[ii];
		      sorder[ii] = T2;
		  }

      for (z = 0; z < visibleCount; z++)
		sprites[sorder[z]].draw(graphics, soffx, soffy);
	    }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0xff0000);
        for (int idx = 0; idx < effectCount; idx++)
		if (effects[idx] != null)
		  effects[idx].draw(graphics, scrollX, scrollY);

      if (cursorMoved) {
	  alertTimer++;
	  graphics.setClip(screenWidth / 2 - titleImage.getWidth() / 2, screenHeight / 2 - titleImage.getHeight() / 2,
		titleImage.getWidth(), titleImage.getHeight());
	  graphics.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2, screenHeight / 2 - titleImage.getHeight() / 2, 20);
	  graphics.setColor(0xff, 0, 0);
	  graphics.drawString("Vũ khí để thay thế", screenWidth / 2 - titleImage.getWidth() / 2 + 8,
		screenHeight / 2 - titleImage.getHeight() / 2 + 4, 20);
	  
	  // The weapon alert stays up for 11 paints after cursorMoved is set.
	  if (alertTimer > 10) {
          alertTimer = 0;
          cursorMoved = false;
        }
      }

      if (gameState == 11) {
          drawPauseMenu(graphics, (screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2);
      } else if (gameState == 13 || gameState == 30) {
        if (frameCounter <= 20) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawPanel(graphics, box1Image, (screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2, menuWidth, menuHeight);
			graphics.setColor(0xffffff);
			
			graphics.setClip((screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2, menuWidth, menuHeight);
			
		    String message = null;
	      if (gameState == 13){
			message = "You die lai na\u0300o";
	      }
		    else
		    {
		    	message = "Hoàn thành nhiệm vụ!";
		    }
          graphics.drawString(message, (screenWidth - menuWidth) / 2 + 2, (screenHeight - menuHeight) / 2 + 2, 20);

        }
        
        // After 20 frames on the death or completion screen, the inventory is replaced with zeroed
        // arrays and resources are released before moving to state 31. The break skips the HUD
        // drawing that follows.
        if (frameCounter >= 20) {
          equipped = new byte[4];
          inventoryA = new byte[36];
          bagBytes = new byte[36];
          releaseResources(true);
          setGameState((byte)31);
          break;
        }
      }
	    if (gameState != 13 && gameState != 30) {

		Graphics g = graphics;

		graphics.setClip(11, 7, 67, 9);
		g.setColor(0x000000);
		g.fillRect(11, 7, 67, 9);
		// The clip width scales the bar to the HP ratio. hp 30 of maxHp 60 gives 33 of 67 px. A
		// maxHp of 0 throws ArithmeticException.
		g.setClip(11, 7, player.hp * 67 / player.maxHp, 9);
		g.setColor(0xff0000);
		g.fillRect(11, 7, 67, 9);

		graphics.setClip(8, 19, 64, 3);

		g.setColor(0x000000);
		g.fillRect(8, 19, 64, 3);
		// Energy above energyBase fills 64 px at 40 units. An excess of 20 gives 32 px.
		g.setClip(8, 19, (player.energy - player.energyBase) * 64 / 40, 3);
		g.setColor(0xcac67c);
		g.fillRect(8, 19, 64, 3);

		graphics.setClip(0, 0, cornerImages[0].getWidth(), cornerImages[0].getHeight());
		graphics.drawImage(cornerImages[0], 0, 0, 0);
		graphics.setClip(screenWidth - cornerImages[1].getWidth(), 0, cornerImages[1].getWidth(), cornerImages[1].getHeight());
		graphics.drawImage(cornerImages[1], screenWidth - cornerImages[1].getWidth(), 0, 0);

		graphics.setClip(screenWidth - cornerImages[1].getWidth() + 6, 6, backgroundImage.getWidth(), backgroundImage.getHeight() / 3);
		// backgroundImage holds three faces stacked vertically. The clip is one third tall, and
		// the image is shifted up by faceIndex thirds to show one face.
		graphics.drawImage(backgroundImage, screenWidth - cornerImages[1].getWidth() + 6, 6 - PlayerState.faceIndex * backgroundImage.getHeight() / 3, 0);

	    }

	    switch (gameState) {
      case 8:
		 {
	  	((Effect2) null).update();
	  	((Effect2) null).draw(graphics);
	  	((Effect2) null).finish();
        }
       
	    break;

      case 15: 
      case 16: 
      case 20: 

      case 22: 
      case 19: 

      case 24: 
      case 25: 

      case 27: 
      case 28: 
      case 29: 
      case 18: 
      case 17: 
      case 21: 
      case 23: 
      case 26:

      {

		if (menu != null) {
		    menu.update();
		    menu.draw(graphics);
		}
	    

		if (this.enemySprite != null) {
		    this.enemySprite.update();
		    this.enemySprite.draw(graphics);
		}
	    

		if (this.bulletSprite != null) {
		    this.bulletSprite.update();
		    this.bulletSprite.draw(graphics);
		}
	    
		if (this.bonusEffect != null) {
		    this.bonusEffect.update();
		    this.bonusEffect.draw(graphics);
		}

		if (this.effectSprite != null) {
		    this.effectSprite.update();
		    this.effectSprite.draw(graphics);
		}
	    

		if (this.itemSprite != null) {
		    this.itemSprite.update();
		    this.itemSprite.draw(graphics);
		}
	    

		if (gameState == 18 || gameState == 20 || gameState == 24 || gameState == 25)
		    drawTextBlock(graphics, introText, (screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2, menuWidth,
												    menuHeight);
	    

		if (gameState == 26 || gameState == 27 || gameState == 28 || gameState == 29) {
		    int xx = (screenWidth - menuWidth) / 2;
		    int yy = (screenHeight - menuHeight) / 2;

		    drawPanel(graphics, box1Image, xx, yy, menuWidth, menuHeight);

		    graphics.setColor(0xffffff);

		    graphics.setClip(xx + 4, yy + 4, menuWidth, menuHeight);

		    if (gameState == 26) {
                graphics.drawString("Thi\u00ea\u0301u Ti\u1ec1n hjhj!", xx + 4, yy + 4, 20);
            }else if (gameState == 27){
                graphics.drawString("C\u00e2\u0301p l\u00e0 kh\u00f4ng \u0111\u1ee7!", xx + 4, yy + 4, 20);
            }else if (gameState == 28){
                graphics.drawString("Box là đầy!", xx + 4, yy + 4, 20);//Package is full!
            } else if (gameState == 29) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString("Lưu dữ liệu ...", xx + 4, yy + 4, 20);
                saveRole();
                // The save runs during paint, then the game goes straight back to state 6.
                gameState = 6;
            }            
		} 
		break;
	    }
      default:
	    break;
      }
      if (gameState == 33 || gameState == 34) {
	  graphics.setClip(0, 0, screenWidth, screenHeight);
	  int xx1 = 0;
	  int yy = 0;

	  Graphics gfx = graphics;
	  GameCanvas self = this;
	  gfx.setColor(0xf1db9f);
	  gfx.fillRect(0, 0, screenWidth, 50);
	  self.drawPanelBorder(gfx, 0, 0, screenWidth, 50);
	  gfx.setColor(0x000000);
	  if (self.level == 0) {
	      // At level 0 one line is typed out up to animFrame2 characters. Otherwise the previous
	      // line is shown in full above the line being typed. Each string is drawn at x 10 and x
	      // 11 to thicken the text. animFrame2 must not exceed the line length, and cursorRow + 1
	      // must be in range.
	      gfx.drawString(self.dialogLines[self.cursorRow].substring(0, self.animFrame2), 10, 4, 20);
	      gfx.drawString(self.dialogLines[self.cursorRow].substring(0, self.animFrame2), 11, 4, 20);
	  }
	  else {
	      gfx.drawString(self.dialogLines[self.cursorRow], 10, 4, 20);
	      gfx.drawString(self.dialogLines[self.cursorRow], 11, 4, 20);
	      gfx.drawString(self.dialogLines[self.cursorRow + 1].substring(0, self.animFrame2), 10, 24, 20);
	      gfx.drawString(self.dialogLines[self.cursorRow + 1].substring(0, self.animFrame2), 11, 24, 20);
	  }
	  if (self.lineFinished)
	      gfx.drawImage(arrowFrames[frameCounter / 2 % 2], xx1 + screenWidth - arrowFrames[0].getWidth() - 5,
		    -20 + 50, 20);
      }
    break;
    }
    
      case 31: {
		int xOffsets[] = { 0, 14, 32 }; 
			int widths[] = { 14, 18, 20 }; 
		int barY = screenHeight - 50;
		int barWidth = screenWidth;
		int partWidth = loadIcon2.getWidth() / 3;
		int partHeight = loadIcon2.getHeight();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		// Same bar as state 9, but driven by frameCounter instead of loadStep.
		graphics.fillRect(0, barY, frameCounter * screenWidth / 20, 10);
		graphics.setColor(0xffffff);
		graphics.drawRect(-1, barY, barWidth + 2, 10);
		graphics.setClip(0 + frameCounter * screenWidth / 20, barY - 22, widths[frameCounter % 3], 20);
		graphics.drawImage(loadIcon, 0 + frameCounter * screenWidth / 20 - xOffsets[frameCounter % 3], barY - 22, 0);
		graphics.setClip(0 + frameCounter * screenWidth / 20 - 30, barY - 30, partWidth, partHeight);
		graphics.drawImage(loadIcon2, 0 + frameCounter * screenWidth / 20 - partWidth * (frameCounter % 3) - 30, barY - 30, 0);
    break;
      }
    case 32:
		paintStateThirtyTwo(graphics);
    break;
    default:
    break;
    }
    // Set after every paint, whichever state was drawn.
    cursor = 1;
  }

  private void drawPauseMenu(Graphics graphics, int x, int y) {
    drawPanel(graphics, box1Image, x - 5, y - 5, menuWidth + 10, menuHeight + 10);
    graphics.setClip(x, y, menuWidth, menuHeight);
    String label = null;
    // Item 1 gets the menuState suffix unless backButtonMode is 3. The selected item is drawn
    // outlined instead of plain.
    for (int i = 0; i < altMenuLabels.length; i++) {
    	graphics.setColor(0xffffff);
      label = altMenuLabels[i];
      if ((backButtonMode != 3) && (i == 1)) 
        label = altMenuLabels[i] + suffixTexts[menuState];
      if (i == selectedIndex) {
       
        drawOutlinedText(graphics, label, x + 4, y + 5 + i * lineHeight, 0xccff00, 0x4a4114, 20);
      }
      else
      
        graphics.drawString(label, x + 4, y + 5 + i * lineHeight, 20);
    }
    
  }

  /**
   * Moves the player up to steps times in dir, checking after each step whether the tile under the
   * box centre leads to another map.
   */
  private void walkPath(int dir, int steps) {
    player.setDirection(dir);
    collidedId = -1;
    for (int step = 0; step < steps; step++) {
    	// Tile index is row * mapCols + col of the collision box centre. With a centre at (40,
    	// 70), 16 px tiles and 20 columns, that is 4 * 20 + 2 = 82.
    	int tileIdx = (player.posY + player.boxY + player.boxHeight / 2) / tileHeight * mapCols + (player.posX + player.boxX + player.boxWidth / 2) / tileWidth;

	    int hit = 0;
	    int pairIdx = -1;
	    for (int row = 0; row < blockedCells.length; row++)
		{
		    for (int col = 0; col < blockedCells[row].length; col++)
			{
			    if (tileIdx == blockedCells[row][col])
				{
				    hit = 1;
				    pairIdx = row;
				    // Only the inner loop is left. If a later row also contains the tile, its row
				    // replaces pairIdx.
				    break;
				}
			}
		}
	    // Fires only on entering a blocked tile, not on every step spent standing on it.
	    if ((hit != 0) && (lastTileIndex != tileIdx))
		{
			 if (mapCleared) 
			{
			anchorPos = new int[2];
			// pairTable and stageSizes are read with the old chapterIndex, so they must come
			// before it is reassigned.
			anchorPos[0] = pairTable[(chapterIndex << 2) + pairIdx][0];
			anchorPos[1] = pairTable[(chapterIndex << 2) + pairIdx][1];
			stageSize = stageSizes[(chapterIndex << 1) + pairIdx];
			
			chapterIndex = stateTransitions[chapterIndex][pairIdx];
		
			releaseResources(false);
			
			startGame(false);
			
			
			// The new map has started, so the remaining steps are not applied to it.
			return; 
		    }
		    else
			killCount = 3;
		}
	    lastTileIndex = tileIdx; 
	  
	    // The camera follows only if the player can move.
	    if (canMove(player)) moveCamera(dir);
	}
    }
}

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
    private static byte bonusTimer;
    private static int stage;
    private static int[] playerData;
        
    private static Sprite backgroundSprite;
    private static Sprite activeItem;
    private int frameCounter;
    private boolean needsRedraw;
    private boolean flashPending;
    private static byte animStep;
    private int cursorX2;
    private int cursorY2;
    private static Animation bannerSprite;
    private static int ballX;
    private static int ballY;
    private static int pendingScreen;
    private static boolean musicOn;
    private static boolean initPending;
    private static int highlight;
    private static int elapsedMs2;
    private static int lastId;
    private static int lastIndex;
    private static boolean commandPending;
    private static int [] boardLayout;
    private static int [] keyMapB;
    private static byte [] byteTable;
    
    private static int [] rowHeights;
    private static int [] colWidths;
    
    private static int [] lineCounts;
    private static int nextState;
    private static boolean gameActive;
    private static boolean actionPending;
    private static int menuState;
    private static int actionId;
    private static String currentLabel;
    private static int actionResult;
    private static boolean confirmed;
    private static int lineHeight;
    private static int frameTotal;
    private static boolean isLocked;
    private static boolean flipped;
    private static int [] animFrames2;
    private String creditsText;
    private static Sprite fontBody;
    private static Graphics offscreenGraphics;
    private static boolean isHolding;
    private static boolean hasExtra;
    public static Sprite[] spriteSheets;
    private static String currentLabel2;
    private static int inputTimer;
    private static short[] labelWidths;
    private static boolean dialogChanged;
    private static boolean clearPending;
    public static Graphics screenGraphics;
    private static Graphics backBuffer;
    static boolean suspended; 
    private static int loopState;
    private static long elapsedMillis;
    private static boolean dirty;
    private static int screenWidth;
    private static int screenHeight;
    private static Display display;
    private static boolean isFirstRun;
    private static MIDlet midlet2;
    private static int bottomY;
    private long lastKeyTime;
    private static int frameSleepMs;
    static int frameDeltaMs;
    private static long deadline;
    private static int accumulatedTime;
    private static int frameCount3;

    static GameCanvas instance;
    private static byte[] activeLines;
    private static byte[] keyPending;
    private static int retries;
    private static Hashtable cache;
    private static Hashtable defaultKeyMap;
    private static int keyCount;
    private static Random random2;
    private static byte[] archiveBytes;
    private static byte[][] imageData;
    private static boolean hasLogo;
    private static int flagMask;
    private static String[] introLines; 
    private int instanceCounter = 0;
    private int frameDelayMs;
    private long endTime;
    private static long introTime;
    private Image img;
    private byte magicByte = (byte) 0x02;
    private int rc4I;
    private int rc4J;
    private int exitCode;
    private long sha1ByteCount;
    private static int startedCount;

    private static void runMenuStep(int param1) {
        if(param1 == 0)
        {
            setSelection(-1, -1, false);
            resetView();
            Renderer.showText(getText(17), 0);
        }

        if(param1 == 1)
        {
            int var5 = findReleasedKey();
            int command = 0;

            switch(var5)
            {
            case 1:
            case 8:
                command = 21;
                break;
            case 2:
            case 14:
                command = 32;
                break;
            case 3:
            case 10:
                command = 23;
                break;
            case 4:
            case 12:
                command = 24;
                break;
            case 5:
            case 11:
            case 18:
                command = 25;
                break;
            case 19:
                command = 26;
                setState(6);
                break;
            default:
                break;
            }

            if(Renderer.handleCommand(command))
            {
                loopState = -1;
            }
        }

        if(param1 == 2)
        {
            Renderer.draw(screenGraphics);
        }

        if(param1 == 4)
        {
            Renderer.setPaused(false);
        }

        if(param1 == 5)
        {
            Renderer.setPaused(true);
        }

    }
    
    private static void runResultStep(int param0) {
        if(param0 == 0)
        {
            setSelection(-1, 4, false);
            currentLabel2 = getText(159);
            labelWidths = spriteSheets[16].wrapText(currentLabel2, screenWidth - 20, 0);
        }

        if(param0 == 1)
        {
            int var5 = keyCount;

            int var7;
            while(true)
            {
                --var5;
                if(var5 < 0)
                {
                    var7 = -1;
                    break;
                }

                if(activeLines[var5] == 1)
                {
                    var7 = var5;
                    break;
                }
            }

            int var9 = var7;
            if(var7 == 18 || var9 == 5 || var9 == 11)
            {
                stage = 0;
                resetProgress();
                setState(20);
            }
        }

        if(param0 == 2)
        {
            drawBackground();
            spriteSheets[16].setStyle(0);
            spriteSheets[16].drawWrapped(screenGraphics, currentLabel2, labelWidths, screenWidth >> 1, screenHeight >> 1, 0, -1, 3);
        }

    }

    GameCanvas(Object midlet , Object d) {
      super();
      
      instance = this;
      loopState = -1;
      
      isFirstRun = true;
      midlet2 = (MIDlet) midlet;
      display = (Display) d;
      
      setupDisplay();

      defaultKeyMap = new Hashtable();
      cache = new Hashtable();
      
      cache.put(new Integer(48), new Integer(6));
      cache.put(new Integer(49), new Integer(7));
      cache.put(new Integer(50), new Integer(1));
      cache.put(new Integer(51), new Integer(9));
      cache.put(new Integer(52), new Integer(3));
      cache.put(new Integer(53), new Integer(5));
      cache.put(new Integer(54), new Integer(4));
      cache.put(new Integer(55), new Integer(13));
      cache.put(new Integer(56), new Integer(2));
      cache.put(new Integer(57), new Integer(15));
      cache.put(new Integer(35), new Integer(17));
      cache.put(new Integer(42), new Integer(16));
      cache.put(new Integer(-6), new Integer(18));
      cache.put(new Integer(-7), new Integer(19));
      
      defaultKeyMap.put(new Integer(-5), new Integer(5));
      defaultKeyMap.put(new Integer(-1), new Integer(1));
      defaultKeyMap.put(new Integer(-2), new Integer(2));
      defaultKeyMap.put(new Integer(-3), new Integer(3));
      defaultKeyMap.put(new Integer(-4), new Integer(4));
      
      deadline = elapsedMs();
      lastKeyTime  = deadline;  needsRedraw = false; flashPending = false;
      cursorX2 = 0; cursorY2 = 0; creditsText = "Super Puzzle Fighter II Turbo © HILLTOP GAMES K.K. 1996, 2010 © HILLTOP GAMES WEST LLC 1996, 2010 ALL RIGHTS RESERVED.";
      
      putKeyMapping(false, Canvas.KEY_NUM2, 8);
      putKeyMapping(false, Canvas.KEY_NUM4, 10);
      putKeyMapping(false, Canvas.KEY_NUM6, 12);
      putKeyMapping(false, Canvas.KEY_NUM8, 14);
      putKeyMapping(false, Canvas.KEY_NUM5, 11);
      
      ballY = 1; ballX = -1; pendingScreen = -1; musicOn = false; initPending = true; highlight = 0; elapsedMs2 = 0;
      
      Sprite.init(2);
    }
    
    public final void hideNotify() {
        if(startedCount == 1)
        {
            ++startedCount;
        } else
        {
            pauseGame();
            dispatchStep(5);
        }
    }

    public final void showNotify() {
        this.resumeGame();
        dispatchStep(4);
    }

    protected final void startGame2() {
        
        if (loopState >= 0) return;
      
        screenWidth = 128; screenHeight = 160;
        
        activeLines = new byte[keyCount]; keyPending = new byte[keyCount];
        
        long var5 = elapsedMs();
        
        if(random2 == null)
        {
            random2 = new Random(var5);
        } else
        {
            random2.setSeed(var5);
        }
        
        loopState = 0;
        
        new Thread(this).start();
    }
    
    protected static void pauseGame() {
        if(!suspended)
        {
            suspended = true;
            Animation.pauseAll();
        }
    }
    
    protected final void resumeGame() {
        
        if(suspended)
        {
            long var3 = elapsedMs();
            elapsedMillis = var3;
            
            lastKeyTime = deadline = var3;
            
            suspended = false;
            setupDisplay();
            dirty = true;
            if(!isFirstRun)
            {
                repaint();
            }

            clearInput();
        }
    }

    public final void sizeChanged(int var1, int var2) {
        screenWidth = var1;
        screenHeight = var2;
    }

    private void setupDisplay() {
      
        setFullScreenMode(true);
        if(display != null && getCurrentDisplayable() != this)
        {
            display.setCurrent(this);
        }
       
    }
    
    protected static final void resetLoopState() {
        loopState = -1;
    }

    public final void run() {
        if (startedCount < 1) {
            
            while (introTime < endTime) {                
                
                if (isShown()) {
                    long elapsedMsm = System.currentTimeMillis();
                    updateIntro();

                    repaint();
                    serviceRepaints();

                    int ms = (int) (System.currentTimeMillis() - elapsedMsm);

                    if( ms < frameDelayMs) {
                        try {
                            Thread.sleep(frameDelayMs - ms);
                        } catch (Exception e1) {
                        }

                        introTime += frameDelayMs;
                    } else {
                        introTime += frameDelayMs;
                    }
                }
            }

            closeAndCollect();
            try{
                startGame();
            } catch (Exception e) {}
        } else {
            long elapsedMsm;

            try {
                setupDisplay();                    
                isFirstRun = false;
                
                while (loopState >= 0) {
                    
                    if(suspended)
                    {
                        lastKeyTime = Math.min(lastKeyTime, System.currentTimeMillis());
                        Thread.sleep(1L);
                        continue;
                    }
                    
                    repaint();
                    serviceRepaints();
                    
                    if(musicOn)
                    {
                        dispatchStep(3);
                        musicOn = false;
                        initPending = true;
                        ballX = ballY;
                        ballY = pendingScreen;
                        pendingScreen = -1;
                    }
                    
                    if(initPending)
                    {
                        initPending = false;
                        highlight = 0;                            
                        elapsedMs2 = 0;
                        dispatchStep(0);
                    }
                    
                    if(gameActive)
                    {
                        int keyPressed = findReleasedKey();
                        
                        if(menuState == 1)
                        {                              
                            if(keyPressed == 2 || keyPressed == 14 || keyPressed == 1 || keyPressed == 8 )
                            {
                                if(!actionPending)
                                {
                                    System.out.println("HElooooooooooooooooooo");
                                    actionResult = (actionResult + 1)%2;
                                    dialogChanged = true;
                                }                                  
                            }
                        }
                                                  
                        if (  currentLabel != getText(49))
                        {
                            if(keyPressed == 18 || keyPressed == 5 || keyPressed == 11)
                            {
                                nextState = 0x00000003;
                                actionPending = true;
                            }
                        }
                        else 
                        {
                            if( 19 == keyPressed )
                            {
                                nextState = 0x00000003;
                                actionPending = true;
                            }                           
                        }
                        
                        if(menuState == 1 &&  confirmed)
                        {
                            if (keyPressed == 19 )
                            {
                                actionPending = true;
                                nextState     = 3;
                                actionResult = 2;
                            }
                        }
                        
                        processDialogInput();
                        animateDialog();
                        finishDialogFrame(true);
                        
                        if(!gameActive)
                        {
                            clearInput();
                            dispatchStep(1);
                        }
                    } else
                    {
                        dispatchStep(1);
                    }
                    
                    highlight += 1;
                    elapsedMs2 += frameDeltaMs;
                    
                    Animation.updateAll();
                    
                    dirty = false;                        
                    
                    elapsedMsm = System.currentTimeMillis();
                    lastKeyTime = Math.min(lastKeyTime, elapsedMsm);
                    
                    if(frameSleepMs >= 0)
                    {
                        if(frameSleepMs == 0)
                        {
                            Thread.yield();
                        } else
                        {
                            Thread.sleep(frameSleepMs);
                        }
                    } else
                    {
                        Thread.sleep(  Math.max(1L, bottomY - (elapsedMsm - lastKeyTime))  );
                    }
                    
                    lastKeyTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                loopState = -1;
            }
            
            activeLines = null;
            keyPending = null;
            imageData = null;
            
            Runtime.getRuntime().gc();
            midlet2.notifyDestroyed();
        }
    }
    
    public final void paint(Graphics offscreen) {        
        
        if (startedCount < 1) {
            if(instanceCounter < 20) {  // decode the text messages
                introLines[instanceCounter] = decodeString(introLines[instanceCounter]);
                instanceCounter ++;
            }
                   
            offscreen.setColor(0);
            offscreen.fillRect(0, 0, getWidth() , getHeight());
            
            offscreen.setColor(0xffffff);
            if(img != null)  offscreen.drawImage(img, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
            
            return;
        }  
               
        Graphics var1 = offscreen;
        if(suspended || isFirstRun)
        {
            return;
        }
        
        isFirstRun = true;        
        // key states: positive while held, negated on release, cleared one frame later
        for(int index = 0; index < keyCount; index++)
        {
            activeLines[index] = keyPending[index];
            if(keyPending[index] != 0)
            {
                if(keyPending[index] < 0)
                {
                    keyPending[index] = 0;
                } else if(keyPending[index] < 126)
                {
                    ++keyPending[index];
                    if(index >= 18)
                    {
                        keyPending[index] = (byte) (-keyPending[index]);
                    }
                }
            }
        }
        
        if(retries > 0)
        {
            if(retries != 2147483647)
            {
                retries -= frameDeltaMs;
            }
            
            clearInput();
        }

        if((frameDeltaMs = (int)((elapsedMillis = System.currentTimeMillis()) - deadline)) < 0)
        {
            frameDeltaMs = 0;
        }

        if(frameDeltaMs > 1000)
        {
            frameDeltaMs = 1000;
        }

        deadline = elapsedMillis;
        accumulatedTime += frameDeltaMs;
        ++frameCount3;
        
        try{
            if(hasLogo && (flagMask != 0))
            {
                screenGraphics = backBuffer = null;
            } else
            {
                screenGraphics = backBuffer = var1;
            }
            
            if(gameActive)
            {
                if(dialogChanged || dirty)
                {
                    dispatchStep(2);
                    
                    if(dirty)
                    {
                        actionResult = frameTotal;
                    }
                    
                    System.out.println("Heloooooooooooooooooo11111111111111");
                    
                    int width = screenWidth * inputTimer / 300;
                    setClipRect( (screenWidth - width) >> 1, 0, width, screenHeight);
                    
                    int centerY = GameConstants.PANEL_CENTER_Y; 
                    int height_ = lineHeight + 32;
                    
                    if(menuState == 0)
                    {
                        buildGlowImage(0x80000528);
                        fillPanel(screenGraphics, GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                        screenGraphics.setColor(0xFF00FF00);
                        drawPanelBorder(GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                        spriteSheets[16].drawString(screenGraphics, currentLabel2, screenWidth >> 1, centerY, Graphics.HCENTER|Graphics.VCENTER);
                        
                        if(currentLabel == getText(49))
                        {
                            spriteSheets[0].drawFrame(screenGraphics, 1, GameConstants.SCREEN_WIDTH - 11 - 1, GameConstants.SCREEN_HEIGHT - 10, 0);
                        }
                        
                    } else if(menuState == 1) {
                        height_ += 46;

                        if(actionId == 57 || actionId == 78 || actionId == 21)
                        {
                            buildGlowImage(0x80000528);
                            fillPanel(screenGraphics, GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                            screenGraphics.setColor(0xFF00FF00);
                            drawPanelBorder(GameConstants.PANEL_X, GameConstants.PANEL_CENTER_Y - (height_ >> 1), GameConstants.PANEL_WIDTH, height_);
                        }
                        
                        int y = (centerY - (height_ >> 1) + 16 + (lineHeight >> 1));
                        
                        if(actionId == 20)
                        {
                            spriteSheets[16].drawString(screenGraphics, currentLabel2, screenWidth >> 1, y - 30, Graphics.HCENTER|Graphics.VCENTER);
                            spriteSheets[16].setStyle(0);
                            spriteSheets[16].drawString(screenGraphics, getText(24), screenWidth >> 1, y - 13, Graphics.HCENTER|Graphics.VCENTER);
                            spriteSheets[16].setStyle(0);
                            String var12 = spriteSheets[16].fitText(getText(25), GameConstants.PANEL_WIDTH - 20);
                            spriteSheets[16].measure(var12);
                            spriteSheets[16].drawString(screenGraphics, var12, screenWidth >> 1, y + 15, Graphics.HCENTER|Graphics.VCENTER);
                        }  else if(actionId == 78) {
                            spriteSheets[16].drawString(screenGraphics, currentLabel2 + "?", screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                        } else
                        {
                            
                            if(actionId == 48)
                            {
                                spriteSheets[16].setStyle(1);
                                spriteSheets[16].drawText(screenGraphics, getText(45), GameConstants.SCREEN_WIDTH / 2, 5, 1);
                                spriteSheets[16].setStyle(0);
                            }
                            
                            spriteSheets[16].drawString(screenGraphics,currentLabel2, screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                        }

                        y = y + ((lineHeight >> 1) + 8 + 15);
                        spriteSheets[16].measure(getText(6));
                        height_ = Sprite.measuredHeight();
                        if(actionResult != 2)
                        {
                            screenGraphics.setColor(0);
                            if(actionId == 21 || actionId == 78 || actionId == 57)
                            {
                                screenGraphics.fillRect(1, y - (height_ >> 1) + (actionResult == 1?0:15) - 4, screenWidth - 2, 17);
                                screenGraphics.setColor(255);
                                screenGraphics.fillRect(1, y - (height_ >> 1) + (actionResult == 1?0:15) - 2, screenWidth - 2, 13);
                            } else
                            {
                                screenGraphics.fillRect(0, y - (height_ >> 1) + (actionResult == 1?0:15) - 4, screenWidth, 17);
                                screenGraphics.setColor(255);
                                screenGraphics.fillRect(0, y - (height_ >> 1) + (actionResult == 1?0:15) - 2, screenWidth, 13);
                            }
                        }

                        spriteSheets[16].setStyle(0);
                        spriteSheets[16].drawText(screenGraphics, getText(6), screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                        y += 15;
                        spriteSheets[16].setStyle(0);
                        spriteSheets[16].drawText(screenGraphics, getText(7), screenWidth >> 1, y, Graphics.HCENTER|Graphics.VCENTER);
                    }
                    
                    int z = lastId; int arg0 = lastIndex;
                    boolean var2 = commandPending;
                    if(menuState == 1)
                    {
                        if(confirmed)
                        {
                            setSelection(2, 0, true);                            
                        } else
                        {
                            setSelection(-1, 0, true);                            
                        }
                    } else
                    {
                        setSelection(-1, 1, false);
                    }
                    
                    drawSoftKeys();
                    setSelection(arg0, z, var2);
                    dialogChanged = false;
                }
                
            } else
            {
                dispatchStep(2);
                if(bonusTimer != 1)
                {
                    drawSoftKeys();
                }
            }

            if(frameCounter < 12)
            {
                ++frameCounter;
            } else
            {
                frameCounter = 0;
            }
            
        }catch (Exception e) {
            loopState = -1;
        }
        
        isFirstRun = false;
    }

    private static void setFrameSleep(int sleep) {
        frameSleepMs = sleep;
    }

    protected final void keyPressed(int key) {
        byte btn = getKeyMapping(key); 
        
        if(keyPending == null) {
            return;
        }
        
        if(keyPending[btn] > 0) {
            return;
        } else {
            if(keyPending[btn] < 0) {
                keyPending[btn] = 0;
            }
            
            if(keyPending[btn] < 126) {
                ++keyPending[btn];
            }
        }
    }

    protected final void keyReleased(int key) {
        byte btn = getKeyMapping(key); 
        
        if(keyPending == null) {
            return;
        }
        
        if(keyPending[btn] > 0) {
            keyPending[btn] = (byte) -keyPending[btn];
            
        }
    }

    private static void putKeyMapping(boolean pressed, int keyCode, int gameKeyCode) {
        Integer keycode = new Integer(keyCode);
        Hashtable table;
        Integer gKeyCode;
        
        if((gKeyCode = (Integer) (table = cache).get(keycode)) != null) {
            table.remove(keycode);
        }
        
        table.put(keycode, new Integer(gameKeyCode));
    }

    private static byte getKeyMapping(int keyCode) {
        Integer keycode = new Integer(keyCode);
        
        if(cache == null) {
            return 0;
        }
        
        Integer gKeyCode;
        
        if((gKeyCode = (Integer) cache.get(keycode)) != null) {
            return gKeyCode.byteValue();
        }
        
        if((gKeyCode = (Integer) defaultKeyMap.get(keycode)) != null) {
            return gKeyCode.byteValue();
        }
        
        return 0;
     }
    
    private static void clearInput() {
        int var1;
        if(activeLines != null && keyPending != null)
        {
            for(var1 = 0; var1 < keyCount; ++var1)
            {
                activeLines[var1] = 0;
                keyPending[var1] = 0;
            }
        }
    }

    private static boolean isHeld(int keyIndex) {
        if(activeLines[keyIndex] > 0)
        {
            return true;
        }
        return false;
    }
    
    private static int findReleasedKey() {
        int var1 = keyCount;

        while(--var1 >= 0)
        {
            if(activeLines[var1] < 0)
            {
                return var1;
            }
        }
        
        return -1;
    }
    
    private static boolean isPressedOnce(int keyIndex) {
        
        if(activeLines[keyIndex] == 1)
        {
            return true;
        }
        return false;
    }
    
    private static boolean isReleased(int keyIndex) {
        
        if(activeLines[keyIndex] < 0)
        {
            return true;
        }

        return false;
    }
    
    private static int randomInRange(int min, int max) {
        
        if(max != min)
        {
            int var2 = random2.nextInt();
            if(var2 < 0)
            {
                var2 = -var2;
            }

            return min + var2 % (max - min);
        } else
        {
            return max;
        }
    }

    // rounded fixed-point ratio with 8 fractional bits
    private static int scaleRatio(int value, int divisor) {
        
        long var2 = (long)value << 8;
        long var5 = (var2 << 1) / (long)divisor + 1L;

        return (int)var5 >> 1;
    }     
}

/*
 * Runs the game as a single full-screen canvas: run() drives a loop that updates the current scene
 * twice per frame, repaints, and holds each frame to at least 80 ms unless unthrottled. Key
 * presses, soft keys and pointer touches all become bits in the static keyMask, which scenes read
 * through isKeyHeld and consumeKey. Scene changes are queued and applied at the start of the next
 * update, so the old scene releases its resources before the new one loads. Hiding the canvas
 * pauses the loop behind a pause screen until input arrives, and SMS payment results come back
 * through updateSmsPay.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas 
implements Runnable, SmsPay
{
    /**
     * Cleared by stopLoop; once false, gameLoop returns and run() destroys the MIDlet.
     */
    private boolean running = true;

    /**
     * Sum of per-frame times, each counted as at least 80 ms, while throttled; collectGarbage
     * resets it to zero.
     */
    private long frameTimeSum;
    
    /**
     * While true, gameLoop skips update and repaint entirely; set by hideNotify and cleared by
     * showNotify.
     */
    public static volatile boolean paused = false;

    /**
     * While set, update() waits for any input before resuming, and renderFrame draws the pause
     * screen instead of the scene.
     */
    private static boolean resumePending = false;
    
    private Scene2 scene;

    /**
     * Held here until the next update() swaps it in, so a scene can queue its successor mid-update
     * without being torn down under itself.
     */
    private Scene2 pendingScene;
    public boolean transitionActive = false;
    /**
     * Layout: [0] cell size in pixels, [1] number of rows, [2] direction (-1 grow, 1 shrink), [3]
     * sweep pattern 0..7, [4] progress, advanced by 5 per drawn frame.
     */
    private int[] transitionParams = new int[5];
    private static MainCanvas instance;
    public PayCanvas payCanvas;
    /**
     * Counts down from 4 after fire is released; see updateCooldown.
     */
    private byte fadeCooldown;
    /**
     * Set for type -1 transitions; renderFrame keeps drawing the overlay while this is true even
     * after transitionActive clears, so the fully grown black grid stays on screen.
     */
    public boolean reverseTransition = false;
    /**
     * -1 in both coordinates means no touch is in progress.
     */
    private static int touchX = -1;
    private static int touchY = -1;
    public static Sprite2 spriteSheet;
    
    private MainCanvas()
    {
        setFullScreenMode(true);
    }

    /**
     * The first call constructs the canvas and runs init() once; later calls return the same
     * object.
     */
    public static MainCanvas getInstance()
    {
        if(instance == null)
        {
            instance = new MainCanvas();
            instance.init();
        }
        return instance;
    }

    /**
     * When true, gameLoop neither sleeps nor adds to frameTimeSum, so frames run as fast as update
     * and paint allow.
     */
    public static void setUnthrottled(boolean unthrottled)
    {
        MainCanvas.unthrottled = unthrottled;
    }
    
    private void init()
    {
        DialogManager.preload();
        // The canvas passes itself, as an SmsPay implementation, along with the 640x360 screen
        // size.
        payCanvas = new PayCanvas(Midlet.instance, this, "63", DialogManager.payParam, "01", "2012_s1", 640, 360, false, true);
        // The start scene is loaded at once through setScene rather than queued, so scene is never
        // null when the loop starts.
        setScene(SceneFactory.createStartScene());
        DialogManager.setup();
        LevelData.load();
    }

    /**
     * The pause flags are not set during a payment, so the loop keeps running while the payment
     * screen is up; keyMask is cleared because release events can be lost while hidden.
     */
    public final void hideNotify()
    {
        if(!DialogManager.paying)
        {
            paused = true;
            resumePending = true;
        }
        Display.suspend();
        keyMask = 0;
    }

    public final void showNotify()
    {
        paused = false;
        keyMask = 0;
    }

  
    /**
     * MIDP's platformRequest returns true when the MIDlet must exit before the request can
     * proceed, so the loop is stopped; otherwise the game pauses as if hidden. Any exception is
     * ignored.
     */
    public final void requestUrl(String s)
    {
        try{
            if(Midlet.instance.platformRequest(s))
            {
                stopLoop();
            }else
            {
                hideNotify();
            }
        }catch(Exception _ex)
        {
        }
    }

    public final void stopLoop()
    {
    	Display.suspend();
        running = false;
    }
    
    private void gameLoop()
    {
        while(running)
        {
            if(paused)
            {
                continue;
            }
            // Example: if the two updates and the paint take 30 ms, the thread sleeps 50 ms and 80
            // is added to frameTimeSum; at 100 ms there is no sleep and 100 is added.
            long frameTime = System.currentTimeMillis();
            update();
            update();
            repaint();
            serviceRepaints();
            if(!unthrottled)
            {
                frameTime = System.currentTimeMillis() - frameTime;
                frameTimeSum += frameTime > 80L ? frameTime : 80L;
                if(frameTime < 80L)
                {
                    try
                    {
                        Thread.sleep(80L - frameTime);
                    }
                    catch(Exception _ex) { }
                }
            }
        }
    }

    /**
     * Runs once per tick, twice per frame: first the resume gate, then any queued scene swap, then
     * the scene's own update.
     */
    private void update()
    {
        if(resumePending)
        {
            // A touch anywhere on the 640x360 screen counts as fire (bit 16); with no touch,
            // touchX is -1 and the test fails.
            if(isPointInRect(touchX, touchY, 0, 0, 640, 360))
                keyMask = 16;
            // Stays paused until some key or touch bit is set; the mask is cleared afterward so
            // the resume press is not passed on to the scene.
            if(keyMask == 0)
                return;
            resumePending = false;
            GameScreen.needRedraw = true;
            Audio.resume();
            Display.show(Display.current);
            keyMask = 0;
        }
        // Counts ticks, not rendered frames, so it advances by 2 per loop pass.
        frameCount++;
        if(pendingScene != null)
        {
            // The old scene releases its resources before the new one loads.
            if(scene != null)
            {
                scene.releaseResources();
                scene = null;
            }
            scene = pendingScene;
            pendingScene = null;
            scene.loadResources();
        }
        scene.update();
    }

    /**
     * Meant to be called once per tick; while fire (bit 16) is held the counter is reloaded to 4.
     */
    public final void updateCooldown()
    {
        // Bit 0x4000 stays set for 4 calls after fire is released.
        if(isKeyHeld(16))
        {
            fadeCooldown = 4;
        } else
        if(fadeCooldown > 0)
        {
            fadeCooldown--;
            keyMask |= 0x4000;
        } else
        {
            keyMask &= ~0x4000;
        }
    }

    private void renderFrame(Graphics g)
    {
        // During the pause only the pause text is drawn; after stopLoop the canvas draws nothing.
        if(resumePending)
        {
            if(running)
            {
    			DrawUtil.fillRect(g, 0, 0, 0, 640, 360);
                // The title sits one line height above the vertical center, with the continue
                // prompt directly below it.
                DrawUtil.drawText(g, "游戏暂停", 320, 180 - Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff);
                DrawUtil.drawText(g, "按任意键继续", 320, 180, Graphics.TOP | Graphics.HCENTER, 0xffffff);
            }
            return;
        }
        scene.render(g);
        if(transitionActive || reverseTransition)
            drawTransition(g);
    }

    // Draws an 8-column grid of growing or shrinking black squares in one of eight sweep directions.
    private void drawTransition(Graphics g)
    {
        // The grid is 8 columns by transitionParams[1] rows of 80-pixel cells, covering 640x400,
        // so it is clipped to the screen.
        g.setClip(0, 0, 640, 360);
        g.setColor(0);
        int k = 0;
        for(int i = 0; i < 8; i++)
        {
            for(int j = 0; j < transitionParams[1]; j++)
            {
                // Direction -1 starts each square at size 0 and grows it; direction 1 starts at
                // the full cell size and shrinks it.
                switch(transitionParams[2])
                {
                case -1: 
                    k = 0;
                    break;

                case 1: 
                    k = transitionParams[0];
                    break;
                }
                // Each pattern gives a cell a delay from its row, column or diagonal, which sets
                // the sweep direction; the result is clamped to 0..cell size.
                switch(transitionParams[3])
                {
                case 0:
                    // Example, direction -1, pattern 0, row j=2, progress 10: k = 0 + (2 - 10) *
                    // -1 = 8, an 8x8 square.
                    k += (j - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 1:
                    k += (transitionParams[1] - j - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 2:
                    k += (i - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 3:
                    k += (8 - i - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 4:
                    k += ((i + j >> 1) - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 5:
                    k += ((8 - i + j >> 1) - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 6:
                    k += ((i + transitionParams[1] - j >> 1) - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;

                case 7:
                    k += ((8 - i + transitionParams[1] - j >> 1) - transitionParams[4]) * transitionParams[2];
                    k = k >= 0 ? k <= transitionParams[0] ? k : transitionParams[0] : 0;
                    break;
                }
                // Each square is centered in its cell: with i=3, k=8 the left edge is 80*3 + (72
                // >> 1) = 276.
                g.fillRect(transitionParams[0] * i + (transitionParams[0] - k >> 1), transitionParams[0] * j + (transitionParams[0] - k >> 1), k, k);
            }

        }

        transitionParams[4] += 5;
        // At 5 per frame the progress passes 40 after 9 draws, ending a shrinking transition while
        // its squares are still at least 40 pixels.
        if(transitionParams[4] > 40)
        {
            transitionActive = false;
        }
        // Restores a clip large enough not to limit later drawing.
        g.setClip(0, 0, 30000, 30000);
    }

    // Digits, soft keys, '#' and '*' are kept as raw key codes; anything else becomes a game action.
    private int normalizeKey(int key)
    {
        // Math.abs matches soft keys whether the device reports them as -6/-7 or 6/7.
        if(key >= 48 && key <= 57 || Math.abs(key) == Math.abs(-6) || Math.abs(key) == Math.abs(-7) || key == 35 || key == 42)
            return key;

        return getGameAction(key);
    }

    /**
     * Loads the new scene immediately and does not release the previous one.
     */
    private void setScene(Scene2 scene)
    {
        this.scene = scene;
        this.scene.loadResources();
    }

    /**
     * Clearing keyMask stops input held in the old scene from acting on the new one.
     */
    public final void queueScene(Scene2 scene)
    {
        pendingScene = scene;
        keyMask = 0;
    }

    public final void collectGarbage()
    {
        System.gc();
        frameTimeSum = 0L;
    }

    /**
     * Type -1 grows squares to cover the screen; type 1 shrinks full squares to reveal it. The
     * sweep pattern is picked at random.
     */
    public final void startTransition(int type)
    {
        transitionParams[0] = 80; 
        // 359 / 80 + 1 = 5 rows, enough to cover 360 pixels.
        transitionParams[1] = 359 / transitionParams[0] + 1;  
        transitionParams[2] = type;
        transitionParams[3] = ResourceLoader.randomInt(0, 7); 
        transitionParams[4] = 0; 
        transitionActive = true;
        if(transitionParams[2] == -1)
        {
            reverseTransition = true;
            return;
        } else
        {
            reverseTransition = false;
            return;
        }
    }

    // Maps a normalized key code to its bit in keyMask.
    private static int keyCodeToMask(int keyCode)
    {
        // Game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 share bits with digits 2, 4, 6, 8, 5:
        // up 8, left 2, right 1, down 4, fire 16. Other digits, '*', '#' and the soft keys get
        // their own bits.
        switch(keyCode)
        {
        case -7: 
            return 8192;

        case -6: 
            return 4096;

        case 1:
        case 50:
            return 8;

        case 2:
        case 52:
            return 2;

        case 5:
        case 54:
            return 1;

        case 6:
        case 56:
            return 4;

        case 8:
        case 53:
            return 16;

        case 35:
            return 2048;

        case 42:
            return 1024;

        case 48:
            return 512;

        case 49:
            return 32;

        case 51:
            return 64;

        case 55:
            return 128;

        case 57:
            return 256;
        }
        if(Math.abs(keyCode) == Math.abs(-6))
            return 4096;
        if(Math.abs(keyCode) == Math.abs(-7))
            return 8192;
        return 0;
    }

    public final void keyPressed(int keyCode)
    {
        // resetTouch zeroes keyMask, so a key press drops every other held bit and only the newest
        // key remains set.
        resetTouch();
        keyMask |= keyCodeToMask(normalizeKey(keyCode));
    }

    public final void keyReleased(int keyCode)
    {
        keyMask &= ~keyCodeToMask(normalizeKey(keyCode));
    }

    public static boolean isKeyHeld(int mask)
    {
        if((keyMask & mask) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears the bits it finds, so each press is reported once even while the key stays held.
     */
    public static boolean consumeKey(int mask)
    {
        if(isKeyHeld(mask))
        {
            keyMask &= ~mask;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Entry point for the game thread; after the loop ends the MIDlet is destroyed and its static
     * reference cleared.
     */
    public final void run()
    {
        gameLoop();
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Result 1 is success. Result 0 either runs the failure handler (pay mode 0) or only marks the
     * dialog as failed. Any other value just ends the payment.
     */
    public final void updateSmsPay(int result)
    {
        if(result == 1)
        {
            DialogManager.getInstance().onPaySuccess();
        } else
        if(result == 0)
            if(DialogManager.getInstance().payMode == 0)
            {
                DialogManager.getInstance().handleFailure(0);
            } else
            {
                DialogManager.getInstance().failed = true;
            }
        DialogManager.paying = false;
        Display.show(Display.current);
    }

    public final void paint(Graphics g)
    {
        // The main font is set before each frame so that text drawn by scenes uses it.
        g.setFont(Fonts.main);
        renderFrame(g);
    }

    public final void drawOther(Graphics g)
    {
    }

    public final void keyPointerOther()
    {
    }

    private static void initSprites()
    {
        // Loaded on first use by ensureSprites or drawHud.
        spriteSheet = Sprite2.load("/u/usc");
        spriteSheet.setPosition(320, 360);
    }

    /**
     * Releases the bits of any region under an active touch, then clears the whole mask and marks
     * no touch in progress.
     */
    private void resetTouch()
    {
        if(touchX != -1 && touchY != -1)
        {
            releaseTouchRegion(touchRegions);
            keyMask &= ~0;
        }
        keyMask = 0;
        touchX = -1;
        touchY = -1;
    }

    /**
     * Both edges are inclusive: with x1 = 0 and w = 640, px 640 is inside and px -1 is not.
     */
    public static boolean isPointInRect(int px, int py, int x1, int y1, int w, int h)
    {
    	if(px - x1 >= 0 && px - x1 <= w && py - y1 >= 0 && py - y1 <= h)
            return true;
        else
            return false;
    }

    /**
     * Uses the stored touch point, so with no touch (-1) it is false for any rectangle starting at
     * 0 or higher.
     */
    public static boolean isTouchInRect(int x1, int y1, int w, int h)
    {
        if(touchX - x1 >= 0 && touchX - x1 <= w && touchY - y1 >= 0 && touchY - y1 <= h)
            return true;
        else
            return false;
    }

    public final void pointerPressed(int x, int y)
    {
        touchX = x;
        touchY = y;
        handleTouchPress();
    }

    /**
     * A release in slots 1..13 counts as a tap and holdTicks of 25 or more counts as a hold; flag
     * 198 gates each: tap and hold in action mode need 1 and 2, and in menu mode need 3 and 4.
     */
    public final void pointerReleased(int x, int y)
    {
        resetTouch();
        keySnapshot = 0;
        if(touchSlot > 0 && touchSlot <= 13)
        {
            if(PlayerData.actionMode)
            {
            	if(LevelData.flags[198] >= 1)
                {
                    PlayerData.tapAction();
            		LevelData.flags[118] = 1;
                }
            } else
            if(PlayerData.menuMode)
            {
                if(LevelData.flags[198] >= 3)
                {
                	LevelData.flags[97] = 1;
                }
            }
        }
        if(holdTicks >= 25)
            if(PlayerData.actionMode)
            {
            	if(LevelData.flags[198] >= 2)
            	{
                    PlayerData.holdAction();
            	}
            } else
            if(PlayerData.menuMode)
            {
                if(LevelData.flags[198] >= 4)
                {
            		LevelData.flags[98] = 1;
                }
            }
        // Both counters are cleared so the next touch starts fresh.
        touchSlot = 0;
        holdTicks = 0;
    }

    private void handleTouchPress()
    {
        if(touchX != -1 && touchY != -1)
        {
        	pressTouchRegion(touchRegions);
            // The scene maps the touch point to key bits, which are ORed into the mask as if keys
            // were pressed.
            keyMask |= scene.handleTouch(touchX, touchY);
            // Records the mask at press time; pointerReleased clears it back to 0.
            keySnapshot = keyMask;
        }
    }

    // Each region row is {mask, x, y, width, height}.
    private static boolean pressTouchRegion(short regions[][])
    {
        // The first matching region wins; later overlapping regions are not checked.
        for(byte i = 0; i < regions.length; i++)
        {
            if(isPointInRect(touchX, touchY, regions[i][1], regions[i][2], regions[i][3], regions[i][4]))
            {
                keyMask |= regions[i][0];
                return true;
            }
        }

        return false;
    }

    private static boolean releaseTouchRegion(short regions[][])
    {
        for(byte i = 0; i < regions.length; i++)
        {
            if(isPointInRect(touchX, touchY, regions[i][1], regions[i][2], regions[i][3], regions[i][4]))
            {
                keyMask &= ~regions[i][0];
                return true;
            }
        }

        return false;
    }


    private static final short touchRegions[][] = new short[0][];

    private static boolean unthrottled = false;

    /**
     * Bits 1/2/4/8 right/left/down/up, 16 fire, 32..512 digits, 1024 '*', 2048 '#', 4096/8192 soft
     * keys, 0x4000 fire cooldown.
     */
    public static int keyMask;

    public static int spareFlags = 0;

    public static int spareCounter = 0;

    public static int keySnapshot = 0;

    /**
     * Read and cleared by pointerReleased; values 1..13 count as a tap.
     */
    public static int touchSlot = 0;

    /**
     * A value of 25 or more at release counts as a hold.
     */
    public static int holdTicks = 0;

    public static int frameCount = 0;
    
	public final void ensureSprites()
    {
        if(spriteSheet == null)
        {
            initSprites();
        }
    }

    /**
     * One d-pad frame is drawn, chosen in priority order up, right, down, left, or neutral frame
     * 9, followed by the fire button, the four item icons and the power indicator.
     */
    public final void drawHud(Graphics g)
    {
        if(spriteSheet == null)
        {
            initSprites();
        }
        if((keyMask & 8) != 0)
        {
            spriteSheet.drawFrame(g, 13, 80, 360 - 80);
        } else
        if ((keyMask & 1) != 0)
        {
            spriteSheet.drawFrame(g, 11, 80, 360 - 80);
        } else
        if((keyMask & 4) != 0)
        {
            spriteSheet.drawFrame(g, 12, 80, 360 - 80);
        } else
        if ((keyMask & 2) != 0)
        {
            spriteSheet.drawFrame(g, 10, 80, 360 - 80);
        } else
        {
            spriteSheet.drawFrame(g, 9, 80, 360 - 80);
        }
        if((keyMask & 0x10) != 0)
        {
            spriteSheet.drawFrame(g, 1, 530, 350);
        } else
        {
        	spriteSheet.drawFrame(g, 0, 530, 350);
        }
        // All four item icons share one position; frame 4+i is used when the item's third field is
        // 0, otherwise 8+i.
        for(int i = 0; i < 4; i++)
            if(PlayerData.items[i][2] == 0)
            {
                GameScreen.itemSprites.drawFrame(g, 4 + i, 520, 360 - 80);
            } else
            {
            	GameScreen.itemSprites.drawFrame(g, 8 + i, 520, 360 - 80);
            }
        if(PlayerData.getInstance().power > 0)
        {
        	spriteSheet.drawFrame(g, 4, 580, 165);
        } else
        {
        	spriteSheet.drawFrame(g, 5, 580, 165);
        }
    }
    
    /**
     * Draws the icon only when lightOn is true; otherwise nothing is drawn.
     */
    public static void drawMuteIcon(Graphics g, boolean lightOn)
    {
        if(lightOn)
        {
            GameScreen.uiSprites.drawFrame(g, 33, 580, 345);
        }
    }

    
}

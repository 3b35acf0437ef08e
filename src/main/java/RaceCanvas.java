/*
 * Runs a mobile 3D racing game from one GameCanvas. A background thread in run redraws at least
 * every 40 ms and dispatches on the integer screen, which selects the list menus, records table,
 * multiplayer lobby, countdown, live race, pause menu or result overlay. Menu changes pass through
 * the transition state 888: drawMenu slides the list off, slideMenuOut installs the target's
 * items, and slideMenuIn lands on the target, starting a race for target 17. startRace builds an
 * M3G World from scene_1.m3g, LevelLoader segments and a camera rig. Each racing frame then runs
 * readSteering, updatePhysics, renderScene and drawHud over shared fields such as position,
 * velocity, heading, speed, segmentIndex and the camera trail.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * GameCanvas is built with suppressKeyEvents false, so keyPressed still fires alongside
 * getKeyStates polling. Runnable supplies the frame loop that start launches.
 */
public final class RaceCanvas extends GameCanvas
    implements Runnable
{

    //定义各类各图标绘制图片
    private Image interfaceImage;
    /**
     * HUD strip background. Its size also sets the size of bufferImage, where drawHud composes the
     * HUD before bufferSprite paints it onto the screen.
     */
    private Image hudImage;

    //绘制临时图片
    private Image bufferImage;

    //通过Sprite来实现的精灵画刷

    private Sprite bufferSprite;


    /**
     * Screen id read by run on every pass. 0, 1, 2, 4, 6, 7 and 17 are list menus, 3 is records, 8
     * and 9 the lobby, 11 racing, 14 the pause menu over the race, 15 the countdown, 16 the result
     * overlay, 100 the scene alone and 888 the menu slide. setScreen turns unknown ids into 0.
     */
    public int screen = 0;
    private RRMidlet midlet;

    //标识程序线程是否启动
    private boolean running;

    /**
     * Fetched again from Graphics3D.getInstance at the top of every loop pass. While it or
     * worldRoot is null, renderScene draws an error label instead of rendering.
     */
    private Graphics3D renderer;
    /**
     * World loaded from scene_1.m3g, used only as a source of nodes found by user ID and
     * duplicated. worldRoot is the world that actually gets rendered.
     */
    private World scene = null;

    /**
     * Time of the previous loop pass. run sets it before entering the loop, so time spent between
     * stop and start is not fed to updatePhysics as one huge step.
     */
    private long lastFrameTime = 0L;
    /**
     * Frames per second measured by renderScene. Shown in HUD debug mode and used to scale
     * targetSpeedMeter.
     */
    private int fps;
    /**
     * Index 0..15 into scrollOffsets, advanced once per rendered frame to scroll the water
     * texture.
     */
    private int scrollStep = 0;
    private long lastRenderTime = 0L;
    /**
     * Viewport passed to Graphics3D.setViewport on every render. It is fixed by initRaceView at
     * race start.
     */
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;


    /**
     * Camera with user ID 10101000 inside the duplicated rig. It is activated in initRaceView, and
     * its local offset is stored in cameraOrigin.
     */
    private Camera camera;

    /**
     * Two duplicates of the scene node with user ID 10300000. Index 0 is driven by physics. Index
     * 1 is posed from getRivalPosition every step, but it is only added to the world when
     * networkRole is non-zero.
     */
    private Group carNodes[] = new Group[2];
    /**
     * x, y, z of carNodes[0]. Reread from the node at the start of each updatePhysics call,
     * advanced locally, then written back by the collision and wall code.
     */
    float[] position = new float[3];
    /**
     * Track surface height under the car, computed each physics step from the current segment's y
     * and slope. Used for the car, the shadow and the camera trail.
     */
    float groundHeight;

    /**
     * Ring of three samples holding x, ground y, z and heading, written by updatePhysics. The
     * camera rig is posed from the slot written on the previous frame, so it follows the car one
     * frame behind.
     */
    private float[][] trail = new float[3][4];
    private int trailWriteIndex = 0;
    private int trailReadIndex = 0;
    /**
     * Per-car yaw in degrees, used directly as an index into TrigTables. The steering and
     * collision wrap rules keep it even and between 2 and 358 once it has left its starting value
     * of 0.
     */
    private int[] heading;
    /**
     * Per-car speed. Acceleration caps it at 40. Braking subtracts 1.2 only while speed is above
     * -2, so from rest it reaches -1.2 and then -2.4 and stops there.
     */
    private float speed[];
    /**
     * Wheel nodes looked up inside carNodes[0], so animateWheels poses only the driven car's
     * wheels.
     */
    private Node leftFrontWheel;
    private Node rightFrontWheel;
    private Node leftRearWheel;
    private Node rightRearWheel;
    /**
     * Rows of {start counter, limit} copied into the wheel phase arrays by startBoost and
     * animateWheels. All four rows are equal, so every restart plays table indices 1 to 13.
     */
    public static final int[][] phaseTable = {
        {0, 14},
        {0, 14},
        {0, 14},
        {0, 14}
    };

    /**
     * Per-wheel animation limits, indexed as animateWheels uses them: 0 left front, 1 right front,
     * 2 left rear, 3 right rear. A counter below its limit keeps playing. readSteering restarts a
     * finished counter unless the matching phaseHold entry is 1.
     */
    private int[] phaseLimit;
    private int[] phaseCounter;
    private int[] phaseHold;

    /**
     * Local translation of the active camera, captured by initRaceView after the rig is placed.
     */
    private float[] cameraOrigin;
    /**
     * Row 0 holds the 14 X-axis angles played by animateWheels, negated for the left wheels. Row 1
     * holds the Z-axis angles, all zero. Index 0 is never played, because the counter is
     * incremented before it is used.
     */
    private static final int[][] wheelAngleTable = {
        {
            10, 15, 20, 35, 50, 35, 20, 15, 10, 0, -10, -20, -
            10, 0
        }, {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0
        }
    };


 
    private Group extraGroup;

    //河漂浮
    Texture2D waterTexture;




    /**
     * Group with user ID 10200000 in scene. It is passed to LevelLoader.loadLevel and has its
     * rendering disabled by startRace.
     */
    private Group trackGroup;



    /**
     * When true, the HUD shows FPS instead of time and speed, and the lobby prints connection
     * fields.
     */
    private boolean showDebug;

    /**
     * Fresh duplicate of scene node 10100000, added to worldRoot each race. updatePhysics sets its
     * yaw, roll and position from the trail every frame.
     */
    private Group cameraRig;
  //保存实际的渲染配置文件。
    private float[] rigPosition;
    /**
     * Overwritten with the rig's initial translation by initRaceView.
     */
    private float[] rigOrigin = {
        0.0F, 0.0F, 0.0F
    };




    /**
     * Raises the highest unlocked track index for a mode but never lowers it, and ignores modes
     * past the array. Example: with {2,0,-1}, unlockLevel(1,3) gives {2,3,-1}, while
     * unlockLevel(0,1) leaves index 0 at 2.
     */
    public void unlockLevel(int mode, int level)
    {
        if(mode < unlockedLevels.length && unlockedLevels[mode] < level)
        {
            unlockedLevels[mode] = level;
        }
    }

    /**
     * Called by run after a frame in which drawRace set showRecordDialog. The flag is cleared
     * first, so a finish offers the form only once.
     */
    public void showResultForm()
    {
        int scores[][] = midlet.getStorage().getScores();
        showRecordDialog = false;
        int time = elapsedMillis;
        if(gameMode == 1)
        {
            // Mode 1 adds 5000 ms for every 128-unit block of x not matched by a passed gate.
            // Example: 60000 ms at x = 1000 is 7 blocks; with 5 gates passed the time becomes
            // 60000 + 2 * 5000 = 70000.
            time = elapsedMillis + ((int)(position[0] / 128F) - gatesPassed) * 5000;
        }
        // Only a strictly better time than the stored entry opens the name form. The scores array
        // entry is overwritten at once; the name is written later by run when pendingSave is set.
        if(time < scores[gameMode][trackIndex])
        {
            scores[gameMode][trackIndex] = time;
            minutes = time / 1000 / 60;
            seconds = (time / 1000) % 60;
            fraction = time % 10;
            Form form = new Form(midlet.getStrings().getString(18));
            StringItem item = null;
            // Seconds below 10 get a leading zero: 63000 ms shows as 1.03 and 75000 ms as 1.15.
            if(seconds < 10)
            {
                item = new StringItem((new StringBuffer()).append(midlet.getStrings().getString(74 + trackIndex)).append(":").toString(), (new StringBuffer()).append("").append(minutes).append(".0").append(seconds).toString());
            } else
            {
                item = new StringItem((new StringBuffer()).append(midlet.getStrings().getString(74 + trackIndex)).append(":").toString(), (new StringBuffer()).append("").append(minutes).append(".").append(seconds).toString());
            }
            // Name entry allows up to 4 characters of any kind. run reads it back through
            // nameField when the save is committed.
            nameField = new TextField(midlet.getStrings().getString(72), null, 4, TextField.ANY);
            form.append(item);
            form.append(nameField);
            midlet.showForm(form);
        }
    }

    /**
     * A track counts as unlocked when its index is at most the stored level for that mode. A
     * stored -1 therefore locks the whole mode, and 0 opens only its first track.
     */
    public boolean isUnlocked(int mode, int level)
    {
        if(level <= unlockedLevels[mode])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only while racing (screen 11) do key codes -6 and -7 switch to the pause menu, screen 14.
     * run keeps rendering the scene underneath that menu.
     */
    public void keyPressed(int keyCode)
    {
        if((keyCode == -6 || keyCode == -7) && screen == 11)
        {
            setScreen(14);

        }
    }

    /**
     * Rebuilds every label array from the current language. It must run again after the language
     * or vibration option changes, and callers repoint menuItems afterwards because the arrays are
     * replaced. The second options label uses vibration itself as the string index.
     */
    private void buildMenus()
    {
        // Order matters: drawMenu maps main item n to screen n + 1, except item 4, which opens
        // help.
        mainMenuItems = (new String[] {
            texts.getString(0), texts.getString(1), texts.getString(2), texts.getString(70), texts.getString(4), texts.getString(5)
        });
        optionsMenuItems = (new String[] {
            (new StringBuffer()).append(texts.getString(9)).append(": ").append(texts.getString(64)).toString(), texts.getString(vibration), (new StringBuffer()).append(texts.getString(88)).append(":").toString(), texts.getString(20)
        });
        // Mode list: drawMenu stores the index of items 0..2 as gameMode, and the last item goes
        // back.
        subMenuItems = (new String[] {
            texts.getString(6), texts.getString(7), texts.getString(8), texts.getString(20)
        });
        confirmMenuItems = (new String[] {
            texts.getString(62), texts.getString(5)
        });
        // Track list: indices 0..5 become trackIndex and also index lapTimeLimits; the seventh
        // item goes back.
        trackMenuItems = (new String[] {
            texts.getString(27), texts.getString(28), texts.getString(29), texts.getString(30), texts.getString(31), texts.getString(32), texts.getString(20)
        });
        resultMenuItems = (new String[] {
            texts.getString(89)
        });
        // Item 0 opens screen 8 and item 1 screen 9 via openScreen(selectedItem + 8). setScreen
        // turns those into networkRole 2 and 1.
        multiplayerMenuItems = (new String[] {
            "Join game", "Host game", texts.getString(20)
        });
        // The first quit entry is a label; drawMenu moves the selection from it to item 1 on every
        // frame.
        quitMenuItems = (new String[] {
            (new StringBuffer()).append(texts.getString(5)).append("?").toString(), texts.getString(46), texts.getString(45)
        });
    }

    /**
     * Sets every field to its starting value, loads the menu and HUD images, and builds the menus.
     * It leaves the canvas in slide state 888 just past the off-screen limit, so the first frame
     * starts sliding the main menu in.
     */
    public RaceCanvas(RRMidlet midlet)
    {
        super(false);

        showDebug = false;
        heading = new int[2];
        speed = new float[2];

        //每个车轮的动画：最大帧数、当前帧和保持标志
        phaseLimit = new int[] {
            14, 14, 14, 14
        };
        phaseCounter = new int[] {
            0, 0, 0, 0
        };
        phaseHold = new int[] {
            0, 0, 0, 0
        };

        titleFrame = 0;

        // Sixteen (column, row) cells of a 4 by 4 grid. renderScene multiplies each by 0.25 to
        // offset the water texture, stepping one cell per frame and wrapping after 16.
        scrollOffsets = (new int[][] {
            {
                0, 0
            }, {
                1, 0
            }, {
                2, 0
            }, {
                3, 0
            }, {
                0, 1
            }, {
                1, 1
            }, {
                2, 1
            }, {
                3, 1
            }, {
                0, 2
            }, {
                1, 2
            }, {
                2, 2
            }, {
                3, 2
            },
            {
                0, 3
            }, {
                1, 3
            }, {
                2, 3
            }, {
                3, 3
            }
        });

        selectedItem = 0;
        tickCounter = 0;
        menuItemCount = 6;

        elapsedMillis = 0;
        // 36-step wave from 0 up to 5, down to -5 and back. Used as a small X-axis rock angle for
        // the car in menus, the countdown, the result overlay and the race.
        swayTable = (new int[] {
            0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 
            4, 4, 3, 3, 2, 2, 1, 1, 0, -1, 
            -1, -2, -2, -3, -3, -4, -4, -5, -4, -4, 
            -3, -3, -2, -2, -1, -1
        });
        swayIndex = 0;
        savedPosition = new float[3];
        firstPersonView = false;
        gameMode = 0;
        trackIndex = -1;
        worldRoot = null;
        velocity = new float[3];
        bumpHeights = (new float[] {
            0.5F, 0.5F, 1.0F, 1.0F, 1.5F, 1.5F, 1.0F, 1.0F, 0.5F, 0.5F, 
            0.0F, 0.0F
        });
        // Parking the index on the last entry, 0.0, means no bump is running; startBoost only
        // begins one from there.
        bumpIndex = bumpHeights.length - 1;
        previousSegment = 0;
        targetScreen = 0;
        unlockedLevels = (new int[] {
            0, -1, -1
        });
        spinAngle = 0;
        tiltAngle = 0;
        // At -1, startBoost allows two boosts per race, at counts -1 and 0.
        boostCount = -1;
        targetSpeedMeter = 0;
        speedMeter = 0;
        networkRole = 0;
        network = null;
        introReady = false;
        joinPending = false;
        pendingSave = false;
        showHelp = false;
        showRecordDialog = false;
        gatesPassed = 0;
        lobbyCursor = 0;
        setFullScreenMode(true);
        this.midlet = midlet;
        texts = midlet.getStrings();
        trackSet = new LevelLoader();
        // Stored vibration option. The options menu toggles it between 12 and 13.
        vibration = midlet.getStorage().getVibration();
        // Replaces the default array with stored flags. unlockLevel(0, 0) below then makes sure
        // the first track of mode 0 is open, whatever was stored.
        unlockedLevels = midlet.getStorage().getFlags();


        try
        {
            interfaceImage = Image.createImage("/interface.png");

            hudImage = Image.createImage("/hud.png");
            // Mutable image the size of hudImage; drawHud redraws the HUD into it every racing
            // frame.
            bufferImage = Image.createImage(hudImage.getWidth(), hudImage.getHeight());
        }
        catch(Exception exception) { }

        // A single frame covering the whole buffer, so the sprite only adds transform and
        // positioning to the plain image.
        bufferSprite = new Sprite(bufferImage, bufferImage.getWidth(), bufferImage.getHeight());

        //将中点参照点移到图片的中心。这样我们可以围中心旋转图片，缩放，翻转，等等
        bufferSprite.defineReferencePixel(bufferImage.getWidth() / 2, bufferImage.getHeight() / 2);


        buildMenus();
        menuItems = mainMenuItems;
        // With offset -130 and speed -5, the first drawMenu frame reaches -135, past the -130
        // limit. slideMenuOut therefore fires at once, and the main menu slides back to 0 over the
        // next 27 frames.
        menuOffsetX = -130;
        menuSlideSpeed = -5;
        targetScreen = 0;
        screen = 888;
        unlockLevel(0, 0);

    }

    /**
     * Loads the race world and camera while introReady is false, so drawCountdown draws nothing
     * until loading ends. Called from slideMenuIn and from both lobby roles just before switching
     * to screen 15. Returns true regardless of what loadScene reports.
     */
    public boolean startRace()
    {

        // System.gc before and after the load asks for room for the new World; the VM may ignore
        // the request.
        System.gc();
        introReady = false;
        loadScene();
        gatesPassed = 0;
        boostCount = -1;
        initRaceView();
        // Disables rendering of the group passed to loadLevel; the segment groups added to
        // worldRoot remain.
        trackGroup.setRenderingEnable(false);
        System.gc();
        introReady = true;
        return true;
    }

    /**
     * Rebuilds worldRoot for the current trackIndex and gameMode: a sky background, car and shadow
     * copies, level segments and per-level textures. Any exception stops the remaining steps and
     * returns false, leaving whatever was already set in place.
     */
    private boolean loadScene()
    {
        // The race clock and display fields reset here, so every race starts at 0:00.
        elapsedMillis = 0;
        fraction = 0;
        minutes = 0;
        seconds = 0;
        boolean loaded = false;
        try
        {

            velocity[0] = velocity[1] = velocity[2] = 0.0F;
            // Reset so that updateSegment counts blocks from the start of the track again.
            lastSegmentIndex = 0;

            //构造一个像背景一样的世界
            worldRoot = new World();
            Background background;
            (background = new Background()).setColor(0x8080ff);
            background.setImage((Image2D)Loader.load("sky.png")[0]);
            // The sky image repeats horizontally and shows the background colour outside it
            // vertically.
            background.setImageMode(Background.REPEAT, Background.BORDER);
            worldRoot.setBackground(background);


            //加载整个场景；无论我们使用哪个赛道
            scene = null;
            // Only the last World among the loaded objects is kept. If there is none, scene stays
            // null, the water lookup below throws, and the method returns false.
            Object3D[] loadedObjects = Loader.load("/scene_1.m3g");
            for(int i = 0; i < loadedObjects.length; i++)
            {
                if(loadedObjects[i] instanceof World)
                {
                    scene = (World)loadedObjects[i];
                }
            }

            if(scene != null)
            {
                //复制主车
                carNodes[0] = (Group)scene.find(10300000).duplicate();



                // Both cars are independent duplicates, so posing carNodes[0] leaves the scene
                // copy and the rival unchanged.
                carNodes[1] = (Group)scene.find(10300000).duplicate();

                //将主车添加到世界
                worldRoot.addChild(carNodes[0]);

                //如果我们是服务器或联机运行我们的从程序
                if(networkRole != 0)
                {
                    // The rival joins the rendered world only for host or join roles. In single
                    // player updateRival still poses it, but it is not drawn.
                    worldRoot.addChild(carNodes[1]);
                }


                trackGroup = (Group)scene.find(10200000);

                //我们想用它来改变车轮的方向。
                rightFrontWheel = (Node)carNodes[0].find(10300001);
                // Like the wheel at 10300001, each of these is searched for under carNodes[0]
                // only.
                leftFrontWheel = (Node)carNodes[0].find(10300003);
                rightRearWheel = (Node)carNodes[0].find(10300002);
                leftRearWheel = (Node)carNodes[0].find(10300004);

                // Copy of scene node 10400000, added to the world and moved under the car by
                // updatePhysics at groundHeight + 0.1.
                shadowMesh = (Mesh)scene.find(10400000).duplicate();


                //阴影顶点颜色：半透明黑色
                CompositingMode modulateMode = new CompositingMode();
                // The default colour has alpha 0x80 and black RGB. M3G uses it when the vertex
                // buffer has no per-vertex colours.
                shadowMesh.getVertexBuffer().setDefaultColor(0x80000000);
                modulateMode.setDepthTestEnable(false);
                modulateMode.setBlending(CompositingMode.MODULATE);
                CompositingMode replaceMode;
                (replaceMode = new CompositingMode()).setDepthWriteEnable(false);
                replaceMode.setDepthTestEnable(false);
                replaceMode.setBlending(CompositingMode.REPLACE);
                worldRoot.addChild(shadowMesh);
            }
 
            //加载水图片并覆盖位图模式
            Image image = Image.createImage("/water_calm.png");
            Image2D image2d = new Image2D(Image2D.RGB, image);

            //添加贴图图像作为水平面的2D图像。
            waterTexture = (Texture2D)scene.find(88888888);
            waterTexture.setImage(image2d);
            waterTexture.scale(0.25F, 0.25F, 1.0F);
            System.gc();

            //首先重置角度在这轨道上.
            heading[1] =  heading[0] = 0;
            // Both cars start each race at heading 0 and speed 0.
            speed[1] = speed[0] = 0.0F;

            //开头移动
            carNodes[0].translate(6F, 0.0F, 0.0F);
            // The start position, after the +6 x offset, is copied into position and savedPosition
            // and then into every trail slot, so the first camera read from the trail lands on the
            // start.
            carNodes[0].getTranslation(position);
            carNodes[0].getTranslation(savedPosition);
            for(int i = 0; i < trail.length; i++)
            {
                trail[i][0] = position[0];
                trail[i][1] = position[1];
                trail[i][2] = position[2];
            }

            //车轨道应该是开头开始的.
            trailReadIndex = 0;
            // The ring starts with read slot 0 and write slot 2; updatePhysics rotates both each
            // frame.
            trailWriteIndex = trail.length - 1;
            // trackIndex must already be set by the track menu or the lobby. Each returned
            // segment's group is added to the rendered world.
            segments = trackSet.loadLevel(trackIndex, trackGroup, gameMode);
            for(int i = 0; i < segments.length; i++)
            {
                worldRoot.addChild(segments[i].getGroup());
            }


            // Textures 77777777, 66666666 and 55555555 get images named from
            // trackSet.getLevelName(). For a level name L these are /L.png, /stoneL.png and
            // /treeL.png. The stone and tree textures are only set when the ground texture exists.
            Texture2D groundTexture = (Texture2D)scene.find(77777777);
            Texture2D stoneTexture = (Texture2D)scene.find(66666666);
            Texture2D treeTexture = (Texture2D)scene.find(55555555);
            if(groundTexture != null)
            {
                String levelName = trackSet.getLevelName();
                Image stoneImage = Image.createImage((new StringBuffer()).append("/stone").append(levelName).append(".png").toString());
                image2d = new Image2D(Image2D.RGB, stoneImage);
                stoneTexture.setImage(image2d);
                Image groundImage = Image.createImage((new StringBuffer()).append("/").append(levelName).append(".png").toString());
                image2d = new Image2D(Image2D.RGB, groundImage);
                groundTexture.setImage(image2d);
                Image treeImage = Image.createImage((new StringBuffer()).append("/tree").append(levelName).append(".png").toString());
                image2d = new Image2D(Image2D.RGB, treeImage);
                treeTexture.setImage(image2d);
            }
            System.gc();
            segmentIndex = 0;
            loaded = true;
        }
        catch(Exception exception)
        {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Picks the LevelSegment for the car's 128-unit x block. Entering a block above the highest
     * one reached asks the current segment which exit to take and remembers the old segment.
     * Dropping below it restores that old segment without lowering lastSegmentIndex. Example:
     * blocks 3 then 4 call chooseExit; falling back to 3 restores the earlier segment; returning
     * to 4 keeps it until block 5.
     */
    private void updateSegment(int block)
    {
        if(block > lastSegmentIndex)
        {
            lastSegmentIndex = block;
            previousSegment = segmentIndex;
            segmentIndex = segments[segmentIndex].chooseExit(position);
            // Landing on a segment whose typeId is 10201400 ends the race by switching to screen
            // 16, which run draws with drawRace.
            if(segments[segmentIndex].typeId == 10201400)
            {
                setScreen(16);
            }
        } else
        if(block < lastSegmentIndex)
        {
            segmentIndex = previousSegment;
        }
    }

    /**
     * When firstPersonView is set, activates camera 10102000 and shows the HUD sprite rotated 90
     * degrees with its top-left at 218,40. Otherwise activates camera 10101000 with the sprite
     * unrotated at the origin. worldRoot must exist, so this relies on a world having been built
     * by loadScene.
     */
    public void selectCamera()
    {
        if(firstPersonView)
        {
            bufferSprite.setTransform(Sprite.TRANS_ROT90);
            bufferSprite.defineReferencePixel(0, 0);
            bufferSprite.setPosition(218, 40);
            worldRoot.setActiveCamera((Camera)worldRoot.find(10102000));
        } else
        {
            bufferSprite.setTransform(Sprite.TRANS_NONE);
            bufferSprite.setPosition(0, 0);
            worldRoot.setActiveCamera((Camera)worldRoot.find(10101000));
        }
    }

    /**
     * Must run after loadScene. It adds a fresh duplicate of rig 10100000 to worldRoot, activates
     * camera 10101000 inside it, and lets selectCamera apply the view choice. The viewport spans
     * the canvas size but starts 22 pixels down unless first-person view is on, and stays fixed
     * until the next race.
     */
    private void initRaceView()
    {
        if (firstPersonView)
        {
            viewportY = 0;
        }
        else
        {
            viewportY = 22;
        }
        viewportX = 0;
        viewportWidth = getWidth();
        viewportHeight = getHeight();


        cameraRig = (Group)scene.find(10100000).duplicate();
        worldRoot.addChild(cameraRig);
        cameraRig.getTranslation(rigOrigin);
        camera = (Camera)worldRoot.find(10101000);
        worldRoot.setActiveCamera(camera);

        //和车的相同版本一起

        cameraRig.translate(6F, 0.0F, 0.0F);
        cameraOrigin = new float[3];


        // rigPosition records the rig after its +6 x start offset, the same offset loadScene gives
        // the car.
        rigPosition = new float[3];
        cameraRig.getTranslation(rigPosition);
        camera.getTranslation(cameraOrigin);
        selectCamera();
    }

    //每次渲染一帧，读取玩家的输入
    private  void readSteering(int car)
    {
        
        // Only one of left, right, up and down acts per frame, in that priority. Holding a turn
        // key therefore ignores up, although turning itself adds 0.5 speed.
        int keys = getKeyStates();


        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        if((keys & LEFT_PRESSED) != 0)
        {
            left = true;
        }
        if((keys & RIGHT_PRESSED) != 0)
        {
            right = true;
        }
        if((keys & UP_PRESSED) != 0)
        {
            up = true;
        }
        if((keys & DOWN_PRESSED) != 0)
        {
            down = true;
        }
        if(firstPersonView)
        {
            //旋转后的屏幕需要重新映射方向键
            boolean oldLeft = left;
            // After the remap, the physical up key steers left, right accelerates, down steers
            // right and left brakes.
            left = up;
            up = right;
            right = down;
            down = oldLeft;
        }
        if(left/*moving left*/)
        {
            // Left turn restarts the finished animations of wheels 1 and 3, the ones posed with
            // unnegated angles. It then adds 2 degrees of heading and 0.5 speed, capped at 40.
            if(phaseCounter[1] >= phaseLimit[1] && phaseHold[1] != 1)
            {
                phaseCounter[1] = 0;
            }
            if(phaseCounter[3] >= phaseLimit[3] && phaseHold[3] != 1)
            {
                phaseCounter[3] = 0;
            }
            heading[car] = heading[car] + 2;
            // Heading wraps past 358 to 2: 358 + 2 = 360, which becomes 2.
            heading[car] = heading[car] > 358 ? 2 : heading[car];
            speed[car] = speed[car] + 0.5F;
            speed[car] = speed[car] >= 40F ? 40F : speed[car];
        } else
        if(right/*moving right*/)
        {
            // Right turn mirrors the left turn for wheels 0 and 2 and subtracts 2 degrees.
            if(phaseCounter[0] >= phaseLimit[0] && phaseHold[0] != 1)
            {
                phaseCounter[0] = 0;
            }
            if(phaseCounter[2] >= phaseLimit[2] && phaseHold[2] != 1)
            {
                phaseCounter[2] = 0;
            }
            heading[car] = heading[car] - 2;
            // Any result not above 0 wraps to 358: 2 - 2 = 0, which becomes 358.
            heading[car] = heading[car] > 0 ? heading[car] : 358;
            speed[car] = speed[car] + 0.5F;
            speed[car] = speed[car] >= 40F ? 40F : speed[car];
        } else
        if(up/*moving forwards*/)
        {
            // Forward restarts all four finished wheel animations and accelerates by 1.0, twice
            // the turning rate, still capped at 40.
            if(phaseCounter[1] >= phaseLimit[1] && phaseHold[1] != 1)
            {
                phaseCounter[1] = 0;
            }
            if(phaseCounter[3] >= phaseLimit[3] && phaseHold[3] != 1)
            {
                phaseCounter[3] = 0;
            }
            if(phaseCounter[0] >= phaseLimit[0] && phaseHold[0] != 1)
            {
                phaseCounter[0] = 0;
            }
            if(phaseCounter[2] >= phaseLimit[2] && phaseHold[2] != 1)
            {
                phaseCounter[2] = 0;
            }
            speed[car] = speed[car] + 1.0F;
            speed[car] = speed[car] >= 40F ? 40F : speed[car];
        } else
        if(down/*moving backwards*/)
        {
            // Braking subtracts 1.2 only while speed is above -2. From 30 it takes 27 frames to
            // reach -2.4, where it stops.
            if(speed[car] > -2F)
            {
                speed[car] = speed[car] - 1.2F;
            }
        }
    }

        
    /**
     * Advances each wheel's counter. While a counter is below its limit, the wheel gets its X
     * rotation from row 0 of wheelAngleTable (negated for wheels 0 and 2) and a Z post-rotation
     * from row 1. Once the limit is reached the wheel keeps its last pose, only the limit is
     * refreshed from phaseTable, and the counter keeps growing until readSteering or startBoost
     * resets it.
     */
    private  void animateWheels()
    {

        if(++phaseCounter[0] < phaseLimit[0])
        {
            leftFrontWheel.setOrientation(-wheelAngleTable[0][phaseCounter[0]], 1.0F, 0.0F, 0.0F);
            leftFrontWheel.postRotate(wheelAngleTable[1][phaseCounter[0]], 0.0F, 0.0F, 1.0F);
        } else
        {
            phaseLimit[0] = phaseTable[0][1];
        }
        if(++phaseCounter[1] < phaseLimit[1])
        {
            rightFrontWheel.setOrientation(wheelAngleTable[0][phaseCounter[1]], 1.0F, 0.0F, 0.0F);
            rightFrontWheel.postRotate(wheelAngleTable[1][phaseCounter[1]], 0.0F, 0.0F, 1.0F);
        } else
        {
            phaseLimit[1] = phaseTable[0][1];
        }
        if(++phaseCounter[2] < phaseLimit[2])
        {
            leftRearWheel.setOrientation(-wheelAngleTable[0][phaseCounter[2]], 1.0F, 0.0F, 0.0F);
            leftRearWheel.postRotate(wheelAngleTable[1][phaseCounter[2]], 0.0F, 0.0F, 1.0F);
        } else
        {
            phaseLimit[2] = phaseTable[0][1];
        }
        if(++phaseCounter[3] < phaseLimit[3])
        {
            rightRearWheel.setOrientation(wheelAngleTable[0][phaseCounter[3]], 1.0F, 0.0F, 0.0F);
            rightRearWheel.postRotate(wheelAngleTable[1][phaseCounter[3]], 0.0F, 0.0F, 1.0F);
        } else
        {
            phaseLimit[3] = phaseTable[0][1];
        }
    }

        
    /**
     * One physics step for carNodes[0], given the milliseconds since the previous pass. It blends
     * heading and any waypoint push into a unit direction and moves by speed times time. It then
     * resolves collisions and walls and updates tilt, shadow, camera trail, wheels, segment,
     * rival, network and speedometer target. handleCollision and steerAlongWall both work from
     * previous, the pre-move copy of the position.
     */
    private void updatePhysics(int millis)
    {
        // Example: 40 ms at speed 40 gives frameSeconds 0.04 and distance 1.6 units.
        float frameSeconds = millis / 1000F;
        elapsedMillis = elapsedMillis + millis;

        carNodes[0].getTranslation(position);
        // Truncating x and shifting right by 7 gives the 128-unit block used for ground slope and
        // segment switching; x = 300 gives block 2.
        int block = (int)(position[0]) >> 7;
        float previous[];
        // Pre-move position, kept for collision resolution and wall sliding.
        System.arraycopy(position, 0, previous = new float[3], 0, 3);
        float distance = frameSeconds * speed[0];

        //按朝向累加行驶方向
        velocity[0] += (TrigTables.sinFixed[heading[0]] * 0.00024414062F);
        // 0.00024414062 is 1/4096, the scale applied to the fixed-point sine and cosine entries.
        // velocity still holds last frame's unit direction, so after normalisation the heading is
        // blended into it rather than replacing it.
        velocity[2] += (-(TrigTables.cosFixed[heading[0]] * 0.00024414062F));
        int waypoint[];
        // A nearby waypoint adds its entries 3 and 4, divided by 100, to the direction. Entry 2,
        // divided by 100 and scaled by 30 per second of frame time, is added to the distance.
        if((waypoint = segments[segmentIndex].nearestWaypoint(position)) != null)
        {
            velocity[0] += waypoint[3] / 100F;
            velocity[2] += waypoint[4] / 100F;
            distance += waypoint[2] / 100F * (30 * frameSeconds);
        }
        float length;
        // Normalises the direction in the XZ plane. A zero-length vector is left as it is, and the
        // car then does not move this step.
        if((length = (float)Math.sqrt(velocity[0] * velocity[0] + velocity[2] * velocity[2])) != 0.0F)
        {
            velocity[0] = velocity[0] / length;
            velocity[1] = 0.0F;
            velocity[2] = velocity[2] / length;
        }
        position[0] += velocity[0] * distance;
        position[2] += velocity[2] * distance;
        // Ground height falls linearly from the segment's y at slope scale per unit of x into the
        // block. Example: x = 300, block 2, y = 5 and scale 0.1 give 5 - 0.1 * 44 = 0.6.
        groundHeight = segments[segmentIndex].y + -(segments[segmentIndex].scale * (position[0] - (block << 7)));

        //检查与赛道物体的碰撞
        if(handleCollision(previous, distance))
        {
            // A solid hit keeps only 70% of the step for the wall pass below. The phone vibrates
            // for 20 ms only when the stored option is 12.
            distance *= 0.7F;
            if(vibration == 12)
            {
                midlet.getDisplay().vibrate(20);
            }
        }

        //沿墙滑动并贴地
        steerAlongWall(previous, distance);

        //计算倾斜角
        if(segments[segmentIndex].spriteOffset > tiltAngle)
        {
            // Tilt chases the segment's spriteOffset by +1 per frame upward and -3 downward, so it
            // can land up to 2 below the target. spinAngle takes the same steps and rolls the
            // camera rig.
            tiltAngle++;
            spinAngle++;
        } else
        if(segments[segmentIndex].spriteOffset < tiltAngle)
        {
            tiltAngle -= 3;
            spinAngle -= 3;
        }
        // The car's pose is rebuilt every step: yaw from heading, roll from -tiltAngle, then the
        // sway rock about X.
        carNodes[0].setOrientation(heading[0], 0.0F, 1.0F, 0.0F);
        carNodes[0].postRotate(-tiltAngle, 0.0F, 0.0F, 1.0F);
        carNodes[0].postRotate(swayTable[swayIndex], 1.0F, 0.0F, 0.0F);
        // A running bump advances one entry per step until it parks on the last, zero, entry.
        if(bumpIndex < bumpHeights.length - 1)
        {
            bumpIndex++;
        }
        shadowMesh.setTranslation(position[0], groundHeight + 0.1F, position[2]);
        shadowMesh.setOrientation(heading[0], 0.0F, 1.0F, 0.0F);
        shadowMesh.postRotate(-segments[segmentIndex].spriteOffset, 0.0F, 0.0F, 1.0F);


        // Stores this frame's sample, then rotates the ring: the old read index becomes the next
        // write slot, and read advances with wrap. From read 0 and write 2: step 1 writes 2 and
        // reads 1; step 2 writes 0 and reads 2 (step 1's sample); step 3 writes 1 and reads 0
        // (step 2's sample).
        trail[trailWriteIndex][0] = position[0];
        trail[trailWriteIndex][1] = groundHeight;
        trail[trailWriteIndex][2] = position[2];
        trail[trailWriteIndex][3] = heading[0];
        trailWriteIndex = trailReadIndex++;
        trailReadIndex = trailReadIndex >= trail.length ? 0 : trailReadIndex;
        cameraRig.setOrientation(trail[trailReadIndex][3], 0.0F, 1.0F, 0.0F);
        cameraRig.postRotate(-spinAngle, 0.0F, 0.0F, 1.0F);
        cameraRig.setTranslation(trail[trailReadIndex][0], trail[trailReadIndex][1], trail[trailReadIndex][2]);

        //车轮动画
        animateWheels();

        //检查是否进入了新的路径段
        updateSegment(((int)(position[0])) >> 7);

        //更新对手车
        updateRival();

        //仅在游戏在多人游戏
        if(network != null)
        {
            //发送当前汽车位置
            network.sendVector(position);
        }
        // Speedometer target is twice the truncated per-frame distance times fps; 1.6 units at 25
        // fps gives 80. drawHud moves the shown value one unit per frame toward it.
        targetSpeedMeter = 2 * (int)(distance * fps);
    }

    /**
     * Poses carNodes[1] every physics step, in single player as well.
     */
    private void updateRival()
    {
        float values[] = getRivalPosition();
        carNodes[1].setTranslation(values[0], values[1], values[2]);
        values = getRivalOrientation();
        carNodes[1].setOrientation(values[0], values[1], values[2], values[3]);
    }

    /**
     * Role 0 parks the rival 10 units below the origin. Roles 1 and 2 use the last vector received
     * over the connection. Any other role gets the origin.
     */
    private  float[] getRivalPosition()
    {
        float[] pos = new float[] {
            0.0F, 0.0F, 0.0F
        };

        switch(networkRole)
        {
        default:
            break;

        case 0:
            float hidden[] = new float[3];
            hidden[0] = 0.0F;
            hidden[1] = -10F;
            hidden[2] = 0.0F;
            pos = hidden;
            break;

        case 1:
            pos = network.getReceivedVector();
            break;

        case 2:
            pos = network.getReceivedVector();
            break;
        }
        return pos;
    }

    /**
     * Values follow setOrientation's (angle, x, y, z) order: angle 0 about Y, which means no
     * rotation.
     */
    private  float[] getRivalOrientation()
    {
        float orientation[] = new float[4];
        orientation[0] = 0.0F;
        orientation[1] = 0.0F;
        orientation[2] = 1.0F;
        orientation[3] = 0.0F;
        return orientation;
    }

    /**
     * Reacts to what the current segment reports at position. Result 1 is a solid hit that slows
     * the car, pushes it aside and returns true. Result 2 slows the car and tries startBoost.
     * Result 3 extends the deadline in mode 2, and result 4 counts a gate in mode 1. Changes to
     * distance stay local, so the caller applies its own 0.7 factor.
     */
    private  boolean handleCollision(float[] previous, float distance)
    {
        switch(segments[segmentIndex].checkInteraction(position, carNodes[0], velocity))
        {
        case 1:
            speed[0] *= 0.7F;
            distance *= 0.7F;
            // move is this step's displacement. ratio is its projection on the travel direction
            // divided by the distance from previous to the hit point: a projection of 1 over a
            // distance of 2 gives 0.5, and previous advances by half the move.
            float move[];
            (move = new float[3])[0] = velocity[0] * distance;
            move[1] = velocity[1];
            move[2] = velocity[2] * distance;
            float dx = previous[0] - segments[segmentIndex].hitX;
            float dz = previous[2] - segments[segmentIndex].hitZ;
            float hitDistance = (float)Math.sqrt(dx * dx + dz * dz);
            float direction[] = VectorMath.normalize(velocity);
            float projection = VectorMath.dot(move, direction);
            float ratio = projection / hitDistance;
            previous[0] += move[0] * ratio;
            previous[2] += move[2] * ratio;
            // side is the direction turned 90 degrees in XZ, flipped so its z points away from
            // hitZ. Direction (1,0,0) gives (0,0,1), which is negated when the car's z is below
            // hitZ.
            float side[];
            (side = new float[3])[0] = -direction[2];
            side[1] = 0.0F;
            side[2] = direction[0];
            if(position[2] < segments[segmentIndex].hitZ)
            {
                if(side[2] > 0.0F)
                {
                    side[0] = -side[0];
                    side[2] = -side[2];
                }
            } else
            if(side[2] < 0.0F)
            {
                side[0] = -side[0];
                side[2] = -side[2];
            }
            float oldVelocityZ = velocity[2];
            // The car is placed at the advanced point, pushed sideways by the unused share (1 -
            // ratio) times 1.1; position is then reread from the node.
            float newX = previous[0] + side[0] * (1.0F - ratio) * 1.1F;
            float newZ = previous[2] + side[2] * (1.0F - ratio) * 1.1F;
            carNodes[0].setTranslation(newX, previous[1], newZ);
            carNodes[0].getTranslation(position);
            // Turns heading by 2 degrees, using the same wrap rules as steering.
            if(velocity[2] >= oldVelocityZ)
            {
                heading[0] = heading[0] - 2;
                heading[0] = heading[0] > 0 ? heading[0] : 358;
            } else
            {
                heading[0] = heading[0] + 2;
                heading[0] = heading[0] <= 358 ? heading[0] : 2;
            }
            return true;

        case 2:
            speed[0] *= 0.7F;
            startBoost();
            break;

        case 3:
            if(gameMode == 2)
            {
                addCheckpointTime();
            }
            break;

        case 4:
            if(gameMode == 1)
            {
                passGate();
            }
            break;
        }
        return false;
    }

    /**
     * Makes up to three wall probes from previous. The first looks straight ahead over distance +
     * 4. The other two are offset 4 units using the swapped velocity components and use the plain
     * distance. The first hit turns the wall normal into a travel direction along the wall, cuts
     * speed and step, and places the car from previous. With no hit the car sits at position on
     * the ground plus the bump height.
     */
    private  void steerAlongWall(float[] previous, float distance)
    {
        boolean hit = false;
        float probe[];
        (probe = new float[3])[0] = previous[0];
        probe[1] = previous[1];
        probe[2] = previous[2];
        float probeLength = 4F;
        float normal[] = segments[segmentIndex].castWallNormal(carNodes[0], velocity, probe, distance + probeLength);
        float wallNormal[] = new float[3];
        float oldVelocityZ = velocity[2];
        wallNormal[1] = 0.0F;
        if(normal != null /*hit wall*/)
        {
            //设置碰撞正常到达我们的方向驱动汽车
            wallNormal[0] = normal[0];
            wallNormal[2] = normal[2];
            // Rotates the normal a quarter turn in XZ and flips it to non-negative x. Example:
            // normal (0,0,1) becomes (-1,0,0), then (1,0,0), so the car slides toward +x.
            float swap = normal[0];
            normal[0] = -normal[2];
            normal[2] = swap;
            if(normal[0] < 0.0F)
            {
                normal[0] = -normal[0];
                normal[2] = -normal[2];
            }

            //设置方向和速度..
            velocity[0] = normal[0];
            velocity[2] = normal[2];

            //缓慢减速
            speed[0] *= 0.7F;
            distance *= .7f;
            //确保没面对车速飞行
            velocity[1] = 0.0F;
            speed[0] *= 0.7F;
            hit = true;
        }

        normal = null;//重置
        if(!hit)
        {
            probe[0] = previous[0] + velocity[2] * probeLength;
            probe[1] = previous[1];
            probe[2] = previous[2] + velocity[0] * probeLength;
            normal = segments[segmentIndex].castWallNormal(carNodes[0], velocity, probe, distance);
        }
        if(normal != null && !hit)
        {
            wallNormal[0] = normal[0];
            wallNormal[2] = normal[2];
            float swap = normal[0];
            normal[0] = -normal[2];
            normal[2] = swap;
            if(normal[0] < 0.0F)
            {
                normal[0] = -normal[0];
                normal[2] = -normal[2];
            }
            velocity[0] = normal[0];
            velocity[2] = normal[2];
            speed[0] *= 0.7F;
            distance *= .7f;
            velocity[1] = 0.0F;
            speed[0] *= 0.7F;
            hit = true;
        }
        normal = null;
        if(!hit)
        {
            probe[0] = previous[0] + velocity[2] * probeLength;
            probe[1] = previous[1];
            probe[2] = previous[2] + -velocity[0] * probeLength;
            normal = segments[segmentIndex].castWallNormal(carNodes[0], velocity, probe, distance);
        }
        if(normal != null && !hit)
        {
            wallNormal[0] = normal[0];
            wallNormal[2] = normal[2];
            float swap = normal[0];
            normal[0] = -normal[2];
            normal[2] = swap;
            if(normal[0] < 0.0F)
            {
                normal[0] = -normal[0];
                normal[2] = -normal[2];
            }
            velocity[0] = normal[0];
            velocity[2] = normal[2];
            speed[0] *= 0.7F;
            // The third probe keeps 40% of the step instead of 70%.
            distance *= 0.4F;
            velocity[1] = 0.0F;
            speed[0] *= 0.7F;
            hit = true;
        }
        // Height always comes from groundHeight plus the current bump entry, so any y placed by
        // handleCollision is replaced here.
        if(!hit)
        {
            //没有找到墙，所以我们贴在地面上
            carNodes[0].setTranslation(position[0], groundHeight + bumpHeights[bumpIndex], position[2]);
        } else
        {
            //轮车的头与向量齐平
            if(velocity[2] >= oldVelocityZ)
            {
                heading[0] = heading[0] - 2;
                heading[0] = heading[0] > 0 ? heading[0] : 358;
            } else
            {
                heading[0] = heading[0] + 2;
                heading[0] = heading[0] <= 358 ? heading[0] : 2;
            }

            //基于以前的方向,、新速度和最后面位置计算新位置
            float newX = previous[0] + distance * velocity[0];
            float newZ = previous[2] + distance * velocity[2];
            // The final position is previous plus the shortened step along the new direction, plus
            // 0.1 units along the probe's wall normal.
            newX += wallNormal[0] * 0.1F;
            newZ += wallNormal[2] * 0.1F;

            carNodes[0].setTranslation(newX, groundHeight + bumpHeights[bumpIndex], newZ);
        }
    }

    /**
     * Starts a bump only when none is running and fewer than two have been used this race
     * (boostCount goes -1, 0, 1). Rewinding bumpIndex lifts the car through 0.5, 1.0 and 1.5 and
     * back to 0 over 11 steps. All wheel animations restart from row 2 of phaseTable, and the
     * wheel at index boostCount takes row 1.
     */
    private  void startBoost()
    {
        if(boostCount < 1 && bumpHeights.length - 1 == bumpIndex)
        {
            boostCount++;
            bumpIndex = 0;
            phaseCounter[0] = phaseTable[2][0];
            phaseCounter[1] = phaseTable[2][0];
            phaseCounter[2] = phaseTable[2][0];
            phaseCounter[3] = phaseTable[2][0];
            phaseLimit[0] = phaseTable[2][1];
            phaseLimit[1] = phaseTable[2][1];
            phaseLimit[2] = phaseTable[2][1];
            phaseLimit[3] = phaseTable[2][1];
            phaseCounter[boostCount] = phaseTable[1][0];
            phaseLimit[boostCount] = phaseTable[1][1];
        }
    }

    /**
     * Moves the mode 2 deadline 15000 ms later, which drawHud and drawRace then count against.
     */
    private  void addCheckpointTime()
    {
        deadlineMillis = deadlineMillis + 15000;
    }

    /**
     * Counts gates for mode 1. Each 128-unit block of x without a matching gate costs 5 seconds in
     * drawRace and showResultForm.
     */
    private  void passGate()
    {
        gatesPassed = gatesPassed + 1;
    }

        
    /**
     * Advances the water scroll and sway indexes, measures fps, and renders worldRoot into the
     * race viewport. It runs before the HUD, countdown, pause and result overlays, so those paint
     * over the 3D image.
     */
    private  void renderScene(Graphics g)
    {
        scrollStep = scrollStep + 1;
        scrollStep = scrollStep % 16;
        // Example: step 5 maps to cell (1,1), offsetting the texture by 0.25 in both directions.
        waterTexture.setTranslation(0.25F * scrollOffsets[scrollStep][0], 0.25F * scrollOffsets[scrollStep][1], 0.0F);
        swayIndex = swayIndex + 1;
        swayIndex = swayIndex % swayTable.length;
        long now;
        // fps is 1000 divided by the milliseconds since the previous render: 50 ms gives 20.
        fps = (int)(1000L / ((now = System.currentTimeMillis()) - lastRenderTime));
        g.setColor(0xffffff);
        if(renderer == null || worldRoot == null)
        {
            g.setColor(0);
            g.drawString("Error:", 0, 0, 0);
        } else
        {
            // bindTarget and releaseTarget must pair around render. The viewport is reapplied on
            // every frame.
            renderer.bindTarget(g);
            renderer.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);
            renderer.render(worldRoot);
            renderer.releaseTarget();
        }
        lastRenderTime = now;
    }
    
    /**
     * Initialised in the constructor with the 16 water scroll cells.
     */
    private int[][] scrollOffsets;

    /**
     * Composes the HUD over hudImage inside bufferImage, then paints that through bufferSprite so
     * first-person view can show it rotated. Mode 2 shows time left until deadlineMillis and ends
     * the race on screen 16 once that goes negative; other modes show elapsed time. g is used only
     * for the final sprite paint.
     */
    private  void drawHud(Graphics g)
    {
        Graphics graphics = bufferImage.getGraphics();
        int centerX = getWidth() >> 1;

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(hudImage, 0, 0, 20);
        if(gameMode != 2)
        {
            int time = elapsedMillis;
            minutes = time / 1000 / 60;
            seconds = (time / 1000) % 60;
        } else
        {
            // Example: deadline 45000 and elapsed 46000 leave -1000, which ends the race; at 44000
            // elapsed the HUD shows 0:01.
            if(deadlineMillis - elapsedMillis < 0)
            {
                setScreen(16);
            }
            int remaining = deadlineMillis - elapsedMillis;
            minutes = remaining / 1000 / 60;
            seconds = (remaining / 1000) % 60;
        }
        if(showDebug)
        {
            graphics.setColor(0);
            // Each label is drawn in black one pixel right and down, then in white, as a drop
            // shadow. Anchor 24 is TOP | RIGHT.
            graphics.drawString((new StringBuffer()).append("FPS:").append(fps).toString(), centerX + 1, 1, 24);
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append("FPS:").append(fps).toString(), centerX, 0, 24);
        } else
        {
            if(seconds < 10)
            {
                graphics.setColor(0);
                graphics.drawString((new StringBuffer()).append(minutes).append(":0").append(seconds).toString(), 61, 1, 24);
                graphics.setColor(0xffffff);
                graphics.drawString((new StringBuffer()).append(minutes).append(":0").append(seconds).toString(), 60, 0, 24);
            } else
            {
                graphics.setColor(0);
                graphics.drawString((new StringBuffer()).append(minutes).append(":").append(seconds).toString(), 61, 1, 24);
                graphics.setColor(0xffffff);
                graphics.drawString((new StringBuffer()).append(minutes).append(":").append(seconds).toString(), 60, 0, 24);
            }

            //使速度 表向我们的目标转换.
            if(targetSpeedMeter > speedMeter)
            {
                speedMeter++;
            }
            if(targetSpeedMeter < speedMeter)
            {
                speedMeter--;
            }
            graphics.setColor(0);
            graphics.drawString((new StringBuffer()).append(speedMeter).append("").toString(), 236, 1, 24);
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append(speedMeter).append("").toString(), 235, 0, 24);
        }
        // Progress marker: an 8 by 8 square placed 68 + progressPercent(x) pixels from the left,
        // in the last colour set, which is white in both branches.
        graphics.fillRect(68 + trackSet.progressPercent(position[0]), 8, 8, 8);
        bufferSprite.paint(g);
    }

    /**
     * Draws and drives every list menu: background, title, highlight, shadowed items, the options
     * checkbox, and greyed entries in the mode and track lists. It advances the slide while screen
     * is 888 and ignores keys then. On settled screens keys count only when tickCounter exceeds
     * 14, and every accepted key resets the counter, so one press acts at most once per 15 frames.
     */
    private  void drawMenu(Graphics g)
    {
        //获取游戏按键
        int keys = getKeyStates();
        g.setFont(Fonts.boldFont);
        // Sets carNodes[0]'s rotation to the sway angle alone on every menu frame, including the
        // pause menu over a race.
        carNodes[0].setOrientation(swayTable[swayIndex], 1.0F, 0.0F, 0.0F);

        //展示菜单背景
        int top = (getHeight() >> 1) - (Fonts.fontHeight * menuItemCount >> 1);
        int centerX = getWidth() >> 1;
        g.drawImage(interfaceImage, 0, 0, 20);
        g.setColor(0x333333);
        g.drawString((new StringBuffer()).append(texts.getString(86).toUpperCase()).append(" 3D").toString(), centerX, 10, 17);
        g.setFont(Fonts.smallFont);
        if(screen == 888) 
        {
            menuOffsetX += menuSlideSpeed;
        } else 
        {
            //选中项的底色
            g.setColor(0x80e39c37);
            g.fillRect(3, top + Fonts.fontHeight * selectedItem + 1, 136, Fonts.fontHeight - 2);
        }
        int x = menuOffsetX;
        // The first-person checkbox swaps width and height, fontHeight - 4 by 10 versus 10 by
        // fontHeight - 4. It sits to the right of the third options label.
        if(screen == 4)
        {
            //绘制视角选项的复选框
            int boxX = x + 10 + Fonts.smallFont.stringWidth((new StringBuffer()).append(texts.getString(88)).append(":").toString());
            g.setColor(0x666666);
            if(firstPersonView)
            {
                g.fillRect(boxX, top + Fonts.fontHeight * 2 + 6, Fonts.fontHeight - 4, 10);
                g.setColor(0xffffff);
                g.drawRect(boxX, top + Fonts.fontHeight * 2 + 6, Fonts.fontHeight - 4, 10);
            } else
            {
                g.fillRect(boxX, top + Fonts.fontHeight * 2 + 2, 10, Fonts.fontHeight - 4);
                g.setColor(0xffffff);
                g.drawRect(boxX, top + Fonts.fontHeight * 2 + 2, 10, Fonts.fontHeight - 4);
            }
        }

        // True while sliding toward the track list, or while sliding in toward the mode list, so
        // those lists are also greyed during their transitions.
        boolean lockedMenuSliding = screen == 888 && targetScreen == 7 || screen == 888 && targetScreen == 1 && menuSlideSpeed >= 0;

        if(screen != 7 && screen != 1 && !lockedMenuSliding)
        {
            g.setColor(0);
            // Plain lists draw all shadows first, then the white selected item and the light grey
            // others on top.
            for(int n = 0; n < menuItemCount; n++)
            {
                if(selectedItem == n)
                {
                    g.drawString(menuItems[n], x + 6, top + Fonts.fontHeight * n + 1, 20);
                } else
                {
                    g.drawString(menuItems[n], x + 6, top + Fonts.fontHeight * n + 1, 20);
                }
            }

            for(int n = 0; n < menuItemCount; n++)
            {
                if(selectedItem == n)
                {
                    g.setColor(0xffffff);
                    g.drawString(menuItems[n], x + 5, top + Fonts.fontHeight * n, 20);
                } else
                {
                    g.setColor(0xcccccc);
                    g.drawString(menuItems[n], x + 5, top + Fonts.fontHeight * n, 20);
                }
            }

        } else
        {
            //模式和赛道菜单：未解锁的项显示为灰色
            g.setColor(0);
            for(int n = 0; n < menuItemCount; n++)
            {
                g.drawString(menuItems[n], x + 6, top + Fonts.fontHeight * n + 1, 20);
            }
            for(int n = 0; n < menuItemCount - 1; n++)
            {
                g.setColor(0x666666);
                boolean unlocked;
                // In the mode list an entry is lit if any of tracks 0..5 is unlocked for that
                // mode. In the track list it follows isUnlocked for the current gameMode. Lighting
                // changes only the colour, and the last item is drawn lit in both lists.
                if(screen != 7 && (screen != 888 || targetScreen != 7))
                {
                    unlocked = isUnlocked(n, 0) || isUnlocked(n, 1) || isUnlocked(n, 2) || isUnlocked(n, 3) || isUnlocked(n, 4) || isUnlocked(n, 5);
                } else
                {
                    unlocked = isUnlocked(gameMode, n);
                }
                if(unlocked)
                {
                    g.setColor(0xffffff);
                }
                if(selectedItem == n)
                {
                    g.drawString(menuItems[n], x + 5, top + Fonts.fontHeight * n, 20);
                } else
                {
                    if(unlocked)
                    {
                        g.setColor(0xcccccc);
                    }
                    g.drawString(menuItems[n], x + 5, top + Fonts.fontHeight * n, 20);
                }
            }
            if(selectedItem == menuItemCount - 1)
            {
                g.setColor(0xffffff);
                g.drawString(menuItems[menuItemCount - 1], x + 5, top + Fonts.fontHeight * (menuItemCount - 1), 20);
            } else
            {
                g.setColor(0xcccccc);
                g.drawString(menuItems[menuItemCount - 1], x + 5, top + Fonts.fontHeight * (menuItemCount - 1), 20);
            }
        }

        // FIRE is checked before UP and DOWN, so only one of them is handled per accepted frame.
        if(tickCounter > 14 && screen != 888)
        {
            if((keys & FIRE_PRESSED) != 0)
            {
                tickCounter = 0;
                if(screen == 0)
                {
                    // Main item n opens screen n + 1, except item 4, which raises showHelp so run
                    // opens the help form after the frame.
                    if(selectedItem + 1 == 5)
                    {
                        showHelp = true;
                    } else
                    {
                        openScreen(selectedItem + 1);
                    }
                } else
                if(screen == 6)
                {
                    // Item 1 returns to the main menu. Item 2 reaches screen 666, where setScreen
                    // saves settings and destroys the app.
                    switch(selectedItem)
                    {
                    case 1:
                        openScreen(0);
                        break;
                    case 2:
                        openScreen(666);
                        break;
                    default:
                        break;
                    }
                } else
                if(screen == 4)
                {
                    switch(selectedItem)
                    {
                    case 0:
                        // Language change is saved, then the labels are rebuilt and menuItems
                        // repointed, since buildMenus replaced the options array.
                        texts.nextLanguage();
                        midlet.getStorage().setLanguage(texts.getCurrentIndex());
                        buildMenus();
                        menuItems = optionsMenuItems;
                        break;
                    case 1:
                        // Vibration flips between 12 and 13 and is saved at once. The label
                        // follows because buildMenus uses the value as its string index.
                        vibration = vibration == 12 ? 13 : 12;
                        buildMenus();
                        midlet.getStorage().setVibration(vibration);
                        menuItems = optionsMenuItems;
                        break;
                    case 2:
                        firstPersonView = !firstPersonView;
                        selectCamera();
                        break;
                    case 3:
                        openScreen(0);
                        break;
                    default:
                        break;
                    }
                } else
                if(screen == 14)
                {
                    switch(selectedItem)
                    {
                    case 0:
                        // Resume returns straight to racing on screen 11, with no slide.
                        screen = 11;
                        tickCounter = 0;
                        break;
                    case 1:
                        openScreen(0);
                        break;
                    default:
                        break;
                    }
                } else
                if(screen == 7)
                {
                    if(selectedItem == menuItemCount - 1)
                    {
                        openScreen(1);
                    } else
                    {
                        // Selecting a track sets trackIndex and the mode 2 deadline from
                        // lapTimeLimits. It then targets 17, whose slide-in starts the race.
                        trackIndex = selectedItem;
                        deadlineMillis = lapTimeLimits[trackIndex];
                        openScreen(17);
                    }
                } else
                if(screen == 1)
                {
                    if(selectedItem == menuItemCount - 1)
                    {
                        openScreen(0);
                    } else
                    {
                        // gameMode is the list index, so mode ids follow the order of
                        // subMenuItems.
                        gameMode = selectedItem;
                        openScreen(7);
                    }
                } else
                if(screen == 2)
                {
                    if(selectedItem == menuItemCount - 1)
                    {
                        openScreen(0);
                    } else
                    {
                        // Join and host become screens 8 and 9.
                        openScreen(selectedItem + 8);
                    }
                }
            } else
            if((keys & UP_PRESSED) != 0)
            {
                tickCounter = 0;
                // UP and DOWN clamp to the list ends rather than wrapping.
                selectedItem--;
                if(selectedItem < 0)
                {
                    selectedItem = 0;
                }
            } else
            if((keys & DOWN_PRESSED) != 0)
            {
                tickCounter = 0;
                selectedItem++;
                if(selectedItem >= menuItemCount)
                {
                    selectedItem = menuItemCount - 1;
                }
            }
        }
        // While sliding out (negative speed) the list moves 5 px left per frame, and slideMenuOut
        // fires once it is past -130. While sliding in, slideMenuIn fires once it is back at 0.
        // From 0, 27 frames reach -135 and 27 more return to 0.
        if(screen == 888)
        {
            if(menuSlideSpeed < 0)
            {
                if(menuOffsetX < -130)
                {
                    slideMenuOut();
                }
            } else
            if(menuOffsetX >= 0)
            {
                slideMenuIn();
            }
        }
        // Keeps the selection off the quit menu's label row.
        if(selectedItem == 0 && screen == 6)
        {
            selectedItem = 1;
        }
        tickCounter++;
    }

    /**
     * Result overlay for screen 16, drawn over the rendered scene. The car drifts by 0.1 of
     * velocity per frame while the time, the mode 1 gate penalty and adjusted time, or the mode 2
     * outcome are shown. After 15 frames FIRE returns to the main menu and, if the race counts as
     * finished, unlocks progress and requests the record form. millis is not read.
     */
    private  void drawRace(Graphics g, int millis)
    {
        //Detect key input.
        int keys = getKeyStates();

        //update position
        position[0] = (float)(position[0] + 0.1D * velocity[0]);
        // Only position, the shadow and the car node move here; physics does not run on this
        // screen.
        position[2] = (float)(position[2] + 0.1D * velocity[2]);
        shadowMesh.setTranslation(position[0], groundHeight + 0.1F, position[2]);

        carNodes[0].setTranslation(position[0], position[1], position[2]);
        carNodes[0].setOrientation(swayTable[swayIndex], 1.0F, 0.0F, 0.0F);
        minutes = elapsedMillis / 1000 / 60;
        seconds = (elapsedMillis / 1000) % 60;
        fraction = elapsedMillis % 10;
        // Same penalty rule as showResultForm: 7 blocks and 5 gates on 60000 ms give 70000, shown
        // as 1:10:0.
        int adjusted = elapsedMillis + ((int)(position[0] / 128F) - gatesPassed) * 5000;
        int adjustedMinutes = adjusted / 1000 / 60;
        int adjustedSeconds = (adjusted / 1000) % 60;
        int adjustedFraction = adjusted % 10;
        // The black pass is drawn one pixel lower first; the white pass below then repeats the
        // same text on top.
        g.setColor(0);
        if(gameMode != 2)
        {
            g.drawString(texts.getString(18).toUpperCase(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1) - Fonts.fontHeight, 17);
            if(seconds < 10)
            {
                g.drawString((new StringBuffer()).append(minutes).append(":0").append(seconds).append(":").append(fraction).toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1), 17);
            } else
            {
                g.drawString((new StringBuffer()).append(minutes).append(":").append(seconds).append(":").append(fraction).toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1), 17);
            }
            if(gameMode == 1)
            {
                // The gate line reads passed / blocks = +penalty, for example 5 / 7 = +10s.
                g.drawString((new StringBuffer()).append(gatesPassed).append(" / ").append((int)(position[0] / 128F)).append(" = +").append(((int)(position[0] / 128F) - gatesPassed) * 5).append("s").toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 16), 17);
                if(adjustedSeconds < 10)
                {
                    g.drawString((new StringBuffer()).append(adjustedMinutes).append(":0").append(adjustedSeconds).append(":").append(adjustedFraction).toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 31), 17);
                } else
                {
                    g.drawString((new StringBuffer()).append(adjustedMinutes).append(":").append(adjustedSeconds).append(":").append(adjustedFraction).toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 31), 17);
                }
            }
        } else
        if(gameMode != 2 || gameMode == 2 && deadlineMillis - elapsedMillis > 0)
        {
            // In mode 2 the title and time appear while time remains before deadlineMillis;
            // otherwise only string 17 is shown.
            g.drawString(texts.getString(18).toUpperCase(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1) - Fonts.fontHeight, 17);
            if(seconds < 10)
            {
                g.drawString((new StringBuffer()).append(minutes).append(":0").append(seconds).append(":").append(fraction).toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1), 17);
            } else
            {
                g.drawString((new StringBuffer()).append(minutes).append(":").append(seconds).append(":").append(fraction).toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1), 17);
            }
        } else
        {
            g.drawString(texts.getString(17).toUpperCase(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 1) - Fonts.fontHeight, 17);
        }
        g.setColor(0xffffff);
        if(gameMode != 2)
        {
            g.drawString(texts.getString(18).toUpperCase(), getWidth() >> 1, -30 + (getHeight() >> 1) - Fonts.fontHeight, 17);
            if(seconds < 10)
            {
                g.drawString((new StringBuffer()).append(minutes).append(":0").append(seconds).append(":").append(fraction).toString(), getWidth() >> 1, -30 + (getHeight() >> 1), 17);
            } else
            {
                g.drawString((new StringBuffer()).append(minutes).append(":").append(seconds).append(":").append(fraction).toString(), getWidth() >> 1, -30 + (getHeight() >> 1), 17);
            }
            if(gameMode == 1)
            {
                g.drawString((new StringBuffer()).append(gatesPassed).append(" / ").append((int)(position[0] / 128F)).append(" = +").append(((int)(position[0] / 128F) - gatesPassed) * 5).append("s").toString(), 1 + getWidth() >> 1, -30 + ((getHeight() >> 1) + 15), 17);
                if(adjustedSeconds < 10)
                {
                    g.drawString((new StringBuffer()).append(adjustedMinutes).append(":0").append(adjustedSeconds).append(":").append(adjustedFraction).toString(), getWidth() >> 1, -30 + ((getHeight() >> 1) + 30), 17);
                } else
                {
                    g.drawString((new StringBuffer()).append(adjustedMinutes).append(":").append(adjustedSeconds).append(":").append(adjustedFraction).toString(), getWidth() >> 1, -30 + ((getHeight() >> 1) + 30), 17);
                }
            }
        } else
        if(gameMode != 2 || gameMode == 2 && deadlineMillis - elapsedMillis > 0)
        {
            g.drawString(texts.getString(18).toUpperCase(), getWidth() >> 1, -30 + (getHeight() >> 1) - Fonts.fontHeight, 17);
            if(seconds < 10)
            {
                g.drawString((new StringBuffer()).append(minutes).append(":0").append(seconds).append(":").append(fraction).toString(), 1 + getWidth() >> 1, -30 + (getHeight() >> 1), 17);
            } else
            {
                g.drawString((new StringBuffer()).append(minutes).append(":").append(seconds).append(":").append(fraction).toString(), 1 + getWidth() >> 1, -30 + (getHeight() >> 1), 17);
            }
        } else
        {
            g.drawString(texts.getString(17).toUpperCase(), getWidth() >> 1, -30 + (getHeight() >> 1) - Fonts.fontHeight, 17);
        }
        // tickCounter is incremented before FIRE is checked, so FIRE counts from the 16th frame on
        // this screen.
        if(++tickCounter > 15 && (keys & FIRE_PRESSED) != 0)
        {
            // Returns directly to the main menu with offset 0 and speed 0, so there is no slide.
            targetScreen = 0;
            screen = 0;
            tickCounter = 0;
            menuOffsetX = 0;
            menuSlideSpeed = 0;
            menuItems = mainMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            // A finished race unlocks the next track in the same mode (for indices below 5) and,
            // except in mode 2, the same track in the next mode. Example: mode 0 track 2 opens
            // mode 0 track 3 and mode 1 track 2. The flags are then stored.
            if(gameMode != 2 || gameMode == 2 && deadlineMillis - elapsedMillis > 0)
            {
                if(trackIndex < 5)
                {
                    unlockLevel(gameMode, trackIndex + 1);
                }
                if(gameMode != 2)
                {
                    unlockLevel(gameMode + 1, trackIndex);
                }
                midlet.getStorage().setFlags(unlockedLevels);
                // run sees this after the frame and calls showResultForm.
                showRecordDialog = true;
            }
        }

    }

    /**
     * Screen 15 overlay that waits for introReady. It blinks string 22 for 40 frames (two on, two
     * off), then shows string 23, and starts racing on screen 11. Alone it starts once the counter
     * passes 50. Over a connection it waits for gameStarted: the client sends 'W' each frame until
     * then, and the host sends one 'W' as it starts.
     */
    private  void drawCountdown(Graphics g)
    {
        if(introReady)
        {
            // Reading the key states clears latched presses, so keys pressed during the countdown
            // are not seen by readSteering.
            getKeyStates();

            int blink = tickCounter % 4;

            carNodes[0].setOrientation(swayTable[swayIndex], 1.0F, 0.0F, 0.0F);

            //画开始倒计时
            if(tickCounter < 40)
            {
                g.setColor(0);
                if(blink < 2)
                {
                    g.drawString(texts.getString(22).toUpperCase(), 1 + getWidth() >> 1, 1 + getHeight() >> 1, 17);
                }
                g.setColor(0xffffff);
                if(blink < 2)
                {
                    g.drawString(texts.getString(22).toUpperCase(), getWidth() >> 1, getHeight() >> 1, 17);
                }
            } else
            {
                g.setColor(0);
                g.drawString(texts.getString(23).toUpperCase(), 1 + getWidth() >> 1, 1 + getHeight() >> 1, 17);
                g.setColor(0xffffff);
                g.drawString(texts.getString(23).toUpperCase(), getWidth() >> 1, getHeight() >> 1, 17);
            }
            tickCounter = tickCounter + 1;
            if(network != null)
            {
                if(network.isClient)
                {
                    if(!network.gameStarted)
                    {
                        network.sendByte('W');
                    } else
                    {
                        tickCounter = 0;
                        setScreen(11);
                    }
                } else
                if(network.gameStarted)
                {
                    network.sendByte('W');
                    tickCounter = 0;
                    setScreen(11);
                }
            } else
            if(tickCounter > 50)
            {
                tickCounter = 0;
                setScreen(11);
            }
        }
    }

    /**
     * Lobby for screens 8 and 9. It creates the Bluetooth connection on the first frame, type 1
     * for networkRole 1 and type 2 otherwise, then shows the client or host layout according to
     * network.isClient. Choosing the back row closes and cancels the connection, clears
     * networkRole and returns to screen 0 without a slide.
     */
    private  void drawLobby(Graphics g)
    {
        int keys = getKeyStates();
        tickCounter = tickCounter + 1;
        g.setFont(Fonts.boldFont);
        carNodes[0].setOrientation(swayTable[swayIndex], 1.0F, 0.0F, 0.0F);
        int top = getHeight() >> 1;
        int centerX = getWidth() >> 1;
        g.drawImage(interfaceImage, 0, 0, 20);
        g.setColor(0x333333);
        g.drawString((new StringBuffer()).append(texts.getString(86).toUpperCase()).append(" 3D").toString(), centerX, 10, 17);
        g.setFont(Fonts.smallFont);
        if(networkRole == 1)
        {

            if(network == null)
            {
                network = new BluetoothConnection(1);
                trackIndex = 0;
                joinPending = false;
                network.startThread();
            }
        } else
        {

            if(network == null)
            {
                network = new BluetoothConnection(2);
                trackIndex = 0;
                joinPending = false;
                network.startThread();
            }
        }
        //检测连接
        if(network != null)
        {
            if(showDebug)
            {
                g.setColor(0);
                g.drawString((new StringBuffer()).append("IsClient:").append(network.isClient).toString(), 0, 100, 0);
                g.drawString((new StringBuffer()).append("IsConnected:").append(network.connected).toString(), 0, 116, 0);
                g.drawString((new StringBuffer()).append("Message:").append(network.status).toString(), 0, 132, 0);
                g.drawString((new StringBuffer()).append("Search:").append(network.noPlayers).toString(), 0, 148, 0);
            }
            int hostCount = 0;
            if(network.isClient)
            {
                // A non-negative receivedInt is taken as the track index: the client starts it in
                // mode 0, goes to the countdown and skips the rest of the frame.
                if(network.receivedInt >= 0)
                {
                    trackIndex = network.receivedInt;
                    gameMode = 0;
                    startRace();
                    setScreen(15);

                    return;
                }
                // While a join is pending the host list is hidden and hostCount stays 0, so the
                // cursor clamps to the back row.
                if(!joinPending)
                {
                    String hosts[];
                    if((hosts = network.getHostNames()) != null)
                    {
                        hostCount = hosts.length;
                        // Centres the host list plus the back row around the middle of the screen.
                        top -= Fonts.fontHeight * hostCount >> 1;
                        if(lobbyCursor < hostCount)
                        {
                            g.setColor(0x80e39c37);
                            g.fillRect(centerX - 40, top + Fonts.fontHeight * lobbyCursor + 1, 80, Fonts.fontHeight - 2);
                        }
                        g.setColor(0xffffff);
                        for(int n = 0; n < hosts.length; n++)
                        {
                            g.drawString(hosts[n], centerX, top + Fonts.fontHeight * n, 17);
                        }

                    }
                }
                if(lobbyCursor == hostCount)
                {
                    g.setColor(0x80e39c37);
                    g.fillRect(centerX - 40, top + Fonts.fontHeight * lobbyCursor + 1, 80, Fonts.fontHeight - 2);
                    g.setColor(0xffffff);
                }
                g.drawString(texts.getString(56), centerX, top + Fonts.fontHeight * hostCount, 17);
                if((keys & UP_PRESSED) != 0 && tickCounter > 14)
                {
                    tickCounter = 0;
                    lobbyCursor = lobbyCursor - 1;
                } else
                if((keys & DOWN_PRESSED) != 0 && tickCounter > 14)
                {
                    tickCounter = 0;
                    lobbyCursor = lobbyCursor + 1;
                }
                if(lobbyCursor > hostCount)
                {
                    lobbyCursor = hostCount;
                }
                if(lobbyCursor < 0)
                {
                    lobbyCursor = 0;
                }
                if((keys & FIRE_PRESSED) != 0 && tickCounter > 14)
                {
                    tickCounter = 0;
                    if(lobbyCursor == hostCount)
                    {
                        menuOffsetX = 0;
                        menuSlideSpeed = -5;
                        menuItems = mainMenuItems;
                        selectedItem = 0;
                        menuItemCount = menuItems.length;
                        network.closeConnection();
                        network.cancel();
                        network = null;
                        networkRole = 0;
                        screen = 0;
                    } else
                    {
                        gameMode = 0;
                        // Connects to the host at the cursor's index in the list just drawn, then
                        // hides the list until the join resolves.
                        network.connectToHost(lobbyCursor);
                        joinPending = true;
                    }
                }
            } else
            {
                g.setColor(0x80e39c37);
                g.fillRect(centerX - 70, top + Fonts.fontHeight * lobbyCursor + 1, 140, Fonts.fontHeight - 2);
                g.setColor(0xffffff);

                if(lobbyCursor == 0)
                {
                    // Arrows mark the track row as adjustable when the cursor is on it.
                    g.drawString((new StringBuffer()).append("< ").append(texts.getString(27 + trackIndex)).append(" >").toString(), centerX, top + Fonts.fontHeight * 0, 17);
                } else
                {
                    g.drawString(texts.getString(27 + trackIndex), centerX, top + Fonts.fontHeight * 0, 17);
                }
                // The start row is dimmed until the connection reports connected.
                if(network.connected)
                {
                    g.setColor(0xffffff);
                } else
                {
                    g.setColor(0x333333);
                }
                g.drawString(texts.getString(23), centerX, top + Fonts.fontHeight * 1, 17);

                g.setColor(0xffffff);
                g.drawString(texts.getString(56), centerX, top + Fonts.fontHeight * 2, 17);
                if((keys & UP_PRESSED) != 0 && tickCounter > 14)
                {
                    tickCounter = 0;
                    lobbyCursor = lobbyCursor - 1;
                } else
                if((keys & DOWN_PRESSED) != 0 && tickCounter > 14)
                {
                    //下
                    tickCounter = 0;
                    lobbyCursor = lobbyCursor + 1;
                } else
                if((keys & RIGHT_PRESSED) != 0 && tickCounter > 14 && lobbyCursor == 0)
                {
                    //右
                    tickCounter = 0;
                    // Track choice wraps through 0..5 in both directions.
                    trackIndex = trackIndex + 1;
                    if(trackIndex > 5)
                    {
                        trackIndex = 0;
                    }
                } else
                if((keys & LEFT_PRESSED) != 0 && tickCounter > 14 && lobbyCursor == 0)
                {
                    //左
                    tickCounter = 0;
                    trackIndex = trackIndex - 1;
                    if(trackIndex < 0)
                    {
                        trackIndex = 5;
                    }
                }
                if(lobbyCursor > 2)
                {
                    lobbyCursor = 2;
                }
                if(lobbyCursor < 0)
                {
                    lobbyCursor = 0;
                }
                if((keys & FIRE_PRESSED) != 0 && tickCounter > 14)
                {
                    if(lobbyCursor == 2)
                    {
                        menuOffsetX = 0;
                        menuSlideSpeed = -5;
                        tickCounter = 0;
                        menuItems = mainMenuItems;
                        selectedItem = 0;
                        menuItemCount = menuItems.length;
                        network.closeConnection();
                        network.cancel();
                        network = null;
                        networkRole = 0;
                        screen = 0;
                    } else
                    {
                        if(lobbyCursor == 1)
                        {
                            // Sends trackIndex over the connection, then starts the race locally
                            // in mode 0 and goes to the countdown.
                            network.sendInt(trackIndex);
                            gameMode = 0;
                            startRace();
                            setScreen(15);
                        }
                    }
                }
            }
        }

    }

    /**
     * Screen 3: shows stored best times and names for one mode at a time, switching mode every 100
     * frames. titleFrame = ticks / 100 % 3, so tick 250 shows mode 2. FIRE after 5 frames slides
     * back to the main menu.
     */
    private void drawRecords(Graphics g)
    {
        String names[][] = midlet.getStorage().getNames();
        int scores[][] = midlet.getStorage().getScores();
        int centerX = getWidth() >> 1;
        g.drawImage(interfaceImage, 0, 0, 20);
        g.setFont(Fonts.boldFont);
        g.setColor(0x333333);
        g.drawString((new StringBuffer()).append(texts.getString(86).toUpperCase()).append(" 3D").toString(), centerX, 10, 17);

        tickCounter = tickCounter + 1;
        titleFrame = tickCounter / 100 % 3;
        g.setFont(Fonts.smallFont);
        carNodes[0].setOrientation(swayTable[swayIndex], 1.0F, 0.0F, 0.0F);
        int top = (getHeight() >> 1) - (Fonts.fontHeight * menuItemCount >> 1);
        g.setColor(0x80e39c37);
        g.fillRect(centerX - 20, 281, 40, 15);
        g.setColor(0);
        g.drawString(texts.getString(6 + titleFrame).toUpperCase(), 1 + centerX, 66, 17);
        g.drawString(texts.getString(20), 1 + centerX, 281, 17);
        g.setColor(0xffffff);
        g.drawString(texts.getString(6 + titleFrame).toUpperCase(), centerX, 65, 17);
        g.drawString(texts.getString(20), centerX, 280, 17);
        // One row per stored track; row labels use string 74 + n, as showResultForm does.
        for(int n = 0; n < scores[titleFrame].length; n++)
        {
            minutes = scores[titleFrame][n] / 1000 / 60;
            seconds = (scores[titleFrame][n] / 1000) % 60;
            // Example: 65000 ms shows as 1.05:0.
            fraction = scores[titleFrame][n] % 10;
            String s;
            if(seconds < 10)
            {
                s = (new StringBuffer()).append(minutes).append(".0").append(seconds).append(":").append(fraction).toString();
            } else
            {
                s = (new StringBuffer()).append(minutes).append(".").append(seconds).append(":").append(fraction).toString();
            }
            g.setColor(0);
            g.drawString(midlet.getStrings().getString(74 + n), 6, top + Fonts.fontHeight * n + 1, 20);

            g.drawString(names[titleFrame][n], centerX + 1, top + Fonts.fontHeight * n + 1, 17);
            g.drawString(s, getWidth() - 4, top + Fonts.fontHeight * n + 1, 24);
            g.setColor(0xffffff);
            g.drawString(midlet.getStrings().getString(74 + n), 5, top + Fonts.fontHeight * n, 20);

            g.drawString(names[titleFrame][n], centerX, top + Fonts.fontHeight * n, 17);
            g.drawString(s, getWidth() - 5, top + Fonts.fontHeight * n, 24);
        }

        int keys = getKeyStates();
        if(tickCounter > 5 && (keys & FIRE_PRESSED) != 0)
        {
            tickCounter = 0;
            targetScreen = 0;
            // menuSlideSpeed is still positive from slideMenuOut, so state 888 slides the main
            // menu in rather than out.
            screen = 888;
        }
    }

    //弹出菜单
    private void openScreen(int target)
    {
        // Starts a slide out from x 0 toward target; drawMenu carries it on frame by frame.
        screen = 888;
        targetScreen = target;
        menuOffsetX = 0;
        menuSlideSpeed = -5;
    }

    //绘制帮助菜单

    private void showHelpForm()
    {
        // Clears showHelp first, so run opens the form only once per request. targetScreen is
        // reset to the main menu.
        showHelp = false;
        Form form = new Form(midlet.getStrings().getString(4));
        form.append(new StringItem(midlet.getStrings().getString(4), midlet.getStrings().getString(71)));
        midlet.showForm(form);
        targetScreen = 0;

    }

        
    /**
     * Hiding the canvas ends the frame loop; showNotify starts a new thread through start.
     */
    public void hideNotify()
    {
        stop();
    }

        
    public void showNotify()
    {
        start();
    }

    /**
     * Reverses the slide and applies targetScreen through setScreen. Screen then returns to 888 so
     * the new list slides in, except for 3 and 5, which stay as set, and 8 and 9, which go
     * straight to the lobby with targetScreen cleared.
     */
    private void slideMenuOut()
    {
        menuSlideSpeed = 5;
        setScreen(targetScreen);
        if(targetScreen != 3 && targetScreen != 5)
        {
            screen = 888;
        }

        if(targetScreen == 9 || targetScreen == 8)
        {
            screen = targetScreen;
            targetScreen = 0;
        }

    }

    /**
     * Lands on targetScreen once the list is back at x 0 and stops the slide. Target 17 also loads
     * the race and opens the countdown.
     */
    private  void slideMenuIn()
    {
        setScreen(targetScreen);

        if(targetScreen == 17)
        {
            startRace();
            setScreen(15);
        }

        menuOffsetX = 0;
        menuSlideSpeed = 0;
    }

    /**
     * Sets screen and prepares it. List screens get their item array, the first item selected and
     * a matching menuItemCount. 8 and 9 set networkRole, 15 resets the countdown counter, 100
     * becomes 15, 666 saves settings and destroys the app, and unknown ids fall back to 0.
     */
    public void setScreen(int newScreen)
    {
        screen = newScreen;
        switch(screen)
        {
        case 0:
            menuItems = mainMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 1:
            menuItems = subMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 2:
            menuItems = multiplayerMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 3:
            break;

        case 4:
            menuItems = optionsMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 5:
            break;

        case 6:
            menuItems = quitMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 7:
            scene.removeChild(extraGroup);
            menuItems = trackMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 8:
            networkRole = 2;
            break;

        case 9:
            networkRole = 1;
            break;

        case 11:
            break;

        case 14:
            menuItems = confirmMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 15:
            tickCounter = 0;
            break;

        case 16:
            break;

        case 17:
            menuItems = resultMenuItems;
            selectedItem = 0;
            menuItemCount = menuItems.length;
            break;

        case 100:
            screen = 15;
            break;

        case 666:
            midlet.getStorage().saveSettings();
            midlet.destroyApp(true);
            break;

        default:
            screen = 0;
            break;
        }
    }

    /**
     * Only clears the flag; the loop thread returns at its next while check.
     */
    public void stop()
    {
        if(running)
        {
            running = false;
        }
    }

    /**
     * Each false-to-true change of running launches one new frame thread.
     */
    public void start()
    {
        if(running == false)
        {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * Each pass gets the off-screen Graphics and the Graphics3D instance and measures the
     * milliseconds since the previous pass. It then either commits a pending record save or draws
     * the current screen and flushes. Help and record dialogs requested during drawing open after
     * that, and the 40 ms sleep comes last. run is synchronized on the canvas, so a second thread
     * from start waits until the first returns.
     */
    public synchronized void run()
    {
        lastFrameTime = System.currentTimeMillis();
        while(running)
        {
            Graphics g = getGraphics();
            renderer = Graphics3D.getInstance();
            long now;
            int elapsed = (int)((now = System.currentTimeMillis()) - lastFrameTime);
            // A pending save uses the whole pass. The name goes into the names table at the
            // current mode and track, records are saved, and screen 0 is set; nothing is drawn or
            // flushed on this pass.
            if(pendingSave)
            {
                //保存玩家输入的记录名字
                if(nameField != null)
                {
                    midlet.getStorage().getNames()[gameMode][trackIndex] = (new StringBuffer()).append(nameField.getString()).append("").toString();
                    midlet.getStorage().saveRecords();
                }
                nameField = null;
                setScreen(0);
                pendingSave = false;
            } else
            {
                switch(screen)
                {
                case 0:
                    drawMenu(g);
                    break;
                case 1:
                    drawMenu(g);
                    break;
                case 2:
                    drawMenu(g);
                    break;
                case 3:
                    drawRecords(g);
                    break;
                case 4:
                    drawMenu(g);
                    break;
                case 6:
                    drawMenu(g);
                    break;
                case 7:
                    drawMenu(g);
                    break;
                case 8:
                    drawLobby(g);
                    break;
                case 9:
                    drawLobby(g);
                    break;
                case 11:
                    readSteering(0);
                    updatePhysics(elapsed);
                    renderScene(g);
                    drawHud(g);
                    break;
                case 14:
                    renderScene(g);
                    drawMenu(g);
                    break;
                case 15:
                    renderScene(g);
                    drawCountdown(g);
                    break;
                case 16:
                    renderScene(g);
                    drawRace(g, elapsed);
                    break;
                case 17:
                    drawMenu(g);
                    break;
                case 100:
                    renderScene(g);
                    break;
                case 888:
                    drawMenu(g);
                    break;
                default:
                    break;
                }
                // Copies the off-screen buffer to the display once everything for the frame is
                // drawn.
                flushGraphics();
            }
            lastFrameTime = now;
            if(showHelp)
            {
                showHelpForm();
            }
            if(showRecordDialog)
            {
                showResultForm();
            }
            try
            {
                // Fixed pause after every pass, so frame time is the drawing time plus 40 ms.
                Thread.sleep(40L);
            }
            catch(Exception exception) { }
        }
    }


    private Mesh shadowMesh;
    /**
     * Mode shown on the records screen, 0..2.
     */
    private int titleFrame;

    /**
     * Mode 0, 1 or 2 from the mode list. 1 adds gate penalties and 2 races against deadlineMillis.
     * It also indexes unlockedLevels and the stored scores and names.
     */
    public int gameMode;
    /**
     * -1 until a track is chosen, 0..5 afterwards. It indexes lapTimeLimits, the stored records
     * and track names.
     */
    public int trackIndex;
    private LanguageStrings texts;
    private World worldRoot;
    private float velocity[];
    private int segmentIndex;
    /**
     * Highest x block reached this race, used by updateSegment.
     */
    private int lastSegmentIndex;
    private LevelLoader trackSet;
    private LevelSegment segments[];
    /**
     * Extra car height for each step of a bump started by startBoost.
     */
    private float bumpHeights[];
    private int bumpIndex;
    private int previousSegment;

   
    private int gatesPassed;
    /**
     * Display fields shared by the HUD, result, records and form code. Every draw recomputes them
     * from milliseconds.
     */
    private int minutes;
    private int seconds;
    private int fraction;
    /**
     * Mode 2 cut-off in race milliseconds, set from lapTimeLimits and extended by 15000 per
     * checkpoint.
     */
    private int deadlineMillis;

    /**
     * Race clock advanced only by updatePhysics, so it stands still during the countdown, pause
     * and result screens.
     */
    private int elapsedMillis;


    private int vibration;


    /**
     * Screen that the running slide will land on.
     */
    public int targetScreen;
    private int menuItemCount;
    /**
     * List currently drawn. setScreen keeps menuItemCount equal to its length.
     */
    private String menuItems[];
    private String mainMenuItems[];
    private String optionsMenuItems[];
    private String subMenuItems[];
    private String confirmMenuItems[];
    private String trackMenuItems[];
    private String resultMenuItems[];
    private String multiplayerMenuItems[];
    private String quitMenuItems[];
    public TextField nameField;

    private int selectedItem;
    /**
     * Slide position and per-frame step for state 888. A negative step slides out to below -130; a
     * positive step slides in to 0.
     */
    private int menuOffsetX;
    private int menuSlideSpeed;
    /**
     * Frame counter shared by all screens for key debouncing and timing. Screens reset it on entry
     * or when a key is accepted.
     */
    private int tickCounter;
    /**
     * For each mode, the highest unlocked track index, or -1 when the mode is locked. Stored
     * through setFlags.
     */
    private int[] unlockedLevels;
    /**
     * Roll of the camera rig, stepped together with tiltAngle.
     */
    private int spinAngle;
    private int swayTable[];
    private int swayIndex;

    private float savedPosition[];
    private boolean firstPersonView;
    private int tiltAngle;
    /**
     * Bumps used this race, starting at -1; startBoost allows values up to 1.
     */
    private int boostCount;
    private int targetSpeedMeter;
    private int speedMeter;
    /**
     * 0 in single player, 1 after entering screen 9 and 2 after screen 8. It selects the
     * connection type made in drawLobby and whether loadScene adds the rival car.
     */
    private int networkRole;
    /**
     * Mode 2 time allowance for each of the six tracks: 45 seconds each.
     */
    private static final int lapTimeLimits[] = {
        45000, 45000, 45000, 45000, 45000, 45000
    };
    /**
     * Null outside multiplayer. When set, updatePhysics sends the car position through it every
     * step.
     */
    private BluetoothConnection network;
    /**
     * False while startRace is loading, so drawCountdown waits for it.
     */
    private boolean introReady;
    /**
     * Set after a client picks a host, which hides the host list.
     */
    private boolean joinPending;
    /**
     * Flags polled by run after each frame: pendingSave commits the entered record name, showHelp
     * opens help and showRecordDialog opens the result form.
     */
    public boolean pendingSave;
    public boolean showHelp;
    public boolean showRecordDialog;


    /**
     * Selected lobby row: a host index or the back row on the client side, 0..2 on the host side.
     */
    private int lobbyCursor;
}

/*
 * Serves two roles. As a game entity, an instance holds the position, health, animation and
 * physics state of the hero (type 0), an enemy, a platform or trap, or a projectile. Each tick it
 * is advanced by update, updateEnemy, updateEffect or updateProjectile, which move it pixel by
 * pixel against TileMap collision codes and read and write GameScreen's static flags. As a Canvas
 * built with the MIDlet constructor, it decrypts a bundled resource with RC4 keyed through SHA-1,
 * checks a SHA-1 digest stored inside it, and shows the image it holds. Its run loop repaints for
 * a fixed time, then increments the static started counter and starts the game through GameMIDlet.
 * now, openResource and currentDisplayable return real results only once started is at least 1.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import sns.GameMIDlet;

/**
 * 游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Reads the static life counter shared by every instance; within this class only update lowers
     * it, once per respawn after the hero falls out of the map.
     */
    public static int getLives(){
        return lives;
    }
    /**
     * 是否已结束（可移除或掉出地图）
     */
    public final boolean isDone() {
        // finished is set by the death countdowns in updateEnemy, by projectiles leaving the
        // screen and by a brick whose break animation has ended.
        if (finished) {
            return true;
        }
        // The fall-out margin here is a quarter of Viewport.viewMargin, while update starts the
        // hero's respawn at half of it; with a margin of 64 an entity counts as done 16 pixels
        // below the map and the hero respawn logic starts 32 pixels below it.
        if (posY > TileMap.getPixelHeight() + (Viewport.viewMargin >> 2)) {
            return true;
        }
        return false;
    }

    /**
     * 节点x坐标
     */
    public int posX;
    /**
     * 节点y坐标
     */
    public int posY;
    /**
     * 节点类型
     */
    public int type;
    /**
     * 生命值
     */
    public int health;
    /**
     * 月亮石、太阳石、星星石的数量
     */
    public int moonStones;
    /**
     * Like moonStones, set to 0 by the entity constructor and not changed anywhere else in this
     * class.
     */
    public int sunStones;
    /**
     * Zeroed together with moonStones and sunStones in the entity constructor.
     */
    public int starStones;
    /**
     * 最大生命
     */
    public int maxHealth;
    /**
     * 是否完成
     */
    public boolean finished;
    /**
     * 为真时不绘制
     */
    public boolean paused;
    /**
     * 水平翻转（镜像）绘制，碰撞框随之翻转
     */
    public boolean flipX;
    /**
     * 垂直翻转绘制
     */
    public boolean flipY;
    /**
     * 动画锚点x坐标
     */
    public int anchorX;
    /**
     * 动画锚点Y坐标
     */
    public int anchorY;
    /**
     * 精灵表单
     */
    public SpriteSheet animation;
    /**
     * 动画ID
     */
    public int animId;
    /**
     * 当前帧索引
     */
    private int frame;
    /**
     * 当前动画剩余循环次数
     */
    private int loopsLeft;
    /**
     * 当前动画是否播放完毕
     */
    private boolean frameDone;
    /**
     * 是否参与地形碰撞
     */
    public boolean active;
    /**
     * 形态索引
     */
    public int variant;
    /**
     * 移动速度
     */
    public int[] walkSpeeds;
    /**
     * 跳跃速度
     */
    public int[] jumpForces;
    /**
     * 空中水平速度
     */
    public int[] dashSpeeds;
    /**
     * 空中持续水平移动速度
     */
    public int driftSpeed;
    /**
     * 二段跳速度
     */
    public int hopForce;
    /**
     * 踩中敌人后的弹跳速度
     */
    public int stompBounce;
    /**
     * 角色或实体的当前状态
     */
    public int state;
    /**
     * 精灵的边界模式
     */
    public int clampMode;
    /**
     * 动作进行中标志
     */
    public boolean stateChanged;
    /**
     * 是否向右移动
     */
    public boolean movingRight;
    /**
     * 下落计时
     */
    public int fallTicks;
    /**
     * 垂直速度
     */
    public int velocityY;
    /**
     * 死亡动画计数
     */
    public int deathTicks;
    /**
     * 受击冷却时间
     */
    public int cooldown;
    /**
     * 是否免疫伤害
     */
    public boolean immune;
    /**
     * 无敌时间计时器
     */
    public int invulnTimer;
    /**
     * 被击退距离
     */
    public int knockbackDistance;
    /**
     * 被击退弹起高度
     */
    public int knockbackHeight;
    /**
     * 空中跳跃次数
     */
    public int airActions;
    /**
     * 是否贴墙
     */
    public boolean atLedge;
    /**
     * 是否处于蹬墙跳
     */
    public boolean jumping;
    /**
     * 受伤后闪烁中
     */
    private boolean flickering;
    /**
     * 主角受伤击退距离
     */
    public int dodgeDistance;
    /**
     * 切换空闲动画
     */
    public boolean idleToggle;
    /**
     * 是否掉出地图
     */
    public boolean offscreen;
    /**
     * 空中向右移动
     */
    public boolean driftRight;
    /**
     * 空中向左移动
     */
    public boolean driftLeft;
    /**
     * 移动请求
     */
    public boolean moveRequested;
    /**
     * 随recoilTimer归零清除的标志
     */
    public boolean recoilActive;
    /**
     * Cleared together with recoilActive on every tick where recoilTimer is 0, and when a state-3
     * animation finishes in update.
     */
    public boolean recoilHit;
    /**
     * Shares the same clearing points as recoilActive and recoilHit.
     */
    public boolean recoilDone;
    /**
     * 标志清除计时器
     */
    public int recoilTimer;
    /**
     * 是否处于激活范围
     */
    public boolean detected;
    /**
     * 击退速度
     */
    public int knockback;
    /**
     * 动作计时器
     */
    public int actionTimer;
    /**
     * 子状态
     */
    public int subState;
    /**
     * 阶段
     */
    public int subPhase;
    /**
     * Twenty entries. loadAssets fills each one with the decimal text of a big-endian int from the
     * decrypted data, paint then replaces one entry per call with its decodeString result, and the
     * checksumMismatch methods hash entries 1 and 5.
     */
    private static String[] encodedStrings = new String[20];
    /**
     * Raw bytes of the "/_bb" resource, filled by the static initializer. loadAssets replaces it
     * with the decrypted payload and then sets it to null once the image is built.
     */
    private static byte[] data = new byte[5185];
    /**
     * How many encodedStrings entries paint has decoded so far; it stops at 20, one entry per
     * paint call.
     */
    private int decodedCount = 0;
    /**
     * Target milliseconds per startup frame; run also adds exactly this much to elapsed per shown
     * frame, whatever the real frame time was.
     */
    private int frameDelay;
    /**
     * With 64 ms per frame, a 2048 ms run is 32 shown frames, because elapsed grows in steps of
     * frameDelay and not by measured time.
     */
    private long runDuration;

    /**
     * Static, so the static checksum methods can subtract it; after one full startup run it is
     * exactly 2048.
     */
    private static long elapsed;
    /**
     * Set by the startup constructor and used by currentDisplayable, by loadAssets to destroy the
     * application on failure, and by startGame after a cast to GameMIDlet.
     */
    private static MIDlet midlet;
    /**
     * Image decoded from the decrypted payload starting at byte 80, right after the 20 four-byte
     * values that loadAssets reads.
     */
    private Image logo;
    /**
     * decryptData rejects any input whose first byte differs from this value, 2.
     */
    private byte magic = 2;
    /**
     * RC4 permutation of 256 bytes, seeded by initRc4 and stirred by every rc4Crypt call.
     */
    private final byte[] rc4State = new byte[256];

    /**
     * Keystream index kept between rc4Crypt calls, so consecutive calls continue a single stream
     * instead of restarting it.
     */
    private int rc4I;
    /**
     * Second keystream index; reset to 0 together with rc4I in initRc4.
     */
    private int rc4J;
    /**
     * digestA to digestE are the five SHA-1 chaining words, set by initSha1, added to by
     * processBlock and written out big-endian by finishDigest.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    /**
     * Counts bits, not bytes: processBlock adds 512 per 64-byte block, and finishDigest adds eight
     * times the buffered byte count before writing the length field.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in block, always from 0 to 63 between updateDigest calls.
     */
    private int bufferLength;
    /**
     * 64-byte staging buffer. finishDigest sets it to null, so initSha1 must run again before any
     * further updateDigest call.
     */
    private byte[] block;
    /**
     * SHA-1 message schedule of 80 words, rebuilt from each 64-byte block inside processBlock.
     */
    private int[] schedule;
    /**
     * Static startup counter, 0 until run finishes its splash loop and markStarted raises it.
     * paint, now, openResource and currentDisplayable all check it.
     */
    private static int started;

    static {
        byte[] buffer = new byte[5185];
        try {
            // Loads the resource through the String class with an absolute path. If the stream
            // cannot be opened or read, the exception is swallowed and data stays all zero. Its
            // first byte then fails decryptData's magic check, loadData returns null and
            // loadAssets destroys the application.
            InputStream in = ("").getClass().getResourceAsStream("/_bb");
            // A single read call fills as many of the 5185 bytes as the stream delivers at once.
            in.read(data);
            in.close();
        } catch (Exception ignored) {
        }
    }
    private static int checkValue0 = -1597112596;
    /**
     * checksumMismatch2 compares this value with hashString(encodedStrings[1]) minus elapsed.
     */
    private static long checkValue1 = 1610905478;
    private static int checkValue2 = 815846602;
    private static long checkValue3 = 285017570;
    private static int checkValue4 = 2041162680;
    /**
     * checksumMismatch0 and checksumMismatch1 both compare this value with
     * hashString(encodedStrings[5]) minus elapsed.
     */
    private static long checkValue5 = -282501177;
    private static int checkValue6 = 1181748058;
    private static long checkValue7 = 1319798952;
    private static int checkValue8 = -745015639;
    private static long checkValue9 = -745015639;
    private static int checkValue10 = -282501177;
    private static long checkValue11 = 333655046;
    private static int checkValue12 = 1788025160;
    private static long checkValue13 = -106482985;
    private static int checkValue14 = 2041162680;
    private static long checkValue15 = 1610905478;
    private static int checkValue16 = 333655046;
    private static long checkValue17 = -270746416;
    private static int checkValue18 = 3172581;
    private static long checkValue19 = -1867857405;

    /**
     * 剩余生命数
     */
    public static int lives;

    /**
     * Entity constructor. type 0 is the hero, whose maxHealth is 6 while health is left for the
     * caller to set. 113 starts with 7 health and 114 with 8. Every other type keeps
     * health at 0. resetFields clears animation, so the new SpriteSheet must be assigned after it.
     */
    public GameCanvas(int type) {
        moonStones = 0;
        sunStones = 0;
        starStones = 0;
        finished = false;
        flipX = false;
        flipY = false;
        active = true;
        // Indexed by variant, so variant must stay 0 or 1: variant 0 walks 4 pixels per tick and
        // variant 1 walks 6.
        walkSpeeds = new int[]{4, 6};
        // Negative because y grows downward; a ground jump for variant 0 starts with velocityY of
        // -13 on top of the gravity term in updateHeroFall.
        jumpForces = new int[]{-13, -15};
        dashSpeeds = new int[]{4, 6};
        driftSpeed = 4;
        // A mid-air hop replaces velocityY with -10; a type-67 spring uses twice this, -20.
        hopForce = -10;
        // updateEnemy passes this to the hero's bounce after a stomp, so the hero rebounds with
        // velocityY -8.
        stompBounce = -8;
        clampMode = 0;
        velocityY = 0;
        // Enemies are pushed 2 pixels sideways and lifted by moveY(-10) on a hit, or by half of
        // that on a stomp; the hero uses dodgeDistance instead of knockbackDistance.
        knockbackDistance = 2;
        knockbackHeight = 10;
        atLedge = false;
        jumping = false;
        // The hero is pushed 8 pixels away from a hit, and while dying update slides it by half
        // the stored knockback, 4 pixels per tick.
        dodgeDistance = 8;
        offscreen = false;
        driftRight = false;
        driftLeft = false;
        recoilActive = false;
        recoilHit = false;
        recoilDone = false;
        knockback = 0;
        actionTimer = 0;
        subState = 0;
        subPhase = 0;
        resetFields();
        this.type = type;
        animation = new SpriteSheet();
        if (type == 0) {
            maxHealth = 6;
            return;
        }
        if (type == 113) {
            health = 7;
            maxHealth = health;
            return;
        }
        if (type == 114) {
            health = 8;
            maxHealth = health;
            return;
        }
    }

    /**
     * Used by the entity constructor. Unlike resetAll it also sets animation to null and clears
     * immune, but it leaves timers, airActions and variant as they are.
     */
    private void resetFields() {
        anchorX = 0;
        anchorY = 0;
        animId = -1;

        frame = 0;
        animation = null;
        loopsLeft = 1;
        frameDone = true;
        active = true;
        subState = 0;
        subPhase = 0;
        offscreen = false;
        immune = false;
    }

    /**
     * Keeps the current sprite sheet but clears motion, ledge, drift and flicker state and returns
     * variant to 0, so walkSpeeds[0] and jumpForces[0] apply again. With animId at -1 nothing is
     * drawn until an animation is chosen, and frameDone being true lets the next startAnimation
     * begin even when it picks the same id.
     */
    public final void resetAll() {
        anchorX = 0;
        anchorY = 0;
        animId = -1;
        frame = 0;

        loopsLeft = 1;
        frameDone = true;
        active = true;
        subState = 0;
        subPhase = 0;
        invulnTimer = 0;
        airActions = 0;
        velocityY = 0;
        fallTicks = 0;
        atLedge = false;
        driftLeft = false;
        driftRight = false;
        offscreen = false;
        flickering = false;
        // Returning to variant 0 only changes indexes into the speed arrays; the sprite sheet is
        // not switched here, unlike in takeHit.
        variant = 0;
    }

    /**
     * 设置动画锚点
     */
    public final void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * 设置新的动画
     */
    public final void setAnimation(SpriteSheet animation) {
        // Starting animation -1 leaves animId at -1, so paintSprite draws nothing until setAnimId
        // or setState chooses an id from the new sheet.
        this.animation = animation;
        startAnimation(-1, -1);
    }

    /**
     * Passing -1 loops gives loopsLeft of -2. advanceFrame never counts a negative value down or
     * sets frameDone for it, so the animation repeats until replaced.
     */
    public final void setAnimId(int id) {
        startAnimation(id, -1);
    }

    /**
     * 开始播放动画
     */
    private void startAnimation(int nextId, int loops) {
        // Asking again for the animation that is still playing is ignored, so per-tick calls such
        // as setState for type 20 do not restart it at frame 0. Once frameDone is set, the same id
        // does restart.
        if (!frameDone) {
            if (nextId == animId) {
                return;
            }
        }
        // Assigned before wrapFrame, because wrapFrame and frameCount read animId to find the
        // frame count.
        animId = nextId;
        wrapFrame(0);
        // For one loop loopsLeft becomes 0, so advanceFrame plays the frames once and then sets
        // frameDone. For -1 loops it becomes -2, which never reaches 0.
        loopsLeft = loops - 1;
        frameDone = false;
    }

    /**
     * 设置帧并检查是否越界
     */
    private int wrapFrame(int index) {
        // With no animation the frame index is left untouched and -1 is returned.
        if (animId < 0) {
            return -1;
        }
        int limit = frameCount();
        // Only indexes above the frame count are reduced, in steps of the count: with 8 frames an
        // index of 10 becomes 2.
        while (index > limit) {
            index -= limit;
        }
        // updateHeroFall uses the returned position indirectly by calling this after
        // startAnimation, to resume a type-80 platform part way through animation 5.
        frame = index;
        return frame;
    }

    /**
     * 当前动画的帧数
     */
    private int frameCount() {
        // Each entry of the animation's cell is one frame.
        if (animId >= 0) {
            return animation.getEntryCount(animId);
        }
        // -1 signals that no animation is selected; wrapFrame compares indexes against it only
        // when animId is non-negative.
        return -1;
    }

    /**
     * 画人物
     */
    public final void paintSprite() {
        // Nothing is drawn before an animation is chosen, for a frame index of -1, or while paused
        // is set.
        if (animId < 0) {
            return;
        }
        if (frame < 0) {
            return;
        }
        if (paused) {
            return;
        }
        // Draws into the shared BaseCanvas.graphics at anchorX and anchorY, which the update
        // methods set to screen coordinates by subtracting the camera position from posX and posY.
        animation.drawCell(BaseCanvas.graphics, anchorX, anchorY, flipX, flipY, animId, frame);
    }

    /**
     * 画人物（受伤时闪烁）
     */
    public final void drawVisible() {
        // While flickering, ticks where invulnTimer is a multiple of 3 or of 5 skip drawing. Of
        // the 30 tick values from 30 down to 1, 14 are hidden: ten multiples of 3, six multiples
        // of 5, minus 15 and 30 counted twice.
        if (flickering
                && ((invulnTimer % 3 == 0) || (invulnTimer % 5 == 0))) {
            return;
        }
        paintSprite();
    }

    /**
     * 进入下一帧
     */
    public final void advanceFrame() {
        // The hero's animation 3 advances to its last frame and holds it there; it never loops and
        // never sets frameDone.
        if (type == 0) {
            if (animId == 3) {
                if (frame < animation.getEntryCount(animId) - 1) {
                    frame++;
                }
                return;
            }
        }
        // Frames advance one per call; the caller decides how often that happens.
        if (frame < animation.getEntryCount(animId) - 1) {
            frame++;
        } else {
            // When no loops remain, the last frame stays on screen and frameDone tells the state
            // logic the animation has ended.
            if (loopsLeft == 0) {
                frameDone = true;
                return;
            }
            // A negative loopsLeft is never counted down, so such animations loop forever.
            if (loopsLeft > 0) {
                loopsLeft--;
            }
            frame = 0;
        }
    }

    /**
     * 水平移动人物
     */
    private boolean moveX(int dx) {
        // Moves horizontally one pixel at a time, probing the leading edge of the current clip box
        // at four heights: top, one third, two thirds and bottom. box[0] and box[2] are the left
        // and right offsets and box[1] and box[3] the top and bottom offsets from posX and posY.
        int step;
        boolean toLeft = false;
        boolean toRight = false;
        if (dx < 0) {
            toLeft = true;
        }
        if (dx > 0) {
            toRight = true;
        }
        // The clip box comes from the current animation frame, so a pose change can alter where
        // walls are detected.
        if (toRight) {
            step = 1;
            int cell = animation.getCellValue(animId, frame);
            int[] box = animation.getClipBox(cell, flipX, flipY);
            // Counts dx down to zero, testing the pixel step columns ahead each time. For example,
            // dx of 4 with a wall at the third pixel passes steps 1 and 2, is blocked at step 3,
            // and ends with posX increased by 2.
            for (int k = dx; k != 0; k--) {
                // Direction 3 asks isBlocked about the right side, where codes 0 and 2 are walls
                // and the hero also stops beyond the map's right edge.
                if (isBlocked(posX + step + box[2], posY + box[1], 3)
                        || isBlocked(posX + step + box[2], posY + box[1] + (box[3] - box[1]) / 3, 3)
                        || isBlocked(posX + step + box[2], posY + box[1] + (box[3] - box[1]) * 2 / 3, 3)
                        || isBlocked(posX + step + box[2], posY + box[3], 3)) {
                    // Hitting a wall cancels the automatic rightward drift from a wall jump or
                    // lunge.
                    driftRight = false;
                    // Leaves the entity on the last free pixel, step - 1 columns from where it
                    // started, and reports failure so callers can undo or react.
                    posX += step - 1;
                    return false;
                }
                step++;
            }
        }
        // Mirror of the rightward case, using the box's left edge and direction 2.
        if (toLeft) {
            step = -1;
            int cell = animation.getCellValue(animId, frame);
            int[] box = animation.getClipBox(cell, flipX, flipY);
            // Counts dx up toward zero because dx is negative here.
            for (int k = dx; k != 0; k++) {
                if (isBlocked(posX + step + box[0], posY + box[1], 2)
                        || isBlocked(posX + step + box[0], posY + box[1] + (box[3] - box[1]) / 3, 2)
                        || isBlocked(posX + step + box[0], posY + box[1] + (box[3] - box[1]) * 2 / 3, 2)
                        || isBlocked(posX + step + box[0], posY + box[3], 2)) {
                    driftLeft = false;
                    // step is negative, so being blocked at step -3 moves posX left by 2.
                    posX += step + 1;
                    return false;
                }
                step--;
            }
        }
        // Reached only when no probe was blocked, so the full distance is applied at once. dx of 0
        // also lands here and still clears atLedge.
        posX += dx;
        atLedge = false;
        return true;
    }

    /**
     * 垂直移动人物
     */
    private boolean moveY(int dy) {
        // Moves vertically pixel by pixel. Downward motion probes two points 5 pixels either side
        // of posX at posY, so posY acts as the feet. Upward motion probes the same two columns at
        // the head, posY plus the box top offset.
        boolean up = false;
        boolean down = false;
        if (dy < 0) {
            up = true;
        }
        if (dy > 0) {
            down = true;
        }
        // Falling probes use direction 0, where one-way tiles (code 1) block only at their top
        // row.
        if (down) {
            int step = 1;
            int cell = animation.getCellValue(animId, frame);
            animation.getClipBox(cell, flipX, flipY);
            for (int k = dy; k != 0; k--) {
                // Only the two foot points are tested, so an entity can overhang a ledge by up to
                // the half-width of its sprite minus 5 pixels.
                if (isBlocked(posX - 5, posY + step, 0) || isBlocked(posX + 5, posY + step, 0)) {
                    // Stops on the last free pixel above the blocking row and returns false;
                    // updateFall and updateHeroFall treat false as a landing and zero fallTicks
                    // and velocityY.
                    posY += step - 1;
                    return false;
                }
                step++;
            }
        }
        // Rising probes use direction 1, where only code 0 blocks, plus anything more than 30
        // pixels above the map top.
        if (up) {
            int step = -1;
            int cell = animation.getCellValue(animId, frame);
            int[] box = animation.getClipBox(cell, flipX, flipY);
            for (int k = dy; k != 0; k++) {
                // Tests at posY plus box[1], the head, so a ceiling stops the entity with its head
                // just below the tile.
                if (isBlocked(posX - 5, posY + step + box[1], 1) || isBlocked(posX + 5, posY + step + box[1], 1)) {
                    posY += step + 1;
                    return false;
                }
                step--;
            }
        }
        // Reached only when every step was free, so the whole dy is applied.
        posY += dy;
        return true;
    }

    /**
     * 寻找落脚点（下落时）或顶到的方块（上升时）
     */
    private int findGround(GameCanvas canvas, int dy) {
        // Works in screen coordinates: it compares this entity's anchor with the other entity's
        // anchor plus its clip box. It returns a screen y to stand at, or -1 if no contact is
        // found within dy pixels.
        boolean rising = false;
        boolean falling = false;
        if (dy < 0) {
            rising = true;
        }
        // dy of exactly 0 counts as falling, but the loop below then runs zero times and returns
        // -1.
        if (dy >= 0) {
            falling = true;
        }
        if (falling) {
            // Type 2 bricks are ignored from above, so they are only struck from below in the
            // rising branch.
            if (canvas.type == 2) {
                return -1;
            }
            int step = 1;
            int remaining = dy;
            int cell = animation.getCellValue(animId, frame);
            animation.getClipBox(cell, flipX, flipY);
            int otherX = canvas.anchorX;
            int otherY = canvas.anchorY;
            int[] other = canvas.animation.getClipBox(canvas.animation.getCellValue(canvas.animId, canvas.frame), canvas.flipX, canvas.flipY);
            // Landing only counts from above: if the feet are more than 2 pixels below the other's
            // top, no landing is checked. With the other's top at 100, an anchorY of 103 gives 101
            // > 100 and returns -1.
            if (anchorY - 2 > otherY + other[1]) {
                return -1;
            }
            // Scans one pixel at a time down through the fall distance, using a foot strip 10
            // pixels wide and 1 pixel tall.
            for (; remaining != 0; remaining--) {
                if (overlaps(anchorX - 5, anchorY + step, anchorX + 5, anchorY + step + 1, otherX + other[0], otherY + other[1], otherX + other[2], otherY + other[3])) {
                    // Returns the other's top edge in screen space; updateHeroFall adds cameraY to
                    // turn it back into a map posY.
                    return otherY + other[1];
                }
                step++;
            }
        }
        // Rising only tests type 2; every other type returns -1.
        if (rising) {
            if (canvas.type != 2) {
                return -1;
            }
            int step = -1;
            int cell = animation.getCellValue(animId, frame);
            int[] own = animation.getClipBox(cell, flipX, flipY);
            int otherX = canvas.anchorX;
            int otherY = canvas.anchorY;
            int[] other = canvas.animation.getClipBox(canvas.animation.getCellValue(canvas.animId, canvas.frame), canvas.flipX, canvas.flipY);
            // dy is negative, so remaining climbs toward 0 while step moves the probe upward.
            for (int remaining = dy; remaining != 0; remaining++) {
                if (overlaps(anchorX - 5, anchorY + own[1] + step, anchorX + 5, anchorY + own[1] + step - 1, otherX + other[0], otherY + other[1], otherX + other[2], otherY + other[3])) {
                    // Places the head one pixel below the brick's bottom: the brick bottom minus
                    // the head's offset from the anchor, plus 1.
                    int top = otherY + other[3] - own[1] + 1;
                    System.out.println("顶破砖头:" + variant);
                    // Only variant 1 breaks the brick. Its animation 1 then plays once, and
                    // updateEffect marks it finished and clears its collision cell when that
                    // animation ends.
                    if (variant == 1) {
                        canvas.startAnimation(1, 1);
                        System.out.println("顶破砖头");
                    }
                    return top;
                }
                step--;
            }
        }
        return -1;
    }

    /**
     * 检测重合
     */
    private static boolean overlaps(int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Inclusive rectangle test with both sets of edges in the same coordinate space, so boxes
        // that only share an edge still count as overlapping.
        if (x1 >= x2 && y1 >= y2 && x <= x3 && y <= y3) {
            return true;
        }
        return false;
    }

    /**
     * 检测脚下是否陷入实心方块
     */
    private boolean touchesSolid() {
        // Returns true if either foot point, 5 pixels left or right of posX, sits on collision
        // code 0. The walking code then undoes a step that ended with a foot inside solid ground.
        if ((TileMap.getCollision(posX - 5, posY) != 0) && (TileMap.getCollision(posX + 5, posY) != 0)) {
            return false;
        }
        System.out.println("踩着地");
        return true;
    }

    /**
     * 检测前方是否有墙或断崖
     */
    private boolean isPathBlocked() {
        // Answers whether an enemy walking in its current direction should turn. Type 16's facing
        // is the reverse of other types: it looks right when flipX is false, while others look
        // right when flipX is true.
        if (type == 16) {
            // Each branch first checks for a wall one pixel ahead at the box's top and bottom,
            // then for ground one pixel below those points. Ground at either point keeps the path
            // open; no ground there means a drop, which also counts as blocked.
            if (!flipX) {
                int cell = animation.getCellValue(animId, frame);
                int[] box = animation.getClipBox(cell, flipX, flipY);
                if (isBlocked(posX + 1 + box[2], posY + box[1], 3) || isBlocked(posX + 1 + box[2], posY + box[3], 3)) {
                    return true;
                }
                if (isBlocked(posX + 1 + box[2], posY + box[1] + 1, 0) || isBlocked(posX + 1 + box[2], posY + box[3] + 1, 0)) {
                    return false;
                }
                return true;
            } else {
                int cell = animation.getCellValue(animId, frame);
                int[] box = animation.getClipBox(cell, flipX, flipY);
                if (isBlocked(posX - 1 + box[0], posY + box[1], 2) || isBlocked(posX - 1 + box[0], posY + box[3], 2)) {
                    return true;
                }
                if (isBlocked(posX - 1 + box[0], posY + box[1] + 1, 0) || isBlocked(posX - 1 + box[0], posY + box[3] + 1, 0)) {
                    return false;
                }
                return true;
            }
        }
        // Same wall-then-ground test for every type other than 16, with the direction tied to
        // flipX the opposite way.
        if (flipX) {
            int cell = animation.getCellValue(animId, frame);
            int[] box = animation.getClipBox(cell, flipX, flipY);
            // A wall at the top or bottom corner of the leading edge turns the walker around.
            if (isBlocked(posX + 1 + box[2], posY + box[1], 3) || isBlocked(posX + 1 + box[2], posY + box[3], 3)) {
                return true;
            }
            // Only one of the two points needs ground below it for the path to stay open.
            if (isBlocked(posX + 1 + box[2], posY + box[1] + 1, 0) || isBlocked(posX + 1 + box[2], posY + box[3] + 1, 0)) {
                return false;
            }
            return true;
        } else {
            int cell = animation.getCellValue(animId, frame);
            int[] box = animation.getClipBox(cell, flipX, flipY);
            if (isBlocked(posX - 1 + box[0], posY + box[1], 2) || isBlocked(posX - 1 + box[0], posY + box[3], 2)) {
                return true;
            }
            if (isBlocked(posX - 1 + box[0], posY + box[1] + 1, 0) || isBlocked(posX - 1 + box[0], posY + box[3] + 1, 0)) {
                return false;
            }
            return true;
        }
    }

    /**
     * 受到攻击判定
     */
    public final boolean takeHit(GameCanvas canvas, GameCanvas otherblock) {
        // The hero branch reports a hit and applies damage, knockback and either death or a
        // flicker period. Other types take damage and knockback but always return false.
        if (type == 0) {
            // No damage while flickering from a previous hit, while dying (state 5), when the
            // attacker is immune, or while a GameScreen transition runs.
            if ((flickering) || (state == 5)) {
                return false;
            }
            if (canvas.immune) {
                return false;
            }
            if (GameScreen.transitionTicks > 0) {
                return false;
            }
            // isHitBy compares the attacker's pivot box with this entity's clip box, so only the
            // attacking part of the other sprite counts.
            if (isHitBy(canvas)) {
                // Health never goes below 0, so a hit at 0 still leaves 0 and the death branch
                // below runs.
                if (--health < 0) {
                    health = 0;
                }
                // The hero is pushed right when otherblock is at or to the right of canvas, and
                // left otherwise. The signed push is kept in knockback for the death slide in
                // update.
                if (otherblock.posX >= canvas.posX) {
                    moveX(dodgeDistance);
                    moveY(-knockbackHeight);
                    knockback = dodgeDistance;
                } else {
                    moveX(-dodgeDistance);
                    moveY(-knockbackHeight);
                    knockback = -dodgeDistance;
                }
                // Any hit reverts the hero to variant 0 and its sprite sheet, losing the faster
                // variant-1 speeds and brick breaking.
                variant = 0;
                animation = GameScreen.heroSprites[variant];
                if (health == 0) {
                    // With active false, isBlocked reports nothing, so the dying hero falls and
                    // slides through terrain until it leaves the map.
                    setState(5, 8);
                    active = false;
                } else {
                    // 30 ticks of invulnerability, counted down in update, during which
                    // drawVisible hides 14 frames.
                    invulnTimer = 30;
                    flickering = true;
                    velocityY = 0;
                    airActions = 0;
                    fallTicks = 0;
                    // Puts otherblock, not the hero, into state 4 with animation 7 played once.
                    otherblock.setStateAnim(4, 7, 1);
                }
                return true;
            }
        } else {
            // For non-hero types, immunity is their own flag; the boss (type 113) sets it during
            // its charges.
            if (immune) {
                return false;
            }
            // The same pivot-box test as the hero branch, with the non-hero types' own push
            // distances.
            if (isHitBy(canvas)) {
                if (--health < 0) {
                    health = 0;
                }
                // The push goes right when canvas is at or to the left of otherblock.
                if (canvas.posX <= otherblock.posX) {
                    moveX(knockbackDistance);
                    moveY(-knockbackHeight);
                } else {
                    moveX(-knockbackDistance);
                    moveY(-knockbackHeight);
                }
                // Death uses state 5 with animation 0; surviving plays animation 4 once in state
                // 3.
                if (health <= 0) {
                    setState(5, 0);
                } else {
                    setStateAnim(3, 4, 1);
                }
            }
        }
        // Also reached by a non-hero after damage, so callers cannot tell from the result that an
        // enemy was hit.
        return false;
    }

    /**
     * 和盒子碰撞
     */
    public final boolean collidesWith(GameCanvas canvas) {
        // Plain clip-box overlap through touches, with no immunity check, unlike the hit tests.
        if (touches(canvas)) {
            return true;
        }
        return false;
    }

    /**
     * 地形阻挡检测，dir: 0 下方, 1 上方, 2 左侧, 3 右侧
     */
    private boolean isBlocked(int x, int y, int dir) {
        // Inactive entities (dying ones and type-101 projectiles) pass through all terrain, and
        // none of the tile events below fire for them.
        if (!active) {
            return false;
        }
        // Upward: code 0 is a ceiling, and anything more than 30 pixels above the map top also
        // blocks.
        if (dir == 1) {
            if (y < -30) {
                return true;
            }
            if (TileMap.getCollision(x, y) == 0) {
                return true;
            }
        }
        // Downward: codes 0 and 2 are floor, code 1 is floor only on its top row, and the left and
        // right map edges count as floor.
        if (dir == 0) {
            // Beyond the map's left or right edge, falling is stopped instead of reading collision
            // data outside the map.
            if (x < 0 || x >= TileMap.getPixelWidth()) {
                return true;
            }
            // This probe has a side effect: a type-100 projectile still in animation 2 switches to
            // animation 3 with a 50-tick timer the moment it reaches floor, and updateProjectile
            // then counts that timer down.
            if (TileMap.getCollision(x, y) == 0 || TileMap.getCollision(x, y) == 2) {
                if (type == 100 && animId == 2) {
                    setAnimId(3);
                    actionTimer = 50;
                }
                return true;
            }
            // One-way platform: a code-1 cell blocks only if the cell one pixel above is not also
            // code 1. In a stack of two code-1 rows, only the upper row's top stops a fall.
            if (TileMap.getCollision(x, y) == 1 && TileMap.getCollision(x, y - 1) != 1) {
                return true;
            }
            // For type 114, any downward probe in the upper half of the map counts as floor, so it
            // can only fall through the lower half.
            if (type == 114 && y <= TileMap.getPixelHeight() / 2) {
                return true;
            }
        }
        // Leftward: the hero cannot pass x 0 unless a screen transition is running, and codes 0
        // and 2 are walls for everyone.
        if (dir == 2) {
            if (type == 0 && x < 0 && GameScreen.transitionTicks <= 0) {
                return true;
            }
            if (TileMap.getCollision(x, y) == 0 || TileMap.getCollision(x, y) == 2) {
                return true;
            }
        }
        if (dir == 3) {
            // Rightward mirror: the hero stops past the map's pixel width unless a transition is
            // running.
            if (type == 0 && x > TileMap.getPixelWidth() && GameScreen.transitionTicks <= 0) {
                return true;
            }
            if (TileMap.getCollision(x, y) == 0 || TileMap.getCollision(x, y) == 2) {
                return true;
            }
        }
        // The hero's probes trigger map events, but only for cells that did not block, because the
        // blocking cases returned earlier. Every direction and every probe point can fire them.
        if (type == 0) {
            if (!GameScreen.stageCleared && GameScreen.transitionTicks <= 0) {
                // Code 96 clears the stage once. Codes 97 to 106 request a restart with savedLevel
                // set to the code minus 97, so 97 gives 0 and 106 gives 9.
                if (TileMap.getCollision(x, y) == 96) {
                    GameScreen.stageCleared = true;
                } else if (TileMap.getCollision(x, y) >= 97 && TileMap.getCollision(x, y) <= 106) {
                    // restartPending also stops update's fall-out handling for the hero.
                    GameScreen.restartPending = true;
                    GameScreen.savedLevel = TileMap.getCollision(x, y) - 97;
                }
            }
            if ((TileMap.getCollision(x, y) == 48) && (GameScreen.dialogStage == 0)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogLine = 0;
                GameScreen.dialogStage = 1;
            } else if ((TileMap.getCollision(x, y) == 49) && (GameScreen.dialogStage == 1)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogLine = 0;
                GameScreen.dialogStage = 2;
            } else if ((TileMap.getCollision(x, y) == 50) && (GameScreen.dialogStage == 2)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogLine = 0;
                GameScreen.dialogStage = 3;
            } else if ((TileMap.getCollision(x, y) == 51) && (GameScreen.dialogStage == 3)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogStage = 4;
                GameScreen.dialogLine = 0;
            } else if ((TileMap.getCollision(x, y) == 52) && (GameScreen.dialogStage == 4)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogStage = 5;
                GameScreen.dialogLine = 0;
            } else if ((TileMap.getCollision(x, y) == 53) && (GameScreen.dialogStage == 5)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogStage = 6;
                GameScreen.dialogLine = 0;
            } else if ((TileMap.getCollision(x, y) == 54) && (GameScreen.dialogStage == 6)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogStage = 7;
                GameScreen.dialogLine = 0;
            } else if ((TileMap.getCollision(x, y) == 55) && (GameScreen.dialogStage == 7)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogStage = 8;
                GameScreen.dialogLine = 0;
            } else if ((TileMap.getCollision(x, y) == 56) && (GameScreen.dialogStage == 8)) {
                GameScreen.dialogMode = 2;
                GameScreen.dialogTick = 0;
                GameScreen.dialogStage = 9;
                GameScreen.dialogLine = 0;
            }
        }
        // Returns false after any event, so the probed cell stays passable.
        return false;
    }

    /**
     * 下落与平台落脚处理
     */
    private void updateHeroFall(GameScreen screen) {
        // Gravity grows with fallTicks through BaseCanvas.fallSpeed, scaled down by 4. velocityY
        // adds the jump impulse, so an upward jump slows and turns into a fall as fallTicks rises.
        fallTicks++;
        // Resetting fallTicks to 0 on a landing or a jump restarts the gravity curve.
        int fall = BaseCanvas.fallSpeed(fallTicks) >> 2;
        // dy is this tick's whole vertical move; negative while rising.
        int dy = fall + velocityY;
        int ground = -1;
        // Only the hero stands on platforms and traps. Other types fall through updateFall, which
        // ignores them.
        if (type == 0) {
            for (int n = 0; n < screen.traps.size(); n++) {
                GameCanvas other = (GameCanvas) screen.traps.elementAt(n);
                // detects also refreshes the platform's detected flag; types 100 to 102 keep
                // whatever flag they already hold.
                if (!other.detects(this)) {
                    continue;
                }
                // Types 64, 65, 66, 68, 69 and brick 2 form the plain group handled in the final
                // branch. Types 80 and 67 get special landing effects, and all other types are
                // skipped.
                if (other.type != 66 && other.type != 64 && other.type != 65 && other.type != 68 && other.type != 69 && other.type != 2) {
                    if (other.type == 80) {
                        // findGround returns a screen y, so posY adds TileMap.cameraY to get back
                        // to map space, while the anchor takes the screen value directly.
                        if ((ground = findGround(other, dy)) != -1) {
                            // Landing uses TileMap.cameraY while update built the anchor with
                            // getCameraY(); both are expected to hold the same camera offset here.
                            posY = ground + TileMap.cameraY;
                            setAnchor(anchorX, ground);
                            fallTicks = 0;
                            velocityY = 0;
                            // dy becomes 0 so the pose choice below does not switch to the falling
                            // animation on a landing tick.
                            dy = 0;
                            if (state == 2) {
                                driftRight = false;
                                driftLeft = false;
                                resetToIdle();
                            }
                            // Landing on a type-80 platform idling in animation 4 starts animation
                            // 5 once. Landing while it plays 6 restarts 5 at frame 8 minus the
                            // current frame, so frame 3 resumes at frame 5.
                            if (other.animId == 4) {
                                other.startAnimation(5, 1);
                            } else if (other.animId == 6) {
                                // Computed before startAnimation, which resets the platform's
                                // frame to 0.
                                int restart = 8 - other.frame;
                                other.startAnimation(5, 1);
                                other.wrapFrame(restart);
                            }
                        }
                    } else if (other.type == 67 && (ground = findGround(other, dy)) != -1) {
                        posY = ground + TileMap.cameraY;
                        setAnchor(anchorX, ground);
                        fallTicks = 0;
                        velocityY = 0;
                        // dy of 1 is not above 1, so an idle hero does not switch to the fall pose
                        // here; a spring launch below still picks animation 4 because it is above
                        // 0.
                        dy = 1;
                        if (state == 2) {
                            driftRight = false;
                            driftLeft = false;
                            resetToIdle();
                        }
                        // A spring (type 67) idling in animation 7 is compressed into animation 8;
                        // updateEffect then runs 8, then 9, then back to 7.
                        if (other.animId == 7) {
                            other.startAnimation(8, 1);
                        } else if (other.animId == 9) {
                            // Landing during animation 9 launches the hero at twice hopForce, -20,
                            // with airActions at 2 so no mid-air hop follows.
                            airActions = 2;
                            velocityY = hopForce * 2;
                            fallTicks = 0;
                            state = 2;
                            stateChanged = true;
                        }
                    }
                } else if ((ground = findGround(other, dy)) != -1) {
                    posY = ground + TileMap.cameraY;
                    setAnchor(anchorX, ground);
                    fallTicks = 0;
                    velocityY = 0;
                    if (state == 2) {
                        driftRight = false;
                        driftLeft = false;
                        resetToIdle();
                    }
                    // Only the horizontal movers 65 and 69 carry the hero, 1 pixel per tick in the
                    // direction given by the platform's actionTimer sign, the same rule
                    // updateEffect uses to move them.
                    if (other.type != 65 && other.type != 69) {
                        break;
                    }
                    // The loop stops at the first platform landed on, so overlapping platforms
                    // never apply twice.
                    moveX(other.actionTimer > 0 ? 1 : -1);
                    break;
                }
            }
        }
        // Terrain is checked only when no platform caught the hero. A blocked move up or down
        // zeroes the gravity curve and the jump impulse.
        if (ground == -1 && !moveY(dy)) {
            fallTicks = 0;
            velocityY = 0;
            if ((type == 0) && (state == 2)) {
                driftRight = false;
                driftLeft = false;
                resetToIdle();
            }
        }
        if (type == 0) {
            // While airborne, a positive dy selects the fall pose (animation 4) and a rising tick
            // selects animation 3. A pending idleToggle is used up instead, keeping the current
            // pose for one tick.
            if (state == 2) {
                if (dy > 0) {
                    setState(2, 4);
                    return;
                }
                if (idleToggle) {
                    idleToggle = !idleToggle;
                    return;
                }
                setState(2, 3);
                return;
            }
            // An idle hero moving down by more than 1 pixel has walked off an edge and enters the
            // air state with the fall pose.
            if (state == 0) {
                if (dy > 1) {
                    setState(2, 4);
                }
                // Set on every idle tick, so the first rising tick after leaving the ground keeps
                // the current pose.
                idleToggle = true;
            }
        }
    }

    /**
     * Gravity and terrain only, with no platform checks; used by enemies and by the falling
     * type-100 projectile.
     */
    private void updateFall() {
        fallTicks++;
        int fall = BaseCanvas.fallSpeed(fallTicks) >> 2;
        if (!moveY(fall + velocityY)) {
            fallTicks = 0;
            velocityY = 0;
            if (type == 0) {
                if (state == 2) {
                    driftRight = false;
                    driftLeft = false;
                    resetToIdle();
                    return;
                }
            } else if ((type == 113) && (state == 7)) {
                driftRight = false;
                driftLeft = false;
                stateChanged = false;
                state = 1;
                setAnimId(0);
            }
        }
    }

    /**
     * 主角每帧更新
     */
    public final void update(GameScreen screen) {
        // recoilTimer counts down once per tick and never below 0.
        if (recoilTimer > 0) {
            recoilTimer--;
        }
        // The three recoil flags stay cleared on every tick the timer is at 0, so setting them
        // only lasts while a timer is running.
        if (recoilTimer == 0) {
            recoilActive = false;
            recoilHit = false;
            recoilDone = false;
        }
        // The anchor must be refreshed before updateHeroFall, because findGround measures against
        // anchors.
        setAnchor(posX - TileMap.getCameraX(), posY - TileMap.getCameraY());
        // Gravity and landing run before the state logic, so the walking and air code below sees
        // this tick's landing result.
        updateHeroFall(screen);
        // Applies the edge limit chosen by clampMode, which walking sets to the side the hero is
        // moving toward.
        clampToBounds();
        // Flicker lasts until invulnTimer reaches 0, counting one per tick.
        if (flickering) {
            invulnTimer--;
            if (invulnTimer <= 0) {
                flickering = false;
            }
        }
        // The hero is out once it is half of Viewport.viewMargin below the map, unless a level
        // restart is already pending.
        if (posY > TileMap.getPixelHeight() + (Viewport.viewMargin >> 1) && !GameScreen.restartPending) {
            if (!offscreen) {
                offscreen = true;
                // The first tick out arms a 30-tick delay. With lives at 1 the game ends
                // immediately instead of waiting.
                invulnTimer = 30;
                driftLeft = false;
                driftRight = false;
                if (lives == 1) {
                    GameScreen.gameEnded = true;
                    return;
                }
            } else if (--invulnTimer < 0) {
                // Reached when the delay drops below 0, about 31 ticks after falling out (sooner
                // if flicker is also counting invulnTimer down). A dying hero is made solid again,
                // loses a life, regains full health and is placed back on the map.
                offscreen = false;
                driftLeft = false;
                driftRight = false;
                if (!active) {
                    active = true;
                }
                // lives is static, so getLives shows the new count to every caller.
                lives--;
                health = maxHealth;
                screen.returnToMap();
            }
        }
        // State codes as set by the methods below: 0 idle, 1 walking, 2 airborne, 3 and 4 actions
        // played once, 5 dying, 6 crouching, 7 crouch-walking.
        switch (state) {
            case 0:
                return;
            case 1: {
                // Walking continues only while moveRequested is set; otherwise the hero returns to
                // idle.
                if (!moveRequested) {
                    resetToIdle();
                    return;
                }
                // 4 pixels per tick in variant 0, 6 in variant 1.
                int speed = walkSpeeds[variant];
                if (movingRight) {
                    startAnimation(1, 1);
                    flipX = true;
                    // The hero steps first and is stepped back if touchesSolid is true, meaning
                    // a foot ended inside a solid tile. Only a step that leaves both feet clear
                    // scrolls the map and sets the clamp side.
                    moveX(speed);
                    if (!touchesSolid()) {
                        // Index 3 asks the map to scroll right and index 2 to scroll left.
                        // clampMode uses the same numbers for the right and left map edges in
                        // clampToBounds.
                        TileMap.pendingScroll[3] = true;
                        clampMode = 3;
                        break;
                    }
                    moveX(-speed);
                    break;
                }
                startAnimation(1, 1);
                flipX = false;
                moveX(-speed);
                if (!touchesSolid()) {
                    TileMap.pendingScroll[2] = true;
                    clampMode = 2;
                    break;
                }
                moveX(speed);
                return;
            }
            case 2:
                // In the air, the hero counts as at a ledge when either of two points at the
                // leading edge hits a wall. The first point is 30 pixels below the box top, and
                // the second is near the bottom: 3 pixels above it when mirrored (facing right), at
                // the bottom itself otherwise. Only variant 0 can grab a wall.
                if (flipX) {
                    int cell = animation.getCellValue(animId, frame);
                    int[] box = animation.getClipBox(cell, flipX, flipY);
                    if (!isBlocked(posX + 1 + box[2], posY + box[1] + 30, 3)
                            && !isBlocked(posX + 1 + box[2], posY + box[3] - 3, 3)) {
                        atLedge = false;
                    } else if (variant == 0) {
                        atLedge = true;
                    }
                } else {
                    int cell = animation.getCellValue(animId, frame);
                    int[] box = animation.getClipBox(cell, flipX, flipY);
                    if (!isBlocked(posX - 1 + box[0], posY + box[1] + 30, 2)
                            && !isBlocked(posX - 1 + box[0], posY + box[3], 2)) {
                        atLedge = false;
                    } else if (variant == 0) {
                        atLedge = true;
                    }
                }
                // Drift set by a wall jump or lunge moves 4 pixels per tick until it is cancelled,
                // by hitting a wall in moveX or by landing.
                if (driftRight) {
                    moveX(driftSpeed);
                }
                if (driftLeft) {
                    moveX(-driftSpeed);
                    return;
                }
                break;
            // States 3 and 4 wait for their play-once animation to finish, then return to idle;
            // state 3 also clears the recoil flags.
            case 3:
                if (frameDone) {
                    if (recoilActive) {
                        recoilActive = false;
                    }
                    if (recoilHit) {
                        recoilHit = false;
                    }
                    if (recoilDone) {
                        recoilDone = false;
                    }
                    resetToIdle();
                    return;
                }
                break;
            case 4:
                if (frameDone) {
                    resetToIdle();
                    return;
                }
                break;
            // active is false while dying, so this slide ignores walls; with dodgeDistance 8 it
            // moves 4 pixels per tick.
            case 5:
                moveX(knockback / 2);
                break;
            case 7: {
                // Releasing movement while crouch-walking drops back to a still crouch rather than
                // standing.
                if (!moveRequested) {
                    startCrouchIdle();
                    return;
                }
                // Half speed with integer division: 2 pixels per tick in variant 0, 3 in variant
                // 1.
                int speed = walkSpeeds[variant] / 2;
                if (movingRight) {
                    startAnimation(6, 1);
                    flipX = true;
                    moveX(speed);
                    if (!touchesSolid()) {
                        TileMap.pendingScroll[3] = true;
                        clampMode = 3;
                        break;
                    }
                    moveX(-speed);
                    break;
                }
                startAnimation(6, 1);
                flipX = false;
                moveX(-speed);
                if (!touchesSolid()) {
                    TileMap.pendingScroll[2] = true;
                    clampMode = 2;
                    break;
                }
                moveX(speed);
                return;
            }
            default:
                break;
        }
    }

    /**
     * 蹲下
     */
    public final void startCrouch() {
        // Crouching starts only from idle and only in variant 0, and leaves stateChanged as it
        // was.
        if (state != 0) {
            return;
        }
        // Variant 1 cannot crouch, so it never enters states 6 or 7 through this method.
        if (variant != 0) {
            return;
        }
        // Animation 5 plays once; startCrouchIdle later restarts it looping.
        startAnimation(5, 1);
        state = 6;
    }

    /**
     * 蹲着向左走
     */
    public final void startCrouchWalkLeft() {
        // Ignored while an action is marked in progress; state 7 is entered from whatever state
        // the hero is in otherwise.
        if (stateChanged) {
            return;
        }
        moveRequested = true;
        state = 7;
        movingRight = false;
        stateChanged = true;
    }

    /**
     * 蹲着向右走
     */
    public final void startCrouchWalkRight() {
        if (stateChanged) {
            return;
        }
        moveRequested = true;
        state = 7;
        movingRight = true;
        stateChanged = true;
    }

    /**
     * 头顶无阻挡时站起
     */
    public final void tryStandUp() {
        if (state != 6) {
            return;
        }
        // Headroom is measured with the standing pose, animation 0 frame 0, because the crouched
        // box is shorter.
        int cell = animation.getCellValue(0, 0);
        int[] box = animation.getClipBox(cell, flipX, flipY);
        // Stands only if both head probes, 5 pixels left and right of posX, are clear upward;
        // otherwise the hero stays crouched.
        if (!isBlocked(posX - 5, posY + box[1], 1) && !isBlocked(posX + 5, posY + box[1], 1)) {
            setAnimId(0);
            state = 0;
            return;
        }
    }

    /**
     * 跳跃（空中时二段跳或蹬墙跳）
     */
    public final void startLeap() {
        // In the air the method does one of three things: a wall jump when atLedge, a hop when
        // airActions is below 2, or nothing.
        if (state == 2) {
            if (atLedge) {
                // Facing right (flipX true) against a wall, the hero jumps away to the left with
                // drift, a full jump force and no hops left.
                if (flipX) {
                    driftLeft = true;
                    flipX = false;
                    airActions = 2;
                    velocityY = jumpForces[variant];
                    fallTicks = 0;
                    atLedge = false;
                    jumping = true;
                    return;
                }
                driftRight = true;
                flipX = true;
                airActions = 2;
                velocityY = jumpForces[variant];
                fallTicks = 0;
                atLedge = false;
                jumping = true;
                return;
            }
            // Hops use the weaker hopForce. Ground jumps and wall jumps set airActions to 2, so a
            // hop is only available when bounce or a hit has lowered it.
            if (airActions < 2) {
                velocityY = hopForce;
                fallTicks = 0;
                airActions++;
                return;
            }
            return;
        }
        // A jump from the ground starts the airborne state with a full jump force, no hops left,
        // and stateChanged set so walk requests are ignored.
        airActions = 2;
        velocityY = jumpForces[variant];
        fallTicks = 0;
        state = 2;
        stateChanged = true;
    }

    /**
     * Used for the stomp rebound. It only acts in the air, and for variant 0 it leaves airActions
     * at 1, which allows exactly one hop afterward.
     */
    private void bounce(int velocity) {
        if (state == 2) {
            velocityY = velocity;
            fallTicks = 0;
            if (variant == 0) {
                airActions = 1;
            }
            return;
        }
    }

    /**
     * 向右跳
     */
    public final void lungeRight() {
        // In the air this turns a leftward drift into facing right. Then, away from a wall, it
        // hops if a hop is left. At a wall facing right it wall-jumps left; at a wall facing left,
        // or on the ground, it makes a fresh jump to the right with drift.
        if (state == 2) {
            // Cancelling the drift also sets flipX, which can turn the wall-jump test below toward
            // a jump to the left.
            if (driftLeft) {
                driftLeft = false;
                flipX = true;
            }
            // Away from a wall this only hops, and only if a hop remains.
            if (!atLedge) {
                if (airActions < 2) {
                    velocityY = hopForce;
                    fallTicks = 0;
                    airActions++;
                    return;
                }
                return;
            }
            // At a wall, facing right means the wall is on the right, so the jump goes left.
            if (flipX) {
                driftLeft = true;
                flipX = false;
                airActions = 2;
                velocityY = jumpForces[variant];
                fallTicks = 0;
                atLedge = false;
                jumping = true;
                return;
            }
        }
        // On the ground, or at a wall facing left, the hero jumps right with drift and enters the
        // air state.
        driftRight = true;
        flipX = true;
        airActions = 2;
        velocityY = jumpForces[variant];
        fallTicks = 0;
        state = 2;
        stateChanged = true;
    }

    /**
     * 向左跳
     */
    public final void lungeLeft() {
        // Mirror of lungeRight: a rightward drift is cancelled, and a wall on the left causes a
        // jump to the right.
        if (state == 2) {
            if (driftRight) {
                flipX = false;
                driftRight = false;
            }
            if (!atLedge) {
                if (airActions < 2) {
                    velocityY = hopForce;
                    fallTicks = 0;
                    airActions++;
                    return;
                }
                return;
            }
            // Facing left at a wall means the wall is on the left, so the jump goes right.
            if (!flipX) {
                driftRight = true;
                flipX = true;
                airActions = 2;
                velocityY = jumpForces[variant];
                fallTicks = 0;
                atLedge = false;
                jumping = true;
                return;
            }
        }
        // On the ground, or at a wall facing right, the hero jumps left with drift.
        driftLeft = true;
        flipX = false;
        airActions = 2;
        velocityY = jumpForces[variant];
        fallTicks = 0;
        state = 2;
        stateChanged = true;
    }

    /**
     * 向左走（空中时向左移动）
     */
    public final void startWalkLeft() {
        // In the air without a leftward drift, each call moves the hero dashSpeeds pixels at once
        // and faces left. A jump has already set stateChanged, so in the air the walk state below
        // is not entered.
        if ((state == 2) && !driftLeft) {
            moveX(-dashSpeeds[variant]);
            flipX = false;
        }
        // On the ground the request is only taken when no action is marked in progress.
        if (stateChanged) {
            return;
        }
        moveRequested = true;
        state = 1;
        movingRight = false;
        stateChanged = true;
    }

    /**
     * 向右走（空中时向右移动）
     */
    public final void startWalkRight() {
        if ((state == 2) && !driftRight) {
            moveX(dashSpeeds[variant]);
            flipX = true;
        }
        if (stateChanged) {
            return;
        }
        moveRequested = true;
        state = 1;
        movingRight = true;
        stateChanged = true;
    }

    /**
     * 设置状态和动效
     */
    public final void setState(int a, int b) {
        // The animation loops forever and stateChanged marks the entity busy. updateEnemy clears
        // the mark when an animation finishes, and resetToIdle clears it for the hero.
        state = a;
        setAnimId(b);
        stateChanged = true;
        return;
    }

    /**
     * 设置状态和动效
     */
    private void setStateAnim(int a, int b, int c) {
        // Same as setState but with an explicit loop count; 1 plays the animation once so
        // frameDone can end the state.
        state = a;
        startAnimation(b, c);
        stateChanged = true;
        return;
    }

    /**
     * 重置状态
     */
    public final void resetToIdle() {
        // Leaves airActions and the drift flags as they are; callers that land clear the drift
        // flags themselves.
        stateChanged = false;
        jumping = false;
        state = 0;
        setAnimId(0);
        fallTicks = 0;
        return;
    }

    /**
     * Returns to a looping crouch and clears stateChanged so the next crouch-walk request is
     * accepted.
     */
    private void startCrouchIdle() {
        stateChanged = false;
        state = 6;
        setAnimId(5);
        return;
    }

    /**
     * 限制在地图边界内
     */
    private void clampToBounds() {
        // Applies one limit per call, chosen by clampMode. For example, with a box left offset of
        // -10 and clampMode 2, a posX of 5 puts the edge at -5, so posX becomes 10.
        int cell = animation.getCellValue(animId, frame);
        int[] box = animation.getClipBox(cell, flipX, flipY);
        // Mode 0 keeps posY at or below 0 in value, that is not above the map top, and mode 1
        // keeps it within the map height; the side limits are skipped during transitions so the
        // hero can walk off the screen.
        if (clampMode == 0) {
            if (posY < 0) {
                posY = 0;
                return;
            }
        } else if (clampMode == 1) {
            if (posY > TileMap.getPixelHeight()) {
                posY = TileMap.getPixelHeight();
                return;
            }
        } else if ((clampMode == 2) && (GameScreen.transitionTicks <= 0)) {
            // Compares the box's left edge, not posX, with 0.
            if (posX + box[0] < 0) {
                posX = 0 - box[0];
                return;
            }
        } else if ((clampMode) == 3 && GameScreen.transitionTicks <= 0 && posX + box[2] > TileMap.getPixelWidth()) {
            // Places the box's right edge exactly on the map's pixel width.
            posX = TileMap.getPixelWidth() - box[2];
        }
    }

    /**
     * 检测是否处于激活范围
     */
    public final boolean detects(GameCanvas canvas) {
        // Projectile types 100 to 102 return their stored flag unchanged; updateEffect and
        // updateProjectile set and clear it.
        if ((type == 100) || (type == 101) || (type == 102)) {
            return detected;
        }
        // The two boss types are always treated as in range.
        if ((type == 113) || (type == 114)) {
            detected = true;
            return true;
        }
        // Horizontal distance only. For example, with a detectRange of 160, anything more than 192
        // pixels away is out of range and its flag is cleared.
        if (Math.abs(canvas.posX - posX) > Viewport.detectRange + 32) {
            detected = false;
            return false;
        }
        detected = true;
        return true;
    }

    /**
     * 敌人每帧更新：受击判定与行为
     */
    public final void updateEnemy(GameCanvas canvas) {
        // cooldown is set to 20 after each stomp, so the next stomp can land at the earliest 20
        // ticks later.
        if (cooldown > 0) {
            cooldown--;
        }
        // Sets the anchor before anything else, because isHitBy and the drawing code read
        // positions as they are this tick.
        setAnchor(posX - TileMap.cameraX, posY - TileMap.cameraY);
        // Types 19, 21 and 23 to 26 ignore gravity unless they are dying.
        if (((type != 19) && (type != 21) && (type != 23) && (type != 24) && (type != 25) && (type != 26)) || (state == 5)) {
            updateFall();
        }
        // A stomp needs the hero's pivot box to overlap this enemy's clip box, the cooldown to be
        // over, and a stompable type: not 20, 21 or 23 to 26, and type 19 only while in state 2.
        if (isHitBy(canvas) && cooldown <= 0 && (type != 20) && (type != 21) && (type != 23) && (type != 24) && (type != 25) && (type != 26) && ((type != 19) || (state == 2))) {
            // The hero rebounds with stompBounce, -8, through bounce, which only acts while the
            // hero is airborne.
            canvas.bounce(stompBounce);
            if (--health < 0) {
                health = 0;
            }
            cooldown = 20;
            // The push follows the hero's walking direction flag, not the relative positions, and
            // the signed value is kept in knockback for the death slide.
            if (canvas.movingRight) {
                moveX(knockbackDistance);
                // The boss at or above y 208 is nudged 2 pixels down instead of being lifted.
                if (type == 113 && posY <= 208) {
                    posY += 2;
                } else {
                    moveY(-knockbackHeight / 2);
                }
                knockback = knockbackDistance;
            } else {
                moveX(-knockbackDistance);
                if (type == 113 && posY <= 208) {
                    posY += 2;
                } else {
                    moveY(-knockbackHeight / 2);
                }
                knockback = -knockbackDistance;
            }
            // Death plays a type-specific animation from the ItemLayout tables; the bosses play
            // animation 4 once.
            if (health <= 0) {
                switch (type) {
                    case 16:
                        setState(5, ItemLayout.deathAnims[0]);
                        break;
                    case 17:
                        setState(5, ItemLayout.moveAnims[1]);
                        break;
                    case 18:
                        setState(5, ItemLayout.moveAnims[3]);
                        break;
                    case 19:
                        setState(5, ItemLayout.moveAnims[2]);
                        break;
                    case 22:
                        setState(5, ItemLayout.deathAnims[0]);
                        break;
                    case 113:
                        setStateAnim(5, 4, 1);
                        break;
                    case 114:
                        setStateAnim(5, 4, 1);
                        break;
                    // A type not listed keeps its current state even at 0 health.
                    default:
                        break;
                }
            } else {
                // A survivor plays animation 4 once in state 3.
                setStateAnim(3, 4, 1);
            }
        }
        // Positive dx means the hero is to the right; positive dy means the hero is lower.
        int dx = canvas.posX - posX;
        int dy = canvas.posY - posY;
        // The labelled switch lets the boss's inner cases skip the shared frameDone check that
        // follows each boss sub-switch.
        behavior:
        switch (type) {
            // Type 16 waits and aims in state 1, fires in state 2, patrols in state 6 and slides
            // out in state 5.
            case 16:
                switch (state) {
                    case 1:
                        // actionTimer counts down only while it is 0 or more, so it settles at -1.
                        if (actionTimer >= 0) {
                            actionTimer--;
                        }
                        if (dx >= 0) {
                            flipX = false;
                        }
                        if (dx < 0) {
                            flipX = true;
                        }
                        // The shot fires only when the hero is within 128 pixels horizontally and
                        // less than 16 vertically; otherwise the enemy goes back to patrolling.
                        if (actionTimer < 0) {
                            if (Math.abs(dx) < 128 && isNear(canvas.posY, posY)) {
                                setStateAnim(2, ItemLayout.attackAnims[0], 1);
                            } else {
                                setState(6, ItemLayout.moveAnims[0]);
                            }
                        }
                        break;
                    case 2:
                        // The projectile leaves when the attack animation ends: 20 pixels ahead
                        // and 20 up, with flipX passed on so the shot keeps this enemy's
                        // direction.
                        if (frameDone) {
                            if (!flipX) {
                                GameScreen.spawnProjectile(101, posX + 20, posY - 20, false);
                            } else {
                                GameScreen.spawnProjectile(101, posX - 20, posY - 20, true);
                            }
                            // After each shot the enemy waits 40 ticks before it can act again.
                            setState(1, ItemLayout.idleAnims[0]);
                            actionTimer = 40;
                        }
                        break;
                    // Dying slides at knockback pixels per tick, ignoring terrain, and the entity
                    // is removed after exactly 100 ticks.
                    case 5:
                        moveX(knockback);
                        active = false;
                        deathTicks++;
                        if (deathTicks == 100) {
                            deathTicks = 0;
                            finished = true;
                        }
                        break;
                    case 6:
                        // A wall or drop ahead zeroes the timer so the decrement below turns the
                        // enemy around on this same tick.
                        if (isPathBlocked()) {
                            actionTimer = 0;
                        }
                        // Otherwise it turns every 41 ticks: the timer counts from 40 down through
                        // 0 and turns when it reaches -1.
                        if (--actionTimer < 0) {
                            actionTimer = 40;
                            flipX = !flipX;
                            moveX((flipX ? -1 : 1) * 2);
                        } else {
                            moveX((flipX ? -1 : 1) * 2);
                        }
                        // Seeing the hero stops the patrol with the timer at 0, so state 1
                        // decrements it to -1 on the next tick and the enemy fires at once if the
                        // hero is still in range.
                        if (Math.abs(dx) < 128 && isNear(canvas.posY, posY)) {
                            actionTimer = 0;
                            setState(1, ItemLayout.idleAnims[0]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Types 17 and 18 only patrol and die; they move 2 pixels per tick, with flipX true
            // meaning right, and turn every 41 ticks without checking terrain ahead.
            case 17:
                switch (state) {
                    case 5:
                        moveX(knockback);
                        active = false;
                        deathTicks++;
                        if (deathTicks == 100) {
                            deathTicks = 0;
                            finished = true;
                        }
                        break;
                    case 6:
                        // No isPathBlocked check here, so walls only stop the movement through
                        // moveX; they do not turn the walker.
                        if (--actionTimer < 0) {
                            actionTimer = 40;
                            flipX = !flipX;
                            moveX((flipX ? 1 : -1) * 2);
                            break;
                        }
                        moveX((flipX ? 1 : -1) * 2);
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (state) {
                    case 5:
                        moveX(knockback);
                        active = false;
                        deathTicks++;
                        if (deathTicks == 100) {
                            deathTicks = 0;
                            finished = true;
                        }
                        break;
                    case 6:
                        if (--actionTimer < 0) {
                            actionTimer = 40;
                            flipX = !flipX;
                            moveX((flipX ? 1 : -1) * 2);
                            break;
                        }
                        moveX((flipX ? 1 : -1) * 2);
                        break;
                    default:
                        break;
                }
                break;
            // Type 19 patrols in state 6 and chases in state 2.
            case 19:
                switch (state) {
                    case 2:
                        // A chase lasts 40 ticks: with <= the timer turns at 0, one tick sooner
                        // than the patrol turn of the other types.
                        if (--actionTimer <= 0) {
                            actionTimer = 40;
                            setState(6, ItemLayout.moveAnims[2]);
                            break;
                        }
                        // Each chase tick moves 2 pixels diagonally toward the hero. With the hero
                        // within 1 pixel horizontally (dx of -1, 0 or 1) it does not move at all.
                        if (dx >= 2) {
                            flipX = true;
                            moveX((dx >= 0 ? 1 : -1) * 2);
                            moveY((dy >= 0 ? 1 : -1) * 2);
                        }
                        // dx below -1 means the hero is at least 2 pixels to the left.
                        if (dx < -1) {
                            flipX = false;
                            moveX((dx >= 0 ? 1 : -1) * 2);
                            moveY((dy >= 0 ? 1 : -1) * 2);
                        }
                        break;
                    case 5:
                        moveX(knockback);
                        active = false;
                        deathTicks++;
                        if (deathTicks == 100) {
                            deathTicks = 0;
                            finished = true;
                        }
                        break;
                    case 6:
                        // The hero within 96 pixels across and 64 down or up starts a 40-tick
                        // chase. The patrol step below still runs on the same tick and takes one
                        // count off that timer.
                        if ((Math.abs(dx) < 96) && (Math.abs(dy) < 64)) {
                            if (dx >= 2) {
                                flipX = true;
                            }
                            if (dx < -1) {
                                flipX = false;
                            }
                            setState(2, ItemLayout.attackAnims[2]);
                            actionTimer = 40;
                        }
                        // The patrol turns every 40 ticks, because <= triggers at 0.
                        if (--actionTimer <= 0) {
                            actionTimer = 40;
                            flipX = !flipX;
                            moveX((flipX ? 1 : -1) * 2);
                            break;
                        }
                        moveX((flipX ? 1 : -1) * 2);
                        break;
                    default:
                        break;
                }
                break;
            // Type 20 reacts to contact: touching the hero's clip box sets state 3, and no contact
            // sets state 1, on every tick. Because startAnimation ignores a repeat request for an
            // animation still playing, neither one restarts.
            case 20:
                if (touches(canvas)) {
                    setState(3, ItemLayout.deathAnims[4]);
                    break;
                }
                setState(1, ItemLayout.idleAnims[4]);
                break;
            // Type 22 behaves like type 16 without the patrol: it turns to face the hero and fires
            // whenever its timer has run out and the hero is in range.
            case 22:
                switch (state) {
                    case 1:
                        if (actionTimer >= 0) {
                            actionTimer--;
                        }
                        if (dx >= 0) {
                            flipX = false;
                        }
                        if (dx < 0) {
                            flipX = true;
                        }
                        // Unlike type 16, an out-of-range hero simply keeps this enemy waiting in
                        // state 1.
                        if (actionTimer < 0 && Math.abs(dx) < 128 && isNear(canvas.posY, posY)) {
                            setStateAnim(2, ItemLayout.attackAnims[0], 1);
                        }
                        break;
                    case 2:
                        if (frameDone) {
                            if (!flipX) {
                                GameScreen.spawnProjectile(101, posX + 20, posY - 20, false);
                            } else {
                                GameScreen.spawnProjectile(101, posX - 20, posY - 20, true);
                            }
                            setState(1, ItemLayout.idleAnims[0]);
                            actionTimer = 40;
                        }
                        break;
                    case 5:
                        moveX(knockback);
                        active = false;
                        deathTicks++;
                        if (deathTicks == 100) {
                            deathTicks = 0;
                            finished = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // The boss runs a cycle of four attack patterns in subState 0 to 3. Each pattern steps
            // through subPhase values, and posX is often moved 40 pixels off either map edge
            // before the boss re-enters.
            case 113:
                // Dying lasts 80 ticks. The boss then finishes, clears the stage and starts the
                // last dialog stage, 9, in mode 2.
                if (state == 5) {
                    moveX(knockback);
                    active = false;
                    deathTicks++;
                    // Uses >= rather than the == of the other types, so the end triggers even if
                    // deathTicks starts above 0.
                    if (deathTicks >= 80) {
                        deathTicks = 0;
                        finished = true;
                        GameScreen.stageCleared = true;
                        GameScreen.dialogStage = 9;
                        GameScreen.dialogLine = 0;
                        GameScreen.dialogTick = 0;
                        GameScreen.dialogMode = 2;
                    }
                    break;
                }
                // subState 0 walks the boss off the left edge and brings it back on the hero's
                // side.
                switch (subState) {
                    case 0:
                        switch (state) {
                            case 1:
                                // When the wait runs out, subPhase 0 and 1 both walk left;
                                // subPhase 0 also moves on to 1.
                                if (--actionTimer < 0) {
                                    if (subPhase == 0) {
                                        flipX = false;
                                        setState(6, 1);
                                        subPhase = 1;
                                    } else if (subPhase == 1) {
                                        flipX = false;
                                        setState(6, 1);
                                    } else if (subPhase == 2) {
                                        flipX = true;
                                        setStateAnim(2, 2, 1);
                                    }
                                }
                                break behavior;
                            // Attack state: falls through to the shared check below, which moves
                            // to subState 1 once the animation ends.
                            case 2:
                                break;
                            // After a hit animation the boss idles and becomes immune; the immune
                            // flag doubles its leftward speed in the walk below.
                            case 3:
                                if (frameDone) {
                                    setState(1, 0);
                                    flipX = false;
                                    immune = true;
                                }
                                break behavior;
                            case 6:
                                if (subPhase == 1) {
                                    // Once 40 pixels past the left edge, the boss re-enters from
                                    // whichever half of the map the hero is in: off the right edge
                                    // facing left, or off the left edge facing right.
                                    if (posX <= -40) {
                                        actionTimer = 60;
                                        subState = 1;
                                        subPhase = 0;
                                        immune = false;
                                        setState(1, 0);
                                        // Uses half the map's pixel width as the dividing line
                                        // between the two entry sides.
                                        if (canvas.posX >= TileMap.getPixelWidth() / 2) {
                                            flipX = false;
                                            posX = TileMap.getPixelWidth() + 40;
                                        } else {
                                            flipX = true;
                                            posX = -40;
                                        }
                                        // The entry row follows the hero's height: y 144 or less
                                        // gives row 143, up to 208 gives 207, and anything lower
                                        // gives 271.
                                        if (canvas.posY <= 144) {
                                            posY = 143;
                                            break;
                                        }
                                        if (canvas.posY <= 208) {
                                            posY = 207;
                                            break;
                                        }
                                        posY = 271;
                                        break;
                                    }
                                    // Walks left 2 pixels per tick, or 4 while immune.
                                    flipX = false;
                                    moveX(immune ? -4 : -2);
                                }
                                break;
                            default:
                                break behavior;
                        }
                        // Reached only from states 2 and 6, because the other inner cases break
                        // out of the labelled switch.
                        if (frameDone) {
                            setState(1, 0);
                            actionTimer = 60;
                            subState = 1;
                            subPhase = 0;
                        }
                        break;
                    // subState 1 walks in to a stop column, attacks, walks off, and charges when
                    // hit.
                    case 1:
                        switch (state) {
                            case 1:
                                if (--actionTimer < 0) {
                                    setState(6, 1);
                                }
                                break;
                            // After the ranged attack the boss faces the nearer map centre side
                            // and sets subPhase 2, which walks it off the screen.
                            case 2:
                                if (frameDone) {
                                    setState(1, 0);
                                    if (posX >= TileMap.getPixelWidth() / 2) {
                                        flipX = true;
                                    } else {
                                        flipX = false;
                                    }
                                    subPhase = 2;
                                }
                                break;
                            // A hit in this pattern makes the boss immune and sets subPhase 1, an
                            // 8-pixel-per-tick charge that crosses the whole map.
                            case 3:
                                if (frameDone) {
                                    setState(1, 0);
                                    if (posX >= TileMap.getPixelWidth() / 2) {
                                        flipX = true;
                                    } else {
                                        flipX = false;
                                    }
                                    immune = true;
                                    subPhase = 1;
                                }
                                break;
                            // Walking state, whose action depends on subPhase: 0 walks in and
                            // attacks, 1 charges across, 2 walks off and hands over to subState 2.
                            case 6: {
                                // For the boss flipX true means moving right, so the name left is
                                // the reverse of the movement direction.
                                boolean left = flipX;
                                // The stop column depends on the row. Entering from the left, the
                                // boss stops at x 30, 62 or 94 for the top, middle and bottom
                                // rows; entering from the right, at 258, 226 or 178.
                                if (subPhase == 0) {
                                    // Only the top row fires a type-102 projectile, 80 pixels
                                    // right of posX and 20 up, as the attack animation 2 starts;
                                    // the lower rows play animation 3 with no projectile.
                                    if (posY <= 144) {
                                        if (left) {
                                            if (posX >= 30) {
                                                setStateAnim(2, 2, 1);
                                                GameScreen.spawnProjectile(102, posX + 80, posY - 20, true);
                                                break;
                                            }
                                            moveX(4);
                                            break;
                                        }
                                        if (posX <= 258) {
                                            setStateAnim(2, 2, 1);
                                            GameScreen.spawnProjectile(102, posX + 80, posY - 20, true);
                                            break;
                                        }
                                        moveX(-4);
                                        break;
                                    }
                                    // The middle row, y up to 208, uses animation 3 and stops
                                    // nearer the centre.
                                    if (posY <= 208) {
                                        if (left) {
                                            if (posX >= 62) {
                                                setStateAnim(2, 3, 1);
                                                break;
                                            }
                                            moveX(4);
                                            break;
                                        }
                                        if (posX <= 226) {
                                            setStateAnim(2, 3, 1);
                                            break;
                                        }
                                        moveX(-4);
                                        break;
                                    }
                                    if (left) {
                                        if (posX >= 94) {
                                            setStateAnim(2, 3, 1);
                                            break;
                                        }
                                        moveX(4);
                                        break;
                                    }
                                    if (posX <= 178) {
                                        setStateAnim(2, 3, 1);
                                        break;
                                    }
                                    moveX(-4);
                                    break;
                                }
                                // The charge continues at 8 pixels per tick while the boss is
                                // within 40 pixels of either edge.
                                if (subPhase == 1) {
                                    // When the charge leaves the map, immunity ends and the boss
                                    // re-enters on the hero's side after 30 ticks, still in
                                    // subState 1.
                                    if (posX < TileMap.getPixelWidth() + 40 && posX > -40) {
                                        moveX(left ? 8 : -8);
                                        break;
                                    }
                                    immune = false;
                                    setState(1, 0);
                                    actionTimer = 30;
                                    subPhase = 0;
                                    if (canvas.posX >= TileMap.getPixelWidth() / 2) {
                                        flipX = false;
                                        posX = TileMap.getPixelWidth() + 40;
                                    } else {
                                        flipX = true;
                                        posX = -40;
                                    }
                                    if (canvas.posY <= 144) {
                                        posY = 143;
                                        break;
                                    }
                                    if (canvas.posY <= 208) {
                                        posY = 207;
                                        break;
                                    }
                                    posY = 271;
                                    anchorY = 271;
                                    break;
                                }
                                // subPhase 2 walks off at 4 pixels per tick, then re-enters on the
                                // hero's side in subState 2.
                                if (subPhase == 2) {
                                    if (posX < TileMap.getPixelWidth() + 40 && posX > -40) {
                                        moveX(left ? 4 : -4);
                                    } else {
                                        // The re-entry point and row follow the same rules as the
                                        // other re-entries.
                                        setState(1, 0);
                                        actionTimer = 30;
                                        subState = 2;
                                        subPhase = 0;
                                        if (canvas.posX >= TileMap.getPixelWidth() / 2) {
                                            flipX = false;
                                            posX = TileMap.getPixelWidth() + 40;
                                        } else {
                                            flipX = true;
                                            posX = -40;
                                        }
                                        if (canvas.posY <= 144) {
                                            posY = 143;
                                        } else if (canvas.posY <= 208) {
                                            posY = 207;
                                        } else {
                                            posY = 271;
                                            anchorY = 271;
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // subState 2 walks right until x 300, turns left, fires a projectile when its
                    // attack animation ends, and moves on to subState 3.
                    case 2:
                        switch (state) {
                            case 1:
                                if (--actionTimer < 0) {
                                    // subPhase 0 and 1 walk right; subPhase 2 plays the attack
                                    // facing left.
                                    if (subPhase == 0) {
                                        flipX = true;
                                        setState(6, 1);
                                        subPhase = 1;
                                    } else if (subPhase == 1) {
                                        flipX = true;
                                        setState(6, 1);
                                    } else if (subPhase == 2) {
                                        flipX = false;
                                        setStateAnim(2, 2, 1);
                                    }
                                }
                                break behavior;
                            case 2:
                                break;
                            // Walks right 2 pixels per tick until posX reaches 300, then idles
                            // with subPhase 2 set.
                            case 6:
                                if (subPhase == 1) {
                                    // The wait timer is left as it was, so the attack follows as
                                    // soon as the remaining count runs out.
                                    if (posX >= 300) {
                                        subPhase = 2;
                                        flipX = false;
                                        setState(1, 0);
                                        break;
                                    }
                                    flipX = true;
                                    moveX(2);
                                }
                                break;
                            default:
                                break behavior;
                        }
                        // Reached only from states 2 and 6.
                        if (frameDone) {
                            setState(1, 0);
                            // The projectile starts 80 pixels left of the boss, 20 up, moving
                            // left.
                            GameScreen.spawnProjectile(102, posX - 80, posY - 20, false);
                            actionTimer = 60;
                            subState = 3;
                            subPhase = 0;
                        }
                        break;
                    // subState 3 sweeps the map on a raised row: it runs off the left edge, rises
                    // 144 pixels, attacks mid-map, exits right, drops back, and returns to
                    // subState 0.
                    case 3:
                        switch (state) {
                            // Every subPhase here starts the same walking state; only subPhase 3
                            // sets flipX true, and the walking code sets the real direction
                            // itself.
                            case 1:
                                if (--actionTimer < 0) {
                                    if (subPhase == 0) {
                                        flipX = false;
                                        setState(6, 1);
                                    } else if (subPhase == 1) {
                                        flipX = false;
                                        setState(6, 1);
                                    } else if (subPhase == 2) {
                                        flipX = false;
                                        setState(6, 1);
                                    } else if (subPhase == 3) {
                                        flipX = true;
                                        setState(6, 1);
                                    }
                                }
                                break;
                            // With the wait timer already used up, this idle lasts a single tick
                            // before the walking state resumes with subPhase 2.
                            case 2:
                                if (frameDone) {
                                    setState(1, 0);
                                }
                                break;
                            case 6:
                                // Runs left 8 pixels per tick; at 40 pixels past the left edge the
                                // boss is moved 144 pixels up and subPhase becomes 1.
                                if (subPhase == 0) {
                                    if (posX <= -40) {
                                        posX = -40;
                                        // Moves posY directly, bypassing moveY and its terrain
                                        // checks.
                                        posY -= 144;
                                        subPhase = 1;
                                        break;
                                    }
                                    flipX = false;
                                    moveX(-8);
                                    break;
                                }
                                // On the raised row it runs right until the map's middle, then
                                // plays animation 3 once and sets subPhase 2.
                                if (subPhase == 1) {
                                    if (posX >= TileMap.getPixelWidth() / 2) {
                                        flipX = true;
                                        setStateAnim(2, 3, 1);
                                        subPhase = 2;
                                        break;
                                    }
                                    flipX = true;
                                    moveX(8);
                                    break;
                                }
                                // Runs on to 40 pixels past the right edge, drops back down 144
                                // pixels, and walks left in subPhase 3.
                                if (subPhase == 2) {
                                    if (posX >= TileMap.getPixelWidth() + 40) {
                                        flipX = false;
                                        posX = TileMap.getPixelWidth() + 40;
                                        // Undoes the earlier rise, so the boss returns to the row
                                        // it left from.
                                        posY += 144;
                                        subPhase = 3;
                                        break;
                                    }
                                    flipX = true;
                                    moveX(8);
                                    break;
                                }
                                // Walking left to x 300 ends the sweep, with a 60-tick wait before
                                // subState 0 begins again.
                                if (subPhase == 3) {
                                    if (posX <= 300) {
                                        flipX = false;
                                        setState(1, 0);
                                        actionTimer = 60;
                                        subState = 0;
                                        subPhase = 0;
                                    } else {
                                        flipX = false;
                                        moveX(-8);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Applies to every enemy type: a finished animation clears the busy mark set by setState
        // and setStateAnim.
        if (frameDone) {
            stateChanged = false;
        }
    }

    /**
     * 更新机关、平台效果
     */
    public final void updateEffect(int id) {
        // Called for platforms and traps; id is the caller's index, which type 80 uses to choose a
        // bullet.
        setAnchor(posX - TileMap.cameraX, posY - TileMap.cameraY);
        switch (type) {
            // A brick (type 2) whose break animation has ended is removed, and its collision cell,
            // 8 pixels above the anchor and converted back to map space, is set to -1. isBlocked
            // treats -1 as passable in every direction.
            case 2:
                if (animId == 1 && frameDone) {
                    finished = true;
                    // Adding the camera offsets undoes the screen-space anchor, giving the map
                    // position of the brick's tile.
                    TileMap.setCollision(anchorX + TileMap.cameraX, anchorY - 8 + TileMap.cameraY, (byte) -1);
                    return;
                }
                break;
            // Vertical movers: the timer counts from 40 down to -40, moving 1 pixel down while
            // positive and 1 up otherwise. From the reset this is 40 ticks down and 40 up, an
            // 80-tick cycle; a new mover starts at 0 and goes up first.
            case 64:
            case 68:
                // At -40 the timer resets to 40 and that tick already moves down.
                if (--actionTimer <= -40) {
                    actionTimer = 40;
                    moveY(actionTimer > 0 ? 1 : -1);
                    return;
                }
                moveY(actionTimer > 0 ? 1 : -1);
                return;
            // Horizontal movers on the same 80-tick cycle; updateHeroFall carries a standing hero
            // the same way, using the sign of this timer.
            case 65:
            case 69:
                if (--actionTimer <= -40) {
                    actionTimer = 40;
                    moveX(actionTimer > 0 ? 1 : -1);
                    return;
                }
                moveX(actionTimer > 0 ? 1 : -1);
                return;
            // Type 66 has no motion and no animation logic.
            case 66:
                return;
            // Spring cycle: the compression animation 8 ends and animation 9 plays once; when 9
            // ends the spring returns to its looping idle animation 7.
            case 67:
                if (animId == 8) {
                    if (frameDone) {
                        startAnimation(9, 1);
                        return;
                    }
                    break;
                }
                if (animId == 9 && frameDone) {
                    setAnimId(7);
                }
                break;
            // Type 80: after the landing animation 5 it plays 6 once and drops a bullet; when 6
            // ends it returns to looping animation 4.
            case 80:
                if (animId == 5) {
                    if (frameDone) {
                        startAnimation(6, 1);
                        // Indexes above 1 are reduced by one before choosing the bullet, so id 2
                        // uses bullet 1, while ids 0 and 1 are used as they are.
                        if (id > 1) {
                            id--;
                        }
                        // GameScreen.bullets must hold at least id + 1 elements after the
                        // adjustment, or elementAt throws.
                        GameCanvas bullet = (GameCanvas) GameScreen.bullets.elementAt(id);
                        // An already active bullet is left alone. Otherwise it is placed at map y
                        // 0 with animation 2, and updateProjectile makes it fall until isBlocked
                        // switches it to animation 3.
                        if (!bullet.detected) {
                            bullet.detected = true;
                            bullet.posY = 0;
                            bullet.setAnimId(2);
                        }
                        return;
                    }
                    break;
                }
                if (animId == 6 && frameDone) {
                    setAnimId(4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新飞行物
     */
    public final void updateProjectile() {
        // screenX doubles as the on-screen test for the two straight-moving projectile types.
        int screenX = posX - TileMap.cameraX;
        setAnchor(screenX, posY - TileMap.cameraY);
        switch (type) {
            // Type 100 falls in animation 2, waits out the 50-tick timer that isBlocked set on
            // landing in animation 3, then plays animation 4 once and clears detected so it can be
            // dropped again.
            case 100:
                if (animId == 2) {
                    updateFall();
                    return;
                }
                // When the timer reaches 0 the burst animation 4 starts once.
                if (animId == 3) {
                    if (--actionTimer <= 0) {
                        startAnimation(4, 1);
                        return;
                    }
                    break;
                }
                // Clearing detected makes detects return false for this bullet and lets a type-80
                // platform drop it again.
                if (animId == 4 && frameDone) {
                    detected = false;
                    return;
                }
                break;
            // Type 101 moves 4 pixels per tick, left when flipX is true, and finishes as soon as
            // its screen x leaves the range 0 to the map's pixel width.
            case 101:
                // Inactive, so isBlocked never stops it and it passes through walls.
                active = false;
                if (screenX >= 0 && screenX <= TileMap.getPixelWidth()) {
                    moveX(flipX ? -4 : 4);
                    return;
                }
                finished = true;
                return;
            // Type 102 moves 6 pixels per tick, right when flipX is true, the reverse of type 101,
            // and is allowed a 40-pixel margin past either screen edge.
            case 102: {
                // Once outside the margin it counts actionTimer down; how many passes it makes
                // depends on the timer its spawner gives it.
                if (screenX >= -40 && screenX <= TileMap.getPixelWidth() + 40) {
                    moveX(flipX ? 6 : -6);
                    break;
                }
                // A new entity starts with actionTimer 0, which drops to -1 here and ends the
                // projectile on its first exit.
                if (--actionTimer < 0) {
                    finished = true;
                    return;
                }
                // Otherwise it turns back, steps 20 pixels back toward the map, and moves up 144
                // pixels to sweep the next row.
                boolean wasLeft = flipX;
                flipX = !wasLeft;
                // A projectile that was moving right (wasLeft true) steps 20 pixels left, and one
                // moving left steps 20 right.
                int direction = wasLeft ? -1 : 1;
                posX += direction * 20;
                posY -= 144;
                return;
            }
            default:
                break;
        }
    }

    /**
     * 被攻击框击中判定
     */
    private boolean isHitBy(GameCanvas canvas) {
        // Compares the attacker's pivot box, its attacking area, with this entity's clip box, both
        // in map coordinates.
        if (immune) {
            return false;
        }
        // The attacker's cell comes from its own animation and frame, so the attack area changes
        // with its pose.
        int i = canvas.animation.getCellValue(canvas.animId, canvas.frame);
        int[] pos = canvas.animation.getPivotBox(i, canvas.flipX, canvas.flipY);
        int j = canvas.posX + pos[0];
        int k = canvas.posY + pos[1];
        int l = canvas.posX + pos[2];
        int i1 = canvas.posY + pos[3];
        // A pivot box with zero width or zero height means the frame has no attack area, so
        // nothing can be hit.
        if (((j == l) || (k == i1))) {
            return false;
        }
        // The target side uses the clip box, the same body box used for terrain collision.
        i = animation.getCellValue(animId, frame);
        pos = animation.getClipBox(i, flipX, flipY);
        int j1 = posX + pos[0];
        int k1 = posY + pos[1];
        int l1 = posX + pos[2];
        int i2 = posY + pos[3];
        // A hit needs any corner of either box to lie strictly inside the other, or one box to
        // span the other's width with inclusive vertical overlap. For example, attacker x 10 to 20
        // and y 0 to 10 against target x 12 to 18 and y 5 to 30 matches only the last test.
        if (((j > j1) && (j < l1) && (k > k1) && (k < i2)) || ((l > j1) && (l < l1) && (k > k1) && (k < i2)) || ((j > j1) && (j < l1) && (i1 > k1) && (i1 < i2)) || ((l > j1) && (l < l1) && (i1 > k1) && (i1 < i2)) || ((j1 > j) && (j1 < l) && (k1 > k) && (k1 < i1)) || ((l1 > j) && (l1 < l) && (k1 > k) && (k1 < i1)) || ((j1 > j) && (j1 < l) && (i2 > k) && (i2 < i1)) || ((l1 > j) && (l1 < l) && (i2 > k) && (i2 < i1)) || ((j > j1) && (l < l1) && (i1 >= k1) && (k <= i2))
                || ((j < j1) && (l > l1) && (i1 >= k1) && (k <= i2))) {
            return true;
        }
        return false;
    }

    /**
     * 碰撞框相交判定
     */
    private boolean touches(GameCanvas canvas) {
        // Same rectangle test as isHitBy, but with the clip box on both sides and no immunity
        // check.
        int i = canvas.animation.getCellValue(canvas.animId, canvas.frame);
        int[] cellManager = canvas.animation.getClipBox(i, canvas.flipX, canvas.flipY);
        int j = canvas.posX + cellManager[0];
        int k = canvas.posY + cellManager[1];
        int l = canvas.posX + cellManager[2];
        int i1 = canvas.posY + cellManager[3];
        // A degenerate clip box on the other entity never touches anything.
        if (((j == l) || (k == i1))) {
            return false;
        }
        i = animation.getCellValue(animId, frame);
        cellManager = animation.getClipBox(i, flipX, flipY);
        int j1 = posX + cellManager[0];
        int k1 = posY + cellManager[1];
        int l1 = posX + cellManager[2];
        int i2 = posY + cellManager[3];
        if (((j > j1) && (j < l1) && (k > k1) && (k < i2)) || ((l > j1) && (l < l1) && (k > k1) && (k < i2)) || ((j > j1) && (j < l1) && (i1 > k1) && (i1 < i2)) || ((l > j1) && (l < l1) && (i1 > k1) && (i1 < i2)) || ((j1 > j) && (j1 < l) && (k1 > k) && (k1 < i1)) || ((l1 > j) && (l1 < l) && (k1 > k) && (k1 < i1)) || ((j1 > j) && (j1 < l) && (i2 > k) && (i2 < i1)) || ((l1 > j) && (l1 < l) && (i2 > k) && (i2 < i1)) || ((j > j1) && (l < l1) && (i1 >= k1) && (k <= i2))
                || ((j < j1) && (l > l1) && (i1 >= k1) && (k <= i2))) {
            return true;
        }
        return false;
    }

    /**
     * True when the two values differ by less than 16: 15 pixels apart is near, 16 is not.
     */
    private static boolean isNear(int i, int j) {
        if (Math.abs(i - j) < 0x10) {
            return true;
        }
        return false;
    }

    /**
     * RC4 key schedule: the permutation starts as the identity, then each position is swapped with
     * one chosen from a running sum of its byte and the key byte, with the key repeating through k
     * % key.length.
     */
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        // Must run before rc4Crypt, because the swaps depend on every earlier swap.
        for (int k = 0; k < 256; k++) {
            // Addition binds tighter than &, so the whole sum is reduced to 0 to 255; the signed
            // byte values still give the right result after the mask.
            j = j + rc4State[k] + key[k % key.length] & 0xff;
            byte byte0 = rc4State[k];
            rc4State[k] = rc4State[j];
            rc4State[j] = byte0;
        }
        // Both keystream indexes restart at 0 for each new key.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Starts at 147 and walks the string's bytes from last to first, multiplying by 147 and XORing
     * in each byte, with int overflow simply wrapping. For a single byte 65 the result is 21609
     * XOR 65, that is 21544.
     */
    private static final int hashString(String str) {
        byte[] bytes = str.getBytes();
        int i = 147;
        try {
            // The bytes come from getBytes with the platform's default encoding, so non-ASCII text
            // can hash differently on different devices.
            for (int j = bytes.length; j > 0; ) {
                // Multiplication binds tighter than XOR, so each step is (i * 147) ^ byte.
                i = i * 147 ^ bytes[--j];
            }
        } catch (Exception exception) {
        }
        return i;
    }

    /**
     * Returns 0 until the startup loop has finished, then the system clock.
     */
    public static long now() {
        if (started >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until startup has finished. With a class, the path is resolved by that class;
     * without one, the path is made absolute and resolved through the String class.
     */
    public static InputStream openResource(Class cls, String resourcePath) {
        if (started >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(resourcePath);
            }
            // A relative name gets a leading slash, so "a.png" and "/a.png" find the same
            // resource.
            if (!resourcePath.startsWith("/")) {
                resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
            }
            return ("").getClass().getResourceAsStream(resourcePath);
        }
        return null;
    }

    /**
     * Each character becomes its code minus 1, XORed with its index. For example, code 100 at
     * index 2 becomes 99 XOR 2, which is 97.
     */
    private String decodeString(String input) {
        char[] inputChars = new char[input.length()];
        input.getChars(0, input.length(), inputChars, 0);
        char crypt = (char) 0;
        for (int i = 0; i < inputChars.length; i++) {
            // The XOR value starts at 0 and rises by one per character, so the same character
            // decodes differently at different positions.
            inputChars[i] = (char) ((inputChars[i] - 1) ^ crypt++);
        }
        return new String(inputChars);
    }

    /**
     * RC4 stream step: for each byte it advances both indexes, swaps two permutation entries and
     * XORs the input with the selected entry. The same call encrypts or decrypts.
     */
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            // The signed entries are summed and masked to 0 to 255 to pick the keystream byte.
            byte t = rc4State[rc4State[i] + rc4State[j] & 0xff];
            output[outputOffset + k] = (byte) (input[inputOffset + k] ^ t);
        }
        // Stored back so the next call continues the same keystream.
        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the standard SHA-1 starting words into the chaining state, resets the counters and
     * allocates fresh buffers. decryptData calls it before each of its two digests.
     */
    private final void initSha1() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = 0;
        byteCount = 0L;
        bufferLength = 0;
        digestE = -1009589776;
        // New buffers replace the ones finishDigest set to null, so hashing can start again.
        block = new byte[64];
        schedule = new int[80];
    }

    /**
     * Writes a 32-bit value big-endian, most significant byte first.
     */
    private static void writeInt(byte[] output, int offset, int value) {
        output[offset] = (byte) (value >>> 24);
        output[offset + 1] = (byte) (value >>> 16);
        output[offset + 2] = (byte) (value >>> 8);
        output[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression step over the 64 bytes at offset, feeding the result into the chaining
     * words.
     */
    private void processBlock(byte[] input, int offset) {
        int[] w = schedule;
        for (int i = 0; i < 16; i++) {
            // The top byte needs no mask, because shifting by 24 pushes its sign-extended bits out
            // of the int.
            w[i] = (input[offset] << 24) | ((input[offset + 1] & 0xff) << 16)
                    | ((input[offset + 2] & 0xff) << 8)
                    | (input[offset + 3] & 0xff);
            offset += 4;
        }
        // Each further word is the XOR of four earlier words, rotated left by one bit.
        for (int i = 16; i < 80; i++) {
            int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (temp << 1) | (temp >>> 31);
        }
        // The 80 rounds work on local copies; the chaining words only change at the end.
        int a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        int j = 0;
        // Four groups of 20 rounds, each with its own mixing function and constant. Each round
        // rotates a left by 5 and b left by 30, and shifts the five words along by one.
        for (; j < 20; j++) {
            int t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[j] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for (; j < 40; j++) {
            int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for (; j < 60; j++) {
            int t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[j] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for (; j < 80; j++) {
            int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        // Adding the round results to the chaining words ties every block to all the blocks before
        // it.
        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        // 512 bits per 64-byte block; finishDigest adds the bits of the partial block.
        byteCount += 512L;
    }

    /**
     * Pads and finishes the hash, then writes the 20-byte digest. Later calls on the same state
     * skip the padding and write the same digest again.
     */
    private final void finishDigest(byte[] output, int offset) {
        byte[] block1 = block;
        if (block1 != null) {
            int i = bufferLength;
            // The bit length is taken before padding, counting the whole blocks plus eight bits
            // per buffered byte.
            long bitCount = byteCount + (i << 3);
            block1[i++] = (byte) -128;
            // After the 0x80 marker, more than 56 bytes in use leaves no room for the 8-byte
            // length, so an extra padded block is processed first. A buffer of 55 bytes still fits
            // in one block; 56 needs two.
            if (i > 56) {
                while (i < 64) {
                    block1[i++] = (byte) 0;
                }
                processBlock(block1, 0);
                i = 0;
            }
            while (i < 56) {
                block1[i++] = (byte) 0;
            }
            // The 64-bit bit count goes into the last 8 bytes, high word first.
            writeInt(block1, 56, (int) (bitCount >> 32));
            writeInt(block1, 60, (int) bitCount);
            processBlock(block1, 0);
            // Setting the buffers to null marks the digest as finished; initSha1 must run before
            // hashing again.
            block = null;
            schedule = null;
        }
        // Output is A through E, 20 bytes in big-endian order.
        writeInt(output, offset, digestA);
        writeInt(output, offset + 4, digestB);
        writeInt(output, offset + 8, digestC);
        writeInt(output, offset + 12, digestD);
        writeInt(output, offset + 16, digestE);
    }

    /**
     * Returns a new 20-byte array holding the finished digest.
     */
    private final byte[] digest() {
        byte[] output = new byte[20];
        finishDigest(output, 0);
        return output;
    }

    /**
     * Tops up a partly filled block first. It then hashes whole 64-byte blocks straight from the
     * input and keeps any remainder for later.
     */
    private final void updateDigest(byte[] input, int offset, int length) {
        if (bufferLength > 0) {
            int i = 64 - bufferLength;
            // If the input cannot complete the partial block, nothing is hashed and the bytes are
            // appended below.
            if (length >= i) {
                System.arraycopy(input, offset, block, bufferLength, i);
                processBlock(block, 0);
                bufferLength = 0;
                offset += i;
                length -= i;
            }
        }
        // Whole blocks are hashed in place, without copying into block.
        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        // The remainder is always below 64 bytes, so bufferLength stays within the block.
        System.arraycopy(input, offset, block, bufferLength, length);
        bufferLength += length;
    }

    /**
     * Returns null before startup has finished, or when no screen is shown.
     */
    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        // Display.getDisplay is called before this check, so midlet must already be set by the
        // startup constructor.
        if (started < 1) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Called once by run after the splash loop, moving started from 0 to 1.
     */
    private void markStarted() {
        started++;
    }

    /**
     * Reads four bytes as a big-endian int, each masked so sign extension does not leak into the
     * higher bits.
     */
    private static int readInt(byte[] input, int offset) {
        return ((input[offset] & 0xff) << 24) | ((input[offset + 1] & 0xff) << 16)
                | ((input[offset + 2] & 0xff) << 8)
                | (input[offset + 3] & 0xff);
    }

    /**
     * Input layout: byte 0 is the magic value, bytes 1 to 7 are hashed into the key, and the rest
     * is RC4 data. The decrypted data holds a length, a marker, the payload and a 20-byte SHA-1
     * check value at the end.
     */
    private byte[] decryptData(byte[] key, byte[] input) {
        int i = input.length;
        // 36 is the smallest size accepted: an 8-byte header, two 4-byte fields and the 20-byte
        // check value.
        if ((i < 36) || (input[0] != magic)) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of input bytes 1 to 7 followed by the supplied key, so the same
        // key yields a different stream for different headers.
        initSha1();
        updateDigest(input, 1, 7);
        updateDigest(key, 0, key.length);
        // The 20-byte digest is the RC4 key; initRc4 repeats it across the 256 key positions.
        initRc4(digest());
        byte[] dec = new byte[i - 8];
        // Decrypts everything after the 8-byte header. For the 5185-byte resource this gives 5177
        // bytes.
        rc4Crypt(input, 8, dec, 0, i - 8);
        initSha1();
        // The check value covers the plain 8-byte header and the decrypted bytes before the last
        // 20.
        updateDigest(input, 0, 8);
        // For 5185 input bytes this hashes 5157 decrypted bytes and compares the digest with bytes
        // 5157 to 5176.
        updateDigest(dec, 0, i - 28);
        byte[] calc = digest();
        // Any mismatching byte rejects the whole input.
        for (int j = 0; j < 20; j++) {
            if (calc[j] != dec[i - 28 + j]) {
                throw new IllegalArgumentException();
            }
        }
        // The first decrypted int is the declared payload length and the second must be -1.
        int j = readInt(dec, 0);
        int k = readInt(dec, 4);
        byte[] result = new byte[j];
        // Copies input length minus 36 bytes from offset 8; for 5185 bytes that is 5149. The copy
        // throws if the declared length is smaller than that.
        if (k == -1) {
            // A declared length larger than the copied bytes leaves the extra bytes of result at
            // 0.
            System.arraycopy(dec, 8, result, 0, i - 36);
        } else {
            throw new IllegalArgumentException();
        }
        return result;
    }

    /**
     * Builds a 16-byte key from the bytes of two decoded literals, 8 bytes each, and decrypts data
     * with it. Any exception, including one from decryptData's checks, gives null.
     */
    private byte[] loadData() {
        try {
            // 0x40 >> 2 is 16, room for the two 8-byte halves.
            byte[] key = new byte[(0x40 >> 2)];
            System.arraycopy(decodeString((("74a67d5?"))).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString((("5f;6f>?1"))).getBytes(), 0, key, 8, 8);
            // Decrypts the static data loaded from "/_bb".
            return decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces data with the decrypted payload, turns its first 80 bytes into 20 decimal strings,
     * and decodes the rest as the splash image. Any failure destroys the application.
     */
    private void loadAssets() {
        try {
            int i;
            data = loadData();
            int offset = 0;
            // Twenty big-endian ints from offsets 0, 4, up to 76, which is why the image data
            // starts at offset 80.
            for (i = 0; i < encodedStrings.length; i++) {
                int value = ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                        | ((data[offset + 2] & 0xff) << 8)
                        | (data[offset + 3] & 0xff);
                // Stores the int as decimal text; paint later runs decodeString over each entry.
                encodedStrings[i] = new StringBuffer().append("").append(value).toString();
                offset += 4;
            }
            // A null data from a failed decryption throws at the first read above, and the catch
            // below handles it.
            logo = Image.createImage(data, 80, data.length - 80);
            // Dropping the decrypted bytes leaves the image as the only copy of the payload.
            data = null;
            // If no image exists the application is destroyed, but this method still returns
            // normally.
            if (logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
        return;
    }

    /**
     * Draws s with a one-pixel black outline: four black copies shifted up, left, right and down,
     * then the text in white on top. Anchor 20 is TOP|LEFT, so x and y place the text's top-left
     * corner.
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        // Each shifted copy moves by one pixel, giving the outline a one-pixel width.
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        // 0x00FFffff is white in the RGB form setColor takes; the text is drawn last so it sits
        // over the outline.
        g.setColor(0x00FFffff);
        g.drawString(s, x, y, 20);
    }

    /**
     * Casts the static midlet to GameMIDlet, then initializes and resumes the game in that order.
     */
    public void startGame()
            throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).resumeGame();
        return;
    }

    private void tick() { }

    /**
     * Startup constructor. It resets elapsed, keeps the MIDlet for the static helpers, decrypts
     * the assets, and then shows this canvas full screen. The splash loop starts only when
     * startThread is called.
     */
    public GameCanvas(MIDlet midlet1, int i) {
        frameDelay = 64;
        runDuration = 2048L;
        elapsed = 0L;
        midlet = midlet1;
        // Assets load before the canvas becomes current, so the first paint already has the logo,
        // or the application has already been destroyed.
        loadAssets();
        setFullScreenMode(true);
        // midlet is assigned first, because loadAssets and this call both need it.
        Display.getDisplay(midlet).setCurrent(this);
        return;
    }

    /**
     * Repaints once per frame while the canvas is shown, pacing frames to 64 ms, until elapsed
     * reaches runDuration. It then marks startup done and starts the game.
     */
    public void run() {
        do {
            // elapsed only grows on shown frames, so the loop ends after 32 of them however long
            // they really took. While not shown, the loop repeats without sleeping and without
            // advancing elapsed.
            if (elapsed >= runDuration) {
                break;
            } else if (isShown() != false) {
                // Times the repaint so the sleep below fills the rest of the 64 ms.
                long startTime = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int frameTime = (int) (System.currentTimeMillis() - startTime);
                // A frame that already took 64 ms or more does not sleep, but elapsed still grows
                // by exactly frameDelay.
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {
                    }
                    // Advances elapsed by the nominal frame time rather than the measured one.
                    elapsed += frameDelay;
                    continue;
                }
                elapsed += frameDelay;
            }
        } while (true);
        // started rises only after the loop, so paint stops drawing the splash from the next
        // repaint on.
        markStarted();
        try {
            // Exceptions from starting the game are swallowed, and the thread then ends.
            startGame();
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Each call starts a new thread running run; it is meant to be called once, after the startup
     * constructor.
     */
    public void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * 画加载界面
     */
    public void paint(Graphics g) {
        // Only draws during startup; once started is 1, paint leaves the screen untouched.
        if (started < 1) {
            // Each paint decodes one more entry, so after 20 paints every entry holds decoded
            // text. The 32 splash frames are enough if each repaint reaches paint.
            if (decodedCount < 20) {
                encodedStrings[decodedCount] =
                        decodeString(encodedStrings[decodedCount]);
                decodedCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor((0x00FFffff));
            if (logo != null) {
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen.
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        return;
    }

    /**
     * True when checkValue5 differs from the hash of entry 5 minus elapsed. The answer depends on
     * whether paint has decoded that entry yet and on elapsed, which is 2048 after a full splash
     * run.
     */
    public static boolean checksumMismatch0() {
        return checkValue5 != (long) hashString(encodedStrings[5]) - elapsed;
    }

    /**
     * Same comparison as checksumMismatch0, on the same entry and the same value.
     */
    public static boolean checksumMismatch1() {
        return checkValue5 != (long) hashString(encodedStrings[5]) - elapsed;
    }

    /**
     * Compares checkValue1 with the hash of entry 1 minus elapsed, under the same conditions as
     * the entry-5 checks.
     */
    public static boolean checksumMismatch2() {
        return checkValue1 != (long) hashString(encodedStrings[1]) - elapsed;
    }
}

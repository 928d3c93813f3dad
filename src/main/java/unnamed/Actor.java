package unnamed;

/**
 * 地图上的实体基类：像素位置、所属地图、动画句柄与交互矩形。
 *
 * <p>tile 坐标不单独保存，由像素位置换算：</p>
 *
 * <pre>tileX = (pixelX / 16)
 * tileY = (pixelY / 16)</pre>
 */
public class Actor {
    public boolean visible;

    /** 像素位置。 */
    public short pixelX;
    public short pixelY;

    public short boundsWidth;
    public short boundsHeight;

    public short layer;

    public byte facing;

    public byte moveState;

    public byte queuedAction = -1;

    public boolean locked = false;

    /** 目标像素位置。 */
    public short targetX;
    public short targetY;

    /** 所属地图。 */
    public GameWorld map;

    /** 当前动画句柄。 */
    public AnimatedSprite sprite;

    public byte actorType;

    /** 交互矩形。 */
    public short hitX;
    public short hitY;
    public short hitWidth;
    public short hitHeight;

    public boolean flipped;

    /** Free side after a blocked GameWorld.moveSprite step (0..3 as facing), -1 for none. */
    public byte sideFacing = -1;

    public boolean enabled = true;

    public byte idleAction = 6;
    public byte restAction = 6;

    /** 为 true 时绘制使用 drawDepth 作为第三个参数。 */
    public boolean hasDrawDepth;
    public short drawDepth = -1;
    /** 当前动作结束后切换到的动作；-1 表示无。 */
    public byte pendingAction = -1;
    public byte frameIndex;
    /** 绘制时叠加的 Y 偏移。 */
    public byte yOffset;
    public short speed;

    /** 构造一个 Actor，绑定所属地图。 */
    public Actor(GameWorld map) {
        this.map = map;
    }

    /** 设置像素位置。 */
    public void setPixelPosition(int x, int y) {
        pixelX = (short) x;
        pixelY = (short) y;
    }

    /** 设置目标像素位置。 */
    public void setTarget(int tx, int ty) {
        targetX = (short) tx;
        targetY = (short) ty;
    }

    /** 启用 hasDrawDepth 并记录 drawDepth。 */
    public void setDrawDepth(int depth) {
        hasDrawDepth = true;
        drawDepth = (short) depth;
    }

    /** 由像素位置换算的 tile 坐标。 */
    public int getTileX() {
        // Integer division truncates toward zero, so pixels -15 to 15 all map to tile 0.
        return pixelX / 16;
    }

    public int getTileY() {
        return pixelY / 16;
    }

    /**
     * 读取当前帧号。
     */
    public int getCurrentFrame() {
        return sprite.getFrame();
    }

    /**
     * 播放编号对应的动作；编号越界时打印错误并忽略。
     */
    public void playAction(int action) {
        // Only the upper bound is checked; a negative action is passed straight to setAction.
        int actionCount = this.sprite.getActionCount();
        if (action >= actionCount) {
            System.out.println("动作设置错误  " + this + " " + action);
            return;
        }

        this.sprite.setAction(action);
    }

    /**
     * 推进动画；当前动作结束且有 pendingAction 时切换过去。
     */
    public void updateSprite() {
        if (this.sprite != null) {
            this.sprite.nextFrame();
            // A queued action waits until the current one finishes, then plays once and the queue
            // is cleared with -1.
            if (this.pendingAction != -1 && this.sprite.isActionFinished()) {
                this.sprite.setAction(this.pendingAction);
                this.pendingAction = -1;
            }
        }
    }

    /**
     * 叠加 yOffset 绘制动画；hasDrawDepth 时第三个参数用 drawDepth，否则用 drawY。
     */
    public void renderWithOffset(int drawX, int drawY) {
        if (this.sprite != null) {
            // Without a draw depth, drawY is also passed as the third argument, and yOffset is not
            // added to it.
            if (this.hasDrawDepth) {
                this.sprite.draw(drawX, drawY + this.yOffset, this.drawDepth);
            } else {
                this.sprite.draw(drawX, drawY + this.yOffset, drawY);
            }
        }
    }

    /**
     * 直接绘制动画。
     *
     * @param drawX        屏幕 X。
     * @param drawY        屏幕 Y。
     * @param currentFrame 传给动画绘制的第三个参数。
     */
    public void renderSprite(int drawX, int drawY, int currentFrame) {
        if (this.sprite != null) {
            this.sprite.draw(drawX, drawY, currentFrame);
        }
    }
}

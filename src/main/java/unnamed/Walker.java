package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Walks the sprite toward its target actor in fixed steps and reports when its box meets that
 * actor's rect.
 */
public final class Walker {
    private Animation sprite; // 走动动画
    private GameActor target; // 目标角色
    private TileMap tileMap; // 地图信息
    private int posX; // 角色坐标
    private int posY; // 角色坐标
    private int steps; // 走几步到达目标地点
    private int damage; // 到达目标时造成的伤害
    private boolean moving = false; // 角色是否在走动
    private int stepX = 0; // X坐标每步走多远
    private int stepY = 0; // Y坐标每步走多远
    private int frameCount = 0; // 帧计数

    public Walker(GameActor target, TileMap tileMap, int currentX, int currentY, int damage) {
        this.tileMap = tileMap;

        this.sprite = new Animation("/system/10/10.sp2", "/system/10/10");

        this.target = target;
        this.posX = currentX;
        this.posY = currentY;
        this.steps = 4;
        this.damage = damage;
        this.sprite.setPosition(posX, posY);
    }

    public final void render(Graphics g) {
        this.sprite.draw(g, this.tileMap.cameraX, this.tileMap.cameraY);
    }

    /**
     * Returns true once the sprite box overlaps the target rect; otherwise advances one step and
     * returns false.
     */
    public final boolean update() {
        // 用于处理角色到达事件指定地点时触发事件，返回true
        int[] targetRect = target.getRect(3);
        // Checked before moving, so a walker already on the target reports arrival without
        // stepping.
        if (GameMath.intersects(
                this.sprite.getOffsetX(sprite.getFrame()) + this.sprite.x,
                this.sprite.getOffsetY(sprite.getFrame()) + this.sprite.y,
                this.sprite.getFrameWidth(sprite.getFrame()),
                this.sprite.getFrameHeight(sprite.getFrame()),
                targetRect[0], targetRect[1], targetRect[2], targetRect[3])) {
            return true;
        }

        this.sprite.update();

        // After the first call the step is fixed; later calls only repeat it, never re-aiming at
        // the target.
        if (this.moving) {
            this.sprite.moveBy(stepX, stepY);
            this.posX += stepX;
            this.posY += stepY;
            return false;
        }

        try {
            int x = posX;
            int y = posY;
            short destX = target.getOriginX();
            short destY = target.getOriginY();

            int dx = Math.abs(x - destX);
            int dy = Math.abs(y - destY);

            // Straight-line distance; for dx 30, dy 40 it is 50, so with 4 steps each step covers
            // 12: 7 across and 9 down.
            int distance = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed((dx * dx) + (dy * dy))));
            // Below 4 pixels this is 0 and the walker stays still; on the target the division
            // below throws, which the catch swallows.
            int step = distance / steps;

            dx = dx * step / distance;
            dy = dy * step / distance;

            // The abs values lost the direction, so the sign is restored by comparing against the
            // target.
            stepX = x > destX ? -dx : dx;
            stepY = y > destY ? -dy : dy;
            this.sprite.moveBy(stepX, stepY);
            posX += stepX;
            posY += stepY;
            moving = true;
        } catch (Exception exception) {
        }
        return false;
    }

    public final boolean isExpired() {
        // 用于处理事件点在长时间没有被触发时，强制触发
        if (frameCount++ > GameConstants.fps << 1) {
            return true;
        }
        return false;
    }

    public final int getDamage() {
        return this.damage;
    }

    public final GameActor getTarget() {
        return this.target;
    }

    /**
     * The walker must not be rendered or updated after this.
     */
    public final void dispose() {
        this.sprite.release();
        this.sprite = null;
    }
}

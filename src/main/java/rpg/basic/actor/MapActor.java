/*
 * Models a sprite-animated object on a tile map whose position is kept in fixed point (pixels
 * shifted left by 10). applyData, placeAt or setTilePos place it, and setAction loads its
 * collision box, sprite bounds and frame count from the SpriteAnimation, honouring the horizontal
 * (bit 31) and vertical (bit 30) mirror bits of the action value. Each tick, isFree runs path
 * following (updatePath) or a fixed-point move (updateMove), and updatePhysics integrates
 * acceleration and velocity only when neither of those is active. The resolveCollision methods
 * take a pending displacement in snapX/snapY, scan the map through scanTiles and shorten that
 * displacement at walls. bindScene must run before anything that touches scene or map.
 */
package rpg.basic.actor;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import module.ekernel.map.mutilayers.MultiLayerMap;

import rpg.basic.gameUtil.PathFinder;
import rpg.basic.info.GameData;
import rpg.basic.scene.ActorData;
import rpg.basic.scene.MapScene;
import rpg.basic.util.DrawUtil;

/**
 * MapActor - 地图上的动画对象
 *
 * <p>核心功能：
 * <ul>
 *   <li>管理动画绘制、路径行走、动画播放</li>
 *   <li>碰撞检测和瓦片碰撞处理</li>
 * </ul>
 * </p>
 */
public class MapActor
{

	/** 标记：是否绑定到场景 */
	public boolean sceneBound = false;
	/** 标记：动作数据是否包含标志位（镜像和特殊标志） */
	protected boolean hasFlags;
	/** 标记：是否激活；是否可见 */
	protected boolean active, visible;
	/** 标记：帧动画是否循环播放 */
	public boolean looping;
	/** 标记：当前帧动画是否到达最后一帧 */
	protected boolean frameEnded;
	/** 非循环播放时的剩余播放次数 */
	public int loopCount;
	/** MapActor 类型 */
	protected int type;
	/** 精灵帧总数（从 SpriteAnimation 获取） */
	protected int frameCount;
	/** 当前动作索引（使用高位标志位 0x80000000 / 0x40000000 表示镜像） */
	protected int action;
	/** 当前帧在精灵表中的索引 */
	protected int frameIndex;
	/** 动作标志位（存储高位标志：0x80000000 左右镜像、0x40000000 上下镜像等） */
	protected int flags;
	/** 当前帧索引（在动作的帧序列中） */
	protected int frame;
	/** 当前动作的帧总数 */
	protected short frameLength;

	// ===== 碰撞盒（当前动作）=====
	public int rectLeft;
	/**
	 * rectLeft and rectRight are horizontal pixel offsets from the actor's pixel position (posX >>
	 * 10), and rectTop and rectBottom are vertical ones; setAction fills them and swaps and
	 * negates them when the matching mirror bit is set.
	 */
	public int rectRight;
	public int rectTop;
	public int rectBottom;

	// ===== 精灵边界 =====
	protected int spriteRight;
	/**
	 * Sprite bounds are pixel offsets from the position, refreshed by setAction; draw and
	 * isOnScreen cull against them, with GameData.count as the right limit and GameData.index as
	 * the bottom limit.
	 */
	protected int spriteLeft;
	protected int spriteBottom;
	protected int spriteTop;
	/**
	 * Filled by setAction from the animation's ctrl tables, only when hasCtrl is set, and mirrored
	 * the same way as the collision box.
	 */
	protected int altLeft;
	protected int altRight;
	protected int altTop;
	protected int altBottom;

	// ===== 场景内索引 =====
	public int sceneIndex;

	/** 位置（定点值，单位:像素<<10） */
	public int posX, posY;

	// ===== 运动 =====
	public int velX, velY;
	/**
	 * Fixed-point acceleration that updatePhysics and updateMove add to velocity before velocity
	 * is added to the position.
	 */
	public int accX, accY;
	/** 通用参数（构造时从 extraData 提取） */
	public int param;
	/**
	 * Set to 1 by moveTo and back to 0 by tryArrive; updateMove only moves the actor while it is
	 * 1.
	 */
	public int moveState;
	/** 待检测的 X 方向移动量（定点值） */
	public int snapX;
	/** 待检测的 Y 方向移动量（定点值） */
	public int snapY;
	/** 初始位置 X */
	public int originX;
	/** 初始位置 Y */
	public int originY;

	/** 精灵动画 */
	protected SpriteAnimation animation;
	/** 地图引用（可为 null） */
	protected MultiLayerMap map;
	/** 场景引用 */
	protected MapScene scene;
	/** 生成来源数据 */
	protected ActorData data;

	/**
	 * Set by tryArrive and cleared by moveTo; read through hasArrived.
	 */
	private boolean arrived;
	/** 全局调试标志 */
	public static boolean debugDraw = false;

	/** 是否镜像 */
	public boolean mirrored = false;
	/** 槽位数组 */
	protected int[] slots = new int[8];

	/**
	 * One-shot fixed-point offsets from prepareCorrection that line the actor up with the next
	 * path tile before the path entries are followed; applyCorrection consumes the x offset before
	 * the y offset.
	 */
	private int correctX;
	private int correctY;
	/**
	 * Path entries are {tileX, tileY} pairs from PathFinder, and null means path mode is off;
	 * pathIndex is the next entry to target.
	 */
	private byte[][] path;
	private int pathIndex;
	/**
	 * True when updatePathStep must choose a new target; findPath and tryArrive set it, and
	 * chooseDirection clears it.
	 */
	private boolean pathPending;

	/**
	 * Fixed-point destination shared by moveTo, path following and tryArrive.
	 */
	private int targetX;
	private int targetY;
	/**
	 * One-element output shared by every scanTiles call in the collision resolvers, so each scan
	 * overwrites the previous hit.
	 */
	int[] hitBuffer = new int[1];

	/**
	 * State for the entry and exit wave animation that startStep arms and drawStep plays;
	 * drawExtra routes draw to drawStep.
	 */
	private int stepCounter;
	private int stepLimit;
	private int stepMode;
	private boolean drawExtra;
	private boolean stepDone;
	/**
	 * Action applied by drawStep when the exit animation finishes.
	 */
	private int pendingAction;
	/**
	 * Overlay effect fields for drawEffect; an effectIndex of -1 stops the overlay.
	 */
	private int effectId;
	private int effectIndex;
	private int effectFrame;
	private int effectFrameCount;
	private boolean effectEndless;
	private int effectTime;

	/** 独立帧计数器 */
	public int tick;

	/**
	 * 构造 MapActor
	 *
	 * @param type      MapActor 类型
	 * @param animation 精灵动画
	 */
	public MapActor(int type, SpriteAnimation animation) {
		// The frame count is read once, so the animation must not be null.
		this.type = type;
		this.animation = animation;
		this.frameCount = animation.getFrameCount();
		this.sceneBound = false;
	}

	/**
	 * 获取 MapActor 类型
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * 获取当前列（帧索引）
	 */
	public int getColumn() {
		return this.frame;
	}

	/**
	 * 应用关卡数据
	 */
	public boolean applyData(ActorData data) {
		// Reads the spawn data, resets the state, converts the pixel position to fixed point,
		// builds the composite action and finally applies it through setAction.
		this.data = data;

		// 重置状态
		this.resetState();

		// 从 data 直接取世界坐标
		this.posX = data.getX() << 10;
		// A pixel value of 40 becomes 40 << 10 = 40960; the origin then records this spawn point.
		this.posY = data.getY() << 10;

		this.originX = this.posX;
		this.originY = this.posY;

		// 复合动作 = 水平镜像(bit31) | 垂直镜像(bit30) | 动作索引
		int action = data.getAction();
		// An action of 2 mirrored horizontally becomes 0x80000002, and setAction recovers index 2
		// with & 0xffff.
		if (data.isMirroredX()) action |= 0x80000000;
		if (data.isMirroredY()) action |= 0x40000000;

		// extraData → param
		if (data.getExtra() != null) {
			// The extra array must hold at least six entries.
			this.param = data.getExtra()[5];
		} else {
			this.param = 0;
		}

		// This must follow resetState, which forces visible to true.
		this.visible = data.isVisible();
		this.setAction(action);
		return true;
	}

	/**
	 * 设置翻转状态（切换到对应的翻转动作）
	 *
	 * @param flipped true=切换到翻转动作, false=切换回普通动作
	 */
	protected void setFlipped(boolean flipped) {
		// Maps actions 0, 1, 2 and mirrored 1 to 7, 8, 9 and mirrored 8 when flipped, and maps
		// them back when unflipped; any other action passes through unchanged.
		if (flipped) {
			switch (action) {
			case 0x80000001:
				action = 0x80000008;
				break;
			case 0:
				action = 7;
				break;
			case 1:
				action = 8;
				break;
			case 2:
				action = 9;
				break;
			}
		} else {
			switch (action) {
			case 0x80000008:
				action = 0x80000001;
				break;
			case 7:
				action = 0;
				break;
			case 8:
				action = 1;
				break;
			case 9:
				action = 2;
				break;
			}
		}
		// setAction is called in every case, so the frame restarts at 0 even when no mapping
		// matched.
		setAction(action);
	}

	/**
	 * 重置 MapActor 状态
	 * <p>重置激活、可见、速度和循环播放标志。</p>
	 */
	public void resetState() {

		// Acceleration, position, loopCount and path state are left unchanged.
		this.active = true;
		this.visible = true;
		this.velY = 0;
		this.velX = 0;
		this.looping = true;
	}

	/**
	 * 放置 Actor 到指定坐标并设置动作
	 *
	 * @param posX     世界坐标 X（定点值）
	 * @param posY     世界坐标 Y（定点值）
	 * @param action   动作索引（直接传给 setAction）
	 */
	public void placeAt(int posX, int posY, int action) {
		// The arguments are already fixed point. The origin moves with them, so later reads of
		// originX/originY see this spot.
		this.posX = posX;
		this.posY = posY;
		this.originX = posX;
		this.originY = posY;
		setAction(action);
	}

	/** 设置是否激活 */
	public void setActive(boolean active) {
		// onStop runs whether the actor is being activated or deactivated.
		this.active = active;
		onStop();
	}

	/**
	 * 绑定到场景
	 */
	public MapActor bindScene(MapScene scene, int sceneIndex) {
		// The map is taken from the scene here, so every method that reads map or scene depends on
		// this call. Returns this for chaining.
		this.sceneIndex = sceneIndex;
		this.sceneBound = true;
		this.scene = scene;
		this.map = scene.map;
		return this;
	}

	/**
	 * 检查对象是否在屏幕内
	 *
	 * <p>只有类型 131 的对象进行检测，其他类型始终视为在屏幕内。</p>
	 *
	 * @return true-在屏幕内或不需要检测，false-在屏幕外
	 */
	public boolean isOnScreen() {
		// 非 131 类型不检测
		if (this.type != 131) {
			return true;
		}

		// 计算屏幕坐标（世界坐标 - 相机坐标）
		int screenMapX = (this.posX - scene.cameraX) >> 10;
		// scene.cameraX/Y are subtracted before the shift, so they are fixed point here, while
		// draw receives its camera in pixels.
		int screenMapY = (this.posY - scene.cameraY) >> 10;

		// 精灵边界判断（使用已计算好的边界值）
		if (screenMapX + spriteLeft < 0) {
			return false;
		}
		// Crossing any screen edge returns false, so a sprite that is only partly visible counts
		// as off screen.
		if (screenMapX + spriteRight > GameData.count) {
			return false;
		}
		if (screenMapY + spriteTop < 0) {
			return false;
		}
		if (screenMapY + spriteBottom > GameData.index) {
			return false;
		}

		return true;
	}

	/**
	 * 设置可见性 并标记脏
	 */
	public final void setVisible(boolean visible) {
		// Needs a bound scene, because it notifies the scene through markDirty.
		this.visible = visible;
		scene.markDirty();
	}

	/** 从场景中移除自身 */
	public void removeSelf() {

		// 清理数据引用
		this.data = null;

		// 通知场景移除
		scene.removeActor(sceneIndex);
	}

	/** 静默移除：从场景移除 */
	public void removeFromScene() {
		// Same as removeSelf, except that it uses the scene's quiet removal call.
		this.data = null;
		scene.removeActorQuiet(sceneIndex);
	}

	/**
	 * 设置动作索引并恢复对应的碰撞盒和帧数
	 */
	public void setAction(int action) {
		// For 0x80000003 the index is 3 and the horizontal bit is set, so a rect of 2..10 becomes
		// -10..-2: the edges are negated and swapped so that left stays below right.
		this.action = action;

		// 低 16 位为动作索引
		int actionIndex = action & 0xffff;

		// Bit 31 selects horizontal mirroring; a set bit also makes the int negative.
		if ( (this.action & 0x80000000)==0 ) { // 高位 0x80000000=水平镜像
			// 正常状态
			if(animation.hasRect){
				this.rectLeft = animation.rectX[actionIndex];
				this.rectRight = animation.rectY[actionIndex];
			}
			if(animation.hasCtrl){
				this.altLeft = animation.ctrlX[actionIndex];
				this.altRight = animation.ctrlY[actionIndex];
			}
			this.spriteRight = animation.boundX;
			this.spriteLeft = animation.boundY;
		} else {
			// 水平镜像状态
			if(animation.hasRect){
				// Negating and swapping the edges reflects the box around the actor's x position.
				this.rectLeft = -animation.rectY[actionIndex];
				this.rectRight = -animation.rectX[actionIndex];
			}
			if(animation.hasCtrl){
				this.altLeft = -animation.ctrlY[actionIndex];
				this.altRight = -animation.ctrlX[actionIndex];
			}
			this.spriteRight = -animation.boundY;
			this.spriteLeft = -animation.boundX;
		}

		// Bit 30 selects vertical mirroring and is handled the same way on the y axis.
		if ((this.action & 0x40000000)==0) { // 高位 0x40000000=垂直镜像
			// 正常状态
			if(animation.hasRect){
				this.rectTop = animation.rectW[actionIndex];
				this.rectBottom = animation.rectH[actionIndex];
			}
			if(animation.hasCtrl){
				this.altTop = animation.ctrlW[actionIndex];
				this.altBottom = animation.ctrlH[actionIndex];
			}
			this.spriteBottom = animation.boundW;
			this.spriteTop = animation.boundH;
		} else {
			// 垂直镜像状态
			if(animation.hasRect){
				this.rectTop = -animation.rectH[actionIndex];
				this.rectBottom = -animation.rectW[actionIndex];
			}
			if(animation.hasCtrl){
				this.altTop = -animation.ctrlH[actionIndex];
				this.altBottom = -animation.ctrlW[actionIndex];
			}
			this.spriteBottom = -animation.boundH;
			this.spriteTop = -animation.boundW;
		}

		// 从 SpriteAnimation 获取部件数
		this.frameLength = animation.getPartCount(actionIndex);
		// frameLength comes from the part count of the action and is the wrap point for
		// advanceFrame; the frame always restarts at 0.
		this.frame = 0;

		// 保存当前动作帧索引
		this.frameIndex = actionIndex;

		// 重置结束标志
		this.frameEnded = false;

		// ===== 保存 flags =====
		this.flags = this.action & 0xf0000000;

		// flags keeps the top four bits of the action, and hasFlags is true if any of them is set.
		this.hasFlags = (this.action & 0xf0000000) != 0;

	}

	/**
	 * 应用镜像到动作索引（mirrored 为 true 时交换对应方向的动作）
	 */
	protected int mirrorAction(int action) {
		// When mirrored, swaps 3 with 5 and 4 with mirrored 4 (-2147483644 equals 0x80000004); all
		// other actions and the unmirrored case return unchanged.
		if (mirrored) {
			switch (action) {
			case -2147483644:
				action = 4;
				break;
			case 3:
				action = 5;
				break;
			case 4:
				action = -2147483644;
				break;
			case 5:
				action = 3;
				break;
			}
		}
		return action;

	}

	/**
	 * 推进动画帧
	 */
	public final void advanceFrame() {
		// With frameLength 4, looping false and loopCount 2: frames 0 to 3 play, the wrap drops
		// loopCount to 1 and restarts, and the next wrap drops it to 0, so the frame steps back to
		// stay on 3.
		this.frame++;

		if (this.frame >= this.frameLength) {
			if (this.looping) { // 一直重复
				this.frame = 0;
				this.frameEnded = false;
			} else {
				// loopCount is only consulted when looping is false.
				this.loopCount--;
				if (this.loopCount > 0) { // 播放次数作用
					this.frame = 0;
					this.frameEnded = false;
				} else {
					this.frame--;// 停在最后一帧
					// Actors whose sceneIndex is above 0xfffffff remove themselves once a
					// non-looping animation is used up.
					if (this.sceneIndex > 0xfffffff) {
						removeSelf();
					}
				}
			}
		}
		// This also fires on every pass while looping, so isFinished turns true at each last frame
		// and false again after the wrap.
		if (this.frame == this.frameLength - 1) {
			this.frameEnded = true;
		}
	}

	/**
	 * 当前帧动画是否到达最后一帧
	 */
	public final boolean isFinished() {
		return this.frameEnded;
	}

	/**
	 * 基本更新：帧号 + 速度叠加 + 位置积分 不检测边界
	 */
	public void updatePhysics() {

		// isFree has side effects: it runs updatePath or updateMove, and either one moves the
		// actor. The free-motion step below therefore only runs when both report idle. isFree is
		// evaluated even for unbound actors.
		if (this.isFree() && this.sceneBound) { // 不在路径或定点移动中时才处理
			advanceFrame();
			// 速度叠加
			this.velX += this.accX;
			this.velY += this.accY;
			// 位置积分
			this.posX += this.velX;
			this.posY += this.velY;
		}
	}

	/**
	 * 子类可重写的每帧行为
	 */
	public void onTick() {
	}

	/**
	 * 是否可见
	 */
	public final boolean getVisible() {
		return this.visible;
	}

	/**
	 * 是否可移动
	 */
	public final boolean isMovable() {
		// updatePathStep also has side effects: when a path exists and pathPending is set, it
		// picks the next target and calls walk. Together with updatePath inside isFree, this
		// drives path following.
		return !this.updatePathStep() && this.active;
	}

	/**
	 * updatePath runs first; updateMove is skipped when a path is active because of short-circuit
	 * evaluation.
	 */
	public final boolean isFree() {
		return !this.updatePath() && !this.updateMove();
	}

	// ===== 渲染 =====

	/**
	 * 绘制 MapActor（调用 SpriteAnimation 绘制帧），屏幕外不绘制
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int delta) {
		// 计算屏幕坐标
		int x = (this.posX >> 10) - cameraX + delta;
		// Here the camera is in pixels, and delta offsets both axes. The culling below applies to
		// every type, unlike isOnScreen.
		int y = (this.posY >> 10) - cameraY + delta;

		// 边界检测：跳过屏幕外对象
		if (x + spriteLeft < 0 || x + spriteRight > GameData.count)
			return;
		if (y + spriteTop < 0 || y + spriteBottom > GameData.index)
			return;

		drawLayer(g, x, y, cameraX, cameraY, delta);

		// 绘制精灵
		if (this.drawExtra) {
			// During a step animation drawStep replaces the normal frame. Its width is spriteLeft
			// - spriteRight and its height spriteTop - spriteBottom.
			drawStep(g, x, y, this.action, this.frame, this.param, -this.spriteRight + this.spriteLeft,
					-this.spriteBottom + this.spriteTop);
		} else
			animation.drawFrame(g, x, y, this.action, this.frame, this.param);
		// The effect is drawn after the sprite so that it lies on top.
		drawEffect(g, x, y);
	}

	private void drawLayer(Graphics g, int x, int y, int cameraX, int cameraY, int delta) {
		if (this.action != 0 && (action & 0xffff) != 0 ){
			if (type > 4 && type <= 18 && type != 8) {
			}
			return;
		}

	}

	/** 绘制自身周围的地图区域 */
	public void drawTiles(Graphics g) {
		// For an actor at pixel (100, 200) this redraws the map rectangle (80, 144) to (120, 204);
		// type 52 and map-less actors skip it.
		if (this.map != null && this.getType() != 52) {
			int mapX = posX >> 10;
			int mapY = posY >> 10;
			map.drawClipped(g, mapX - 20, mapY - 56, mapX + 20, mapY + 4);
		}
	}

	/**
	 * 碰撞检测：自身碰撞盒是否与给定矩形相交
	 */
	public boolean overlaps(int x1, int y1, int x2, int y2) {

		// A zero-width or zero-height box on either side never collides. The comparisons are
		// strict, so boxes that only touch edges do not overlap, unlike in touchesPlayer.
		if (this.rectLeft == this.rectRight || this.rectTop == this.rectBottom || x1 == x2 || y1 == y2) {
			return false;
		}

		int myX1 = (this.posX >> 10) + rectLeft;
		int myX2 = (this.posX >> 10) + rectRight;
		int myY1 = (this.posY >> 10) + rectTop;
		int myY2 = (this.posY >> 10) + rectBottom;

		return (myX2 > x1) && (myX1 < x2) && (myY2 > y1) && (myY1 < y2);
	}

	/**
	 * 检测数据对象碰撞
	 *
	 * @param data 对方
	 */
	public final boolean overlapsData(ActorData data) {
		// The bounds array is ordered left, right, top, bottom and is reordered here into the x1,
		// y1, x2, y2 order that overlaps expects.
		short[] hb = data.getBounds();
		return this.overlaps(hb[0], hb[2], hb[1], hb[3]);
	}

	/**
	 * 检测两个 MapActor 之间的碰撞（使用碰撞盒）
	 */
	public boolean overlapsActor(MapActor other) {
		// Builds this actor's box in world pixels and lets the other actor test it against its own
		// box, so both boxes must be non-degenerate.
		int rectLeft = 0;
		int rectRight = 0;
		int rectTop = 0;
		int rectBottom = 0;

		rectLeft = this.rectLeft;
		rectRight = this.rectRight;
		rectTop = this.rectTop;
		rectBottom = this.rectBottom;

		// 碰撞盒未设置时不碰撞
		if (rectLeft == rectRight || rectTop == rectBottom)
			return false;

		int myLeft = (this.posX >> 10) + rectLeft;
		int myRight = (this.posX >> 10) + rectRight;
		int myTop = (this.posY >> 10) + rectTop;
		int myBottom = (this.posY >> 10) + rectBottom;

		return other.overlaps(myLeft, myTop, myRight, myBottom);

	}

	/**
	 * 获取中心点 X 坐标
	 */
	public int centerLeft(int len) {
		// len is subtracted in the same fixed-point units as posX, so a len of 2048 gives posX -
		// 1024.
		return this.posX - (len >> 1);
	}

	/**
	 * 获取中心点 Y 坐标
	 */
	public int centerTop(int len) {
		return this.posY - (len >> 1);
	}

	/** 取瓦片 X */
	public final int getTileX() {

		// Integer division truncates toward zero, so pixels -1 to -15 give tile 0 here; tileXFloor
		// handles negative values.
		return (this.posX >> 10) / this.map.tileWidth;
	}

	/** 取瓦片 Y */
	public final int getTileY() {return (this.posY >> 10) / this.map.tileHeight;}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	/**
	 * Fixed-point values; the origin is not updated.
	 */
	public final void setPos(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Hook that chooseDirection calls with mirrored 4 for a target to the left, 4 for right, 5 for
	 * up and 3 for down. It does nothing here.
	 */
	protected void walk(int direction) {
	}

	/** 停止运动（调用 onStop） */
	public final void resetMotion() {
		onStop();
	}

	/**
	 * Hook called by setActive, resetMotion, advancePathPoint and chooseDirection; empty here.
	 */
	protected void onStop() {
	}

	// ===== ===== ===== ===== （移动到固定点）
	public boolean updateMove() {
		// Uses the same integration as updatePhysics, then checks arrival, which snaps to the
		// target and drops moveState to 0.
		if (moveState == 1) {
			advanceFrame();
			// 速度叠加
			this.velX += this.accX;
			this.velY += this.accY;
			// 位置积分
			this.posX += this.velX;
			this.posY += this.velY;
			stopIfArrived();
			return true;
		}
		return false;
	}

	/**
	 * x and y are tile coordinates, and the target is the tile's top-left corner, not its centre
	 * as in setTilePos. With tileWidth 16, tile 3, posX 0 and steps 4: targetX = 3072 * 16 = 49152
	 * and velX = 12288. steps must not be zero.
	 */
	public void moveTo(int x, int y, int steps) {
		this.arrived = false;
		moveState = 1;
		this.targetX = (x << 10) * map.tileWidth;
		this.targetY = (y << 10) * map.tileHeight;

		this.velY = (this.targetY - this.posY) / steps;// 分为steps份处理
		this.velX = (this.targetX - this.posX) / steps;
	}

	private void stopIfArrived() {
		// Velocity is only cleared on arrival; acceleration is left as it is.
		if (tryArrive()) {
			this.velX = 0;
			this.velY = 0;
		}
	}

	// ===== ===== ===== =====

	/**
	 * 移动 MapActor 到指定瓦片并设置动作
	 *
	 * @param x      目标瓦片 X
	 * @param y      目标瓦片 Y
	 */
	public void placeAndSetAction(int x, int y, int action) {
		// The action is set after the position is moved.
		setTilePos(x, y);
		setAction(action);
	}

	/**
	 * 设置 Actor 到瓦片 (x,y) 的中心位置
	 * @param x 瓦片坐标 X（自动乘 tileWidth）
	 * @param y 瓦片坐标 Y（自动乘 tileHeight）
	 */
	public void setTilePos(int x, int y) {
		// With tileWidth 16 and x = 3 the centre is 48 + 8 = 56 pixels, stored as 57344.
		int centerX = x * map.tileWidth + (map.tileWidth >> 1);
		int centerY = y * map.tileHeight + (map.tileHeight >> 1);
		this.posX = centerX << 10;
		this.posY = centerY << 10;
	}


	private final boolean hasPendingCorrection() {
		return correctX != 0 || correctY != 0;
	}


	/**
	 * Applies the current velocity without acceleration; velocity is not set here. tryArrive
	 * raises pathPending once the target is reached or passed.
	 */
	private boolean updatePath() {
		if (path != null) {
			advanceFrame();
			this.posX += this.velX;
			this.posY += this.velY;
			tryArrive();
			return true;
		}
		return false;
	}

	/**
	 * After findPath, the first calls use up the x and then the y alignment correction, one per
	 * call, before path entries are taken; chooseDirection then clears pathPending until the next
	 * arrival.
	 */
	private boolean updatePathStep() {

		if (path == null) {
			return false;
		}

		if (pathPending) {
			if (hasPendingCorrection()) {
				applyCorrection();
			} else {
				advancePathPoint();
			}
			chooseDirection();
		}
		return true;
	}

	/**
	 * Moves along one axis per target, x first, so the actor never travels diagonally while
	 * aligning.
	 */
	private final void applyCorrection() {

		if (correctX != 0) {
			targetX = posX + correctX;
			targetY = posY;
			correctX = 0;
		} else if (correctY != 0) {
			targetX = posX;
			targetY = posY + correctY;
			correctY = 0;
		}
	}

	public final byte[][] getPath() {
		return this.path;
	}

	public final boolean hasNoPath() {
		return this.path == null;
	}

	/**
	 * x and y are the destination tile. The start tile comes from the current pixel position with
	 * truncating division.
	 */
	public final void findPath(int x, int y) {

		PathFinder finder = PathFinder.getInstance();

		MultiLayerMap m = this.map;
		int tx = (this.posX >> 10) / m.tileWidth;
		int ty = (this.posY >> 10) / m.tileHeight;

		this.path = finder.findPath(tx, ty, x, y, m);

		// If PathFinder returns null, the NullPointerException thrown from path.length in
		// prepareCorrection is caught here and path stays null.
		try {
			prepareCorrection();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.targetX = this.posX;
		this.targetY = this.posY;
		this.pathPending = true;
		// pathIndex starts at 1, which skips entry 0, the start tile. Setting the target to the
		// current position means nothing moves until updatePathStep picks a target.
		this.pathIndex = 1;
	}

	/**
	 * For each axis on which path[0] and path[1] differ, takes the pixel distance from the current
	 * position to path[1]'s centre; both branches use the same formula. With tile 16, path (2,5)
	 * then (3,5) and pixel x 37: centre 56, correctX = 19, stored as 19456.
	 */
	private final void prepareCorrection() {
		if (path.length < 2) {
			return;
		}

		MultiLayerMap m = this.map;

		int currentX = (posX >> 10);
		int currentY = (posY >> 10);

		int startCenterX = path[0][0] * m.tileWidth + (m.tileWidth >> 1);
		int startCenterY = path[0][1] * m.tileHeight + (m.tileHeight >> 1);

		int nextCenterX = path[1][0] * m.tileWidth + (m.tileWidth >> 1);
		int nextCenterY = path[1][1] * m.tileHeight + (m.tileHeight >> 1);

		if (startCenterX < nextCenterX) {
			correctX = nextCenterX - currentX;
		} else if (startCenterX > nextCenterX) {
			correctX = nextCenterX - currentX;
		} else {
			correctX = 0;
		}

		if (startCenterY < nextCenterY) {
			correctY = nextCenterY - currentY;
		} else if (startCenterY > nextCenterY) {
			correctY = nextCenterY - currentY;
		} else {
			correctY = 0;
		}

		correctX <<= 10;
		correctY <<= 10;
	}

	public boolean hasArrived() {
		return this.arrived;
	}

	/**
	 * Once every entry is used, onStop runs and path becomes null, which ends path mode in
	 * updatePath and updatePathStep.
	 */
	private final void advancePathPoint() {

		if (pathIndex >= path.length) {
			onStop();
			path = null;
			return;
		}

		MultiLayerMap m = this.map;
		// + binds tighter than <<, so the whole pixel centre is shifted: entry x 3 with tile 16
		// gives (48 + 8) << 10 = 57344.
		targetX = path[pathIndex][0] * m.tileWidth + (m.tileWidth >> 1) << 10;
		targetY = path[pathIndex][1] * m.tileHeight + (m.tileHeight >> 1) << 10;
		pathIndex++;
	}

	/**
	 * A horizontal difference wins over a vertical one, so moves are axis-aligned; with no
	 * difference onStop runs.
	 */
	private final void chooseDirection() {

		pathPending = false;

		if (posX > targetX) {
			walk(-2147483644);
		} else if (posX < targetX) {
			walk(4);
		} else if (posY > targetY) {
			walk(5);
		} else if (posY < targetY) {
			walk(3);
		} else {
			onStop();
		}
	}

	/**
	 * Only the first nonzero velocity component is checked, x before y. With both components zero
	 * the target counts as reached immediately. Overshooting also counts as arrival, and the
	 * position snaps to the exact target.
	 */
	private final boolean tryArrive() {
		if (velX > 0) {
			if (posX < targetX)
				return false;
		} else if (velX < 0) {
			if (posX > targetX)
				return false;
		} else if (velY > 0) {
			if (posY < targetY)
				return false;
		} else if (velY < 0) {
			if (posY > targetY)
				return false;
		}
		posX = targetX;
		posY = targetY;

		moveState = 0;
		pathPending = true;
		arrived = true;

		return true;
	}

	// ===== ===== ===== =====（控制状态）
	protected MapActor() {
	}

	/**
	 * Types 83 and 112 to 117 give 2, type 111 gives -1 and every other type gives 0.
	 */
	public int getStateKind() {
		switch (getType()) {
		case 83:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
			return 2;
		case 111:
			return -1;
		default:
			return 0;
		}
	}

	/** 附加到场景后的回调（默认空实现） */
	public void onAttached() {
	}

	/**
	 * 判断指定地形是否阻挡（默认不阻挡）
	 *
	 * @param terrain   地形类型
	 * @return true 表示阻挡
	 */
	public static boolean isBlocking(int terrain) {
		// Static and ignores the terrain, so it returns false for every value.
		return false;
	}

	/**
	 * 检查当前按键码是否为 16
	 *
	 * @return true 如果当前按键码为 16
	 */
	public final boolean isSelectHeld() {
		// Reads the current key code from the shared KeyState instance.
		return KeyState.getInstance().getCurrentKey() == 16;
	}

	/**
	 * 判断自身碰撞盒是否与主角碰撞盒重叠
	 *
	 * @return true 表示与主角碰撞盒重叠
	 */
	public final boolean touchesPlayer() {
		// 自身碰撞盒未设置
		if (this.rectLeft == 0 && this.rectRight == 0
			&& this.rectTop == 0 && this.rectBottom == 0) return false;

		// Only a box whose four values are all zero is rejected for this actor; the hero's box is
		// rejected below if it has zero width or height.
		MapActor hero = this.scene.getHero();

		// 主角碰撞边界（像素坐标）
		int otherLeft = (hero.posX >> 10) + hero.rectLeft;
		int otherRight = (hero.posX >> 10) + hero.rectRight;
		int otherTop = (hero.posY >> 10) + hero.rectTop;
		int otherBottom = (hero.posY >> 10) + hero.rectBottom;

		if (otherLeft == otherRight || otherTop == otherBottom) {
			return false;
		}

		// 自身碰撞盒世界坐标
		int myLeft = (this.posX >> 10) + this.rectLeft;
		int myRight = (this.posX >> 10) + this.rectRight;
		int myTop = (this.posY >> 10) + this.rectTop;
		int myBottom = (this.posY >> 10) + this.rectBottom;

		// AABB 相交检测（边界接触也算相交）
		return myRight >= otherLeft && myLeft <= otherRight
				&& myBottom >= otherTop && myTop <= otherBottom;
	}

	// ===== ===== ===== =====结束 =====

	/**
	 * 世界坐标X转瓦片列坐标（向下取整，处理负数）
	 */
	public final int tileXFloor(int worldX) {
		// Java division truncates toward zero, so the result is lowered by one for negative
		// off-boundary values: with tile 16, -5 gives -1 and -16 gives -1.
		int tx = worldX / this.map.tileWidth;
		return (worldX < 0 && worldX % this.map.tileWidth != 0) ? tx - 1 : tx;
	}

	/**
	 * 取 worldX-1 所在的瓦片列（用于右边缘）
	 */
	public final int tileXCeil(int worldX) {
		// Subtracting 1 assigns an edge lying exactly on a boundary to the tile on its left: with
		// tile 16, 32 gives 1.
		return (worldX - 1) / this.map.tileWidth;
	}

	/**
	 * Truncates with no adjustment for negative values, unlike tileXFloor; tileYCeil likewise has
	 * none.
	 */
	public final int tileYFloor(int worldY) {
		return worldY / this.map.tileHeight;
	}

	public final int tileYCeil(int worldY) {
		return (worldY - 1) / this.map.tileHeight;
	}

	// ===== ===== ===== ===== （碰撞处理）
	public boolean isGroundTile(int tile) {
		// Tiles 1 and 30 are what the seven-argument scanTiles treats as ground; 9, 10, 11 and 12
		// are checked by the nine-argument scanTiles.
		return tile == 1 || tile == 30;
	}

	public boolean isSpikeTile(int tile) {
		return tile == 9;
	}

	public boolean isLadderTile(int tile) {
		return tile == 10;
	}

	public boolean isTrapTile(int tile) {
		return tile == 12;
	}

	public boolean isSpecialTile(int tile) {
		return tile == 11;
	}

	/**
	 * 瓦片扫描：扫描 (startX,startY) 到 (endX,endY) 之间的瓦片，检测特殊地形（9/10/11/12）
	 * @param stepX 列方向步进（像素），0=按行方向扫描；可正可负
	 * @param stepY 行方向步进（像素）；可正可负
	 * @param rowEdge 水平扫描时：2=忽略瓦片 9，1=忽略瓦片 10
	 * @param columnEdge 垂直扫描时：3=忽略瓦片 12，4=忽略瓦片 11
	 * @return 是否命中；命中位置写入 result[0]
	 */
	public boolean scanTiles(int startX, int startY, int endX, int endY, int stepX, int stepY, int[] result, int rowEdge, int columnEdge) {
		// Coordinates are pixels passed to getCellAt. A nonzero stepX scans along row startY;
		// otherwise the scan runs down column startX. Tiles are tested in the order 9, 10, 12, 11,
		// and the first match returns.
		MultiLayerMap m = this.map;

		if (stepX != 0) {
			int x = startX;
			if (stepX < 0) {
				for (; x >= endX; x += stepX) {
					int tile = m.getCellAt(x, startY);
					// rowEdge 2 skips tile 9 and rowEdge 1 skips tile 10; tiles 12 and 11 are
					// never skipped in horizontal scans.
					if (isSpikeTile(tile) && (rowEdge != 2)) {
						result[0] = x;
						return true;
					}
					if (isLadderTile(tile) && rowEdge != 1) {
						result[0] = x;
						return true;
					}
					if (isTrapTile(tile)) {
						result[0] = x;
						return true;
					}

					if (isSpecialTile(tile)) {
						// Leftward hits on tile 11 report 8 pixels less; rightward scans instead
						// subtract 8 for tile 12.
						result[0] = x - 8;
						return true;
					}
				}
			} else {
				for (; x <= endX; x += stepX) {
					int tile = m.getCellAt(x, startY);
					if (isSpikeTile(tile) && (rowEdge != 2)) {
						result[0] = x;
						return true;
					}
					if (isLadderTile(tile) && rowEdge != 1) {
						result[0] = x;
						return true;
					}
					if (isTrapTile(tile)) {
						result[0] = x - 8;
						return true;
					}
					if (isSpecialTile(tile)) {
						result[0] = x;
						return true;
					}
				}
			}
			return false;
		}

		// In vertical scans columnEdge 3 skips tile 12 and 4 skips tile 11. Upward hits on tile 9
		// and downward hits on tile 10 report 8 pixels less.
		if (stepY < 0) {
			for (int y = startY; y >= endY; y += stepY) {
				int tile = m.getCellAt(startX, y);
				if (isSpikeTile(tile)) {
					result[0] = y - 8;
					return true;
				}
				if (isLadderTile(tile)) {
					result[0] = y;
					return true;
				}
				if (isTrapTile(tile) && columnEdge != 3) {
					result[0] = y;
					return true;
				}
				if (isSpecialTile(tile) && columnEdge != 4) {
					result[0] = y;
					return true;
				}
			}
		} else {
			for (int y = startY; y <= endY; y += stepY) {
				int tile = m.getCellAt(startX, y);
				if (isSpikeTile(tile)) {
					result[0] = y;
					return true;
				}
				if (isLadderTile(tile)) {
					result[0] = y - 8;
					return true;
				}
				if (isTrapTile(tile) && columnEdge != 3) {
					result[0] = y;
					return true;
				}
				if (isSpecialTile(tile) && columnEdge != 4) {
					result[0] = y;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 碰撞处理：左移时检测地面瓦片与特殊地形，命中时修正 snapX
	 *
	 * @return 是否发生了碰撞
	 */
	public boolean resolveCollisionLeft() {
		// Runs only for a negative snapX. Columns run from the current left edge to the predicted
		// left edge and rows cover the box, all as tile-origin pixels.
		int rectLeft = 0;
		int rectRight = 0;
		if (this.snapX >= 0)
			return false;

		rectLeft = this.rectLeft;
		rectRight = this.rectRight;
		MultiLayerMap m = this.map;
		int tileW = m.tileWidth;
		int tileH = m.tileHeight;

		int col1 = tileXFloor((this.posX >> 10) + rectLeft);
		int col1Px = col1 * tileW;
		// 预测移动后的左边缘像素坐标
		int pred = (this.posX + this.snapX >> 10) + rectLeft;
		int col2Px = tileXFloor(pred) * tileW;
		int row1Px = tileYFloor((this.posY >> 10) + this.rectTop) * tileH;
		int bottomPx = tileYCeil((this.posY >> 10) + this.rectBottom) * tileH;

		// 主循环：逐行检测地面瓦片
		for (int row = row1Px; row <= bottomPx; row += tileH) {
			// Ground tiles are checked on every row before any special tile, so a wall wins over
			// terrain.
			if (scanTiles(col1Px, row, col2Px, row, -tileW, 0, hitBuffer)) {
				this.velX = 0;
				// The wall's right edge is read from hitBuffer before the gap scans below
				// overwrite it. The new snapX puts the left edge one pixel past it: a hit at 32
				// with tile 16 gives hb 48 and a left edge of 49.
				int hb = hitBuffer[0] + tileW;
				this.snapX = (hb << 10) - (this.posX + (this.rectLeft - 1 << 10));
				// 下方或上方有空隙时纵向偏移半格
				if (this.velY >= 0
						&& !scanTiles(col1Px, bottomPx, col1Px, bottomPx + tileH, 0, tileH, hitBuffer)
						&& !scanTiles(col1Px - tileW, bottomPx + tileH, col2Px - tileW, bottomPx + tileH, -tileW, 0, hitBuffer)) {
					// Reached when moving down or level, with no ground below the leading column
					// for one tile and the row under the box clear one column further out; snapY
					// becomes half a tile down. The next branch mirrors this upward.
					this.snapY = tileH / 2 << 10;
				} else if (this.velY <= 0
						&& !scanTiles(col1Px, row1Px, col1Px, row1Px - tileH, 0, -tileH, hitBuffer)
						&& !scanTiles(col1Px - tileW, row1Px - tileH, col2Px - tileW, row1Px - tileH, -tileW, 0, hitBuffer)) {
					this.snapY = -tileH / 2 << 10;
				}
				return true;
			}
		}

		// 地面未命中，逐行检测特殊地形（首末行按边缘距离选择忽略项）
		for (int row = row1Px; row <= bottomPx; row += tileH) {
			// The top row skips tile 9 when the box top is more than 8 pixels below the row start,
			// and tile 10 otherwise; the bottom row does the reverse, and middle rows skip
			// nothing. posY + snapY includes any pending vertical snap.
			int edge = -1;
			if (row == row1Px) {
				int entityTop = (this.posY + this.snapY >> 10) + this.rectTop;
				edge = (entityTop - row > 8) ? 2 : 1;
			} else if (row == bottomPx) {
				int entityBottom = (this.posY + this.snapY >> 10) + this.rectBottom;
				edge = (row - entityBottom > 8) ? 1 : 2;
			}
			if (scanTiles(col1Px, row, col2Px, row, -tileW, 0, hitBuffer, edge, 0)) {
				this.velX = 0;
				int hb = hitBuffer[0] + tileW;
				this.snapX = (hb << 10) - (this.posX + (this.rectLeft - 1 << 10));
				return true;
			}
		}

		return false;
	}

	/**
	 * 碰撞处理：右移时检测地面瓦片与特殊地形，命中时修正 snapX
	 *
	 * @return 是否发生了碰撞
	 */

	public boolean resolveCollisionRight() {
		int rectLeft = 0;
		int rectRight = 0;
		rectLeft = this.rectLeft;
		rectRight = this.rectRight;
		if (this.snapX <= 0)
			return false;

		MultiLayerMap m = this.map;
		int tileW = m.tileWidth;
		int tileH = m.tileHeight;

		// tileXCeil treats the right edge as exclusive, so an edge exactly on a boundary stays in
		// the left tile.
		int col1 = tileXCeil((this.posX >> 10) + rectRight);
		int col1Px = col1 * tileW;
		// 预测移动后的右边缘像素坐标
		int pred = (this.posX + this.snapX >> 10) + rectRight;
		int col2Px = tileXCeil(pred) * tileW;
		int row1Px = tileYFloor((this.posY >> 10) + this.rectTop) * tileH;
		int bottomPx = tileYCeil((this.posY >> 10) + this.rectBottom) * tileH;

		// 主循环：逐行检测地面瓦片
		for (int row = row1Px; row <= bottomPx; row += tileH) {
			if (scanTiles(col1Px, row, col2Px, row, tileW, 0, hitBuffer)) {
				this.velX = 0;
				// Puts the right edge one pixel before the hit tile's left edge: a hit at 64
				// leaves the right edge at 63.
				this.snapX = (hitBuffer[0] << 10) - (this.posX + (this.rectRight + 1 << 10));
				// 下方或上方有空隙时纵向偏移半格
				if (this.velY >= 0
						&& !scanTiles(col1Px, bottomPx, col1Px, bottomPx + tileH, 0, tileH, hitBuffer)
						&& !scanTiles(col1Px + tileW, bottomPx + tileH, col2Px + tileW, bottomPx + tileH, tileW, 0, hitBuffer)) {
					// Same half-tile vertical nudge as in resolveCollisionLeft, with the side scan
					// one column to the right.
					this.snapY = tileH / 2 << 10;
				} else if (this.velY <= 0
						&& !scanTiles(col1Px, row1Px, col1Px, row1Px - tileH, 0, -tileH, hitBuffer)
						&& !scanTiles(col1Px + tileW, row1Px - tileH, col2Px + tileW, row1Px - tileH, tileW, 0, hitBuffer)) {
					this.snapY = -tileH / 2 << 10;
				}
				return true;
			}
		}

		// 地面未命中，逐行检测特殊地形（首末行按边缘距离选择忽略项）
		for (int row = row1Px; row <= bottomPx; row += tileH) {
			// The row edge values follow the same rule as in resolveCollisionLeft.
			int edge = -1;
			if (row == row1Px) {
				int entityTop = (this.posY + this.snapY >> 10) + this.rectTop;
				edge = (entityTop - row > 8) ? 2 : 1;
			} else if (row == bottomPx) {
				int entityBottom = (this.posY + this.snapY >> 10) + this.rectBottom;
				edge = (row - entityBottom > 8) ? 1 : 2;
			}
			if (scanTiles(col1Px, row, col2Px, row, tileW, 0, hitBuffer, edge, 0)) {
				this.velX = 0;
				this.snapX = (hitBuffer[0] << 10) - (this.posX + (this.rectRight + 1 << 10));
				return true;
			}
		}

		return false;
	}

	/**
	 * 碰撞处理：上移时检测地面瓦片与特殊地形，命中时修正 snapY
	 *
	 * @return 是否发生了碰撞
	 */

	public boolean resolveCollisionTop() {
		int rectLeft = 0;
		int rectRight = 0;
		rectLeft = this.rectLeft;
		rectRight = this.rectRight;
		if (this.snapY >= 0)
			return false;

		MultiLayerMap m = this.map;
		int tileW = m.tileWidth;
		int tileH = m.tileHeight;

		// The box's columns stay fixed while the rows run from the current top to the predicted
		// top.
		int col1Px = tileXFloor((this.posX >> 10) + rectLeft) * tileW;
		int col2Px = tileXCeil((this.posX >> 10) + rectRight) * tileW;
		int row1Px = tileYFloor((this.posY >> 10) + this.rectTop) * tileH;
		// 预测移动后的上边缘像素坐标
		int pred = (this.posY + this.snapY >> 10) + this.rectTop;
		int row2Px = tileYFloor(pred) * tileH;

		// 主循环：逐列检测地面瓦片
		for (int col = col1Px; col <= col2Px; col += tileW) {
			// Scans upward, so the first hit is the nearest ceiling tile.
			if (scanTiles(col, row1Px, col, row2Px, 0, -tileH, hitBuffer)) {
				this.velY = 0;
				// Puts the top edge one pixel below the ceiling tile: a hit at 32 with tile 16
				// leaves the top at 49.
				this.snapY = (hitBuffer[0] + tileH << 10) - (this.posY + (this.rectTop - 1 << 10));
				if (this.velX <= 0
						&& !scanTiles(col1Px, row1Px, col1Px - tileW, row1Px, -tileW, 0, hitBuffer)
						&& !scanTiles(col1Px - tileW, row1Px - tileH, col1Px - tileW, row2Px - tileH, 0, -tileH, hitBuffer)) {
					// When moving left or standing still, with a clear tile beside the leading
					// column and a clear column beyond it, slides half a tile left; otherwise the
					// right side is tried.
					this.snapX =-(tileW / 2 << 10);
				} else if (this.velX >= 0
						&& !scanTiles(col2Px, row1Px, col2Px + tileW, row2Px, tileW, 0, hitBuffer)
						&& !scanTiles( col2Px + tileW, row1Px - tileH, col2Px + tileW, row2Px - tileH, 0, -tileH, hitBuffer)) {
					this.snapX = tileW / 2 << 10;
				}
				return true;
			}
		}

		// 地面未命中，逐列检测特殊地形
		for (int col = col1Px; col <= col2Px; col += tileW) {
			// The left column skips tile 11 when the box's predicted left edge is more than 8
			// pixels inside it, and tile 12 otherwise; the right column does the reverse.
			int edge = -1;
			if (col == col1Px) {
				int entityLeft = (this.posX + this.snapX >> 10) + rectLeft;
				edge = (entityLeft - col > 8) ? 4 : 3;
			} else if (col == col2Px) {
				int entityRight = (this.posX + this.snapX >> 10) + rectRight;
				edge = (col - entityRight > 8) ? 3 : 4;
			}
			if (scanTiles(col, row1Px, col, row2Px, 0, -tileH, hitBuffer, 0, edge)) {
				this.velY = 0;
				this.snapY = (hitBuffer[0] + tileH << 10) - (this.posY + (this.rectTop - 1 << 10));
				return true;
			}
		}

		return false;

	}

	/**
	 * 碰撞处理：下移时检测地面瓦片与特殊地形，命中时修正 snapY
	 *
	 * @return 是否发生了碰撞
	 */
	public boolean resolveCollisionBottom() {
		int rectLeft = 0;
		int rectRight = 0;
		rectLeft = this.rectLeft;
		rectRight = this.rectRight;

		if (this.snapY <= 0) {
			return false;
		}

		MultiLayerMap m = this.map;
		int tileW = m.tileWidth;
		int tileH = m.tileHeight;

		int col1Px = tileXFloor((this.posX >> 10) + rectLeft) * tileW;
		int col2Px = tileXCeil((this.posX >> 10) + rectRight) * tileW;
		// feetPx is the tile row under the current bottom edge; newBottomPx is the row under the
		// predicted bottom edge.
		int feetPx = tileYCeil((this.posY >> 10) + this.rectBottom) * tileH;
		int newBottomPx = tileYCeil((this.posY + this.snapY >> 10) + this.rectBottom) * tileH;

		// 主循环：逐列检测地面瓦片
		for (int col = col1Px; col <= col2Px; col += tileW) {
			if (scanTiles( col, feetPx, col, newBottomPx, 0, tileH, hitBuffer)) {
				this.velY = 0;
				// Puts the bottom edge one pixel above the floor tile: a hit at 96 leaves the
				// bottom at 95.
				this.snapY = (hitBuffer[0] << 10) - (this.posY + (this.rectBottom + 1 << 10));
				if (this.velX <= 0
						&& !scanTiles( col1Px, feetPx, col1Px - tileW, feetPx, -tileW, 0, hitBuffer)
						&& !scanTiles(col1Px - tileW, feetPx + tileH, col1Px - tileW, newBottomPx + tileH, 0, tileH, hitBuffer)) {
					// Same half-tile sideways nudge as in resolveCollisionTop, with the checks
					// below the feet row.
					this.snapX = -(tileW / 2 << 10);
				} else if (this.velX >= 0
						&& !scanTiles( col2Px, feetPx, col2Px + tileW, feetPx, tileW, 0, hitBuffer)
						&& !scanTiles( col2Px + tileW, feetPx + tileH, col2Px + tileW, newBottomPx + tileH, 0, tileH, hitBuffer)) {
					this.snapX = tileW / 2 << 10;
				}
				return true;
			}
		}

		// 地面未命中，逐列检测特殊地形
		for (int col = col1Px; col <= col2Px; col += tileW) {
			// The column edge values follow the same rule as in resolveCollisionTop.
			int edge = -1;
			if (col == col1Px) {
				int entityLeft = (this.posX + this.snapX >> 10) + rectLeft;
				edge = (entityLeft - col > 8) ? 4 : 3;
			} else if (col == col2Px) {
				int entityRight = (this.posX + this.snapX >> 10) + rectRight;
				edge = (col - entityRight > 8) ? 3 : 4;
			}
			if (scanTiles(col, feetPx, col, newBottomPx, 0, tileH, hitBuffer, 0, edge)) {
				this.velY = 0;
				this.snapY = (hitBuffer[0] << 10) - (this.posY + (this.rectBottom + 1 << 10));
				return true;
			}
		}

		return false;
	}

	// ===== ===== ===== ===== ===== ===== ===== （其他）
	/**
	 * 瓦片扫描（简化版）：检测地面瓦片，命中位置写入 result[0]
	 */
	public boolean scanTiles(int startX, int startY, int endX, int endY, int stepX, int stepY, int[] result) {
		// Ground-only scan that writes the coordinate of the first 1 or 30 tile to result[0]. When
		// the start already lies past the end in the step direction, nothing is scanned and false
		// is returned.
		MultiLayerMap m = this.map;
		int i;
		int n;

		if (stepX != 0) {
			int x = startX;
			if (stepX < 0) {
				for (i = x; i >= endX; i += stepX) {
					if (isGroundTile(m.getCellAt(i, startY))) {
						result[0] = i;
						return true;
					}
				}
			} else {
				for (i = x; i <= endX; i += stepX) {
					if (isGroundTile(m.getCellAt(i, startY))) {
						result[0] = i;
						return true;
					}
				}
			}
			return false;
		}

		if (stepY < 0) {
			for (n = startY; n >= endY; n += stepY) {
				if (isGroundTile(m.getCellAt(startX, n))) {
					result[0] = n;
					return true;
				}
			}
		} else {
			for (n = startY; n <= endY; n += stepY) {
				if (isGroundTile(m.getCellAt(startX, n))) {
					result[0] = n;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取当前动作索引
	 */
	public int getRow() {

		// Returns the full action, mirror bits included, so mirrored values are negative.
		return this.action;
	}

	/**
	 * 开始 MapActor 进入或退出的动画
	 *
	 * @param type       效果类型：1=进入动画, 2=退出动画
	 * @param action     退出动画结束后设置的动作
	 */
	public void startStep(int type, int action) {
		// Type 1 counts up from 0 and type 2 counts down from 10; both use a limit of 10.
		this.stepMode = type;
		this.drawExtra = true;
		this.stepDone = false;
		switch (type) {
		case 1:
			this.stepCounter = 0;
			break;
		case 2:
			this.pendingAction = action;
			this.stepCounter = 10;
			break;
		}
		this.stepLimit = 10;
	}

	/**
	 * Called from draw once per frame with the current action and frame.
	 */
	public void drawStep(Graphics g, int x, int y, int action, int frame, int param, int width, int height) {
		switch (stepMode) {
		case 1:
			// The entry animation draws with progress 1 to 10. The following call draws nothing
			// and ends the step.
			if(stepCounter<10) {
				this.stepCounter = stepCounter + 1;
				drawWaveSprites(g, stepCounter, stepLimit, 0, this.animation, action, frame, param, x, y, width, height, 5);
			}else
				stepDone = true;
			break;
		case 2:
			// The exit animation draws with progress 9 down to 0. The call after that applies
			// pendingAction, which resets the frame, and ends the step.
			if (this.stepCounter > 0) {
				this.stepCounter--;
				drawWaveSprites(g, stepCounter, stepLimit, 0, this.animation, action, frame, param, x, y, width, height, 5);
			} else {
				this.stepDone = true;
				setAction(pendingAction);
			}
			break;
		}
		if(stepDone)
		{
			// Clearing drawExtra returns draw to the normal frame.
			stepDone = false;
			this.drawExtra = false;
		}
	}

	/**
	 * 按行（或列）切片绘制精灵，形成波浪扭曲的拉伸效果
	 * @param g 画笔
	 * @param current 当前进度
	 * @param total 总进度
	 * @param direction 方向（0=水平 其他=垂直）
	 * @param collection 精灵动画
	 * @param action 动作索引
	 * @param frame 帧索引
	 * @param param 绘制参数
	 * @param x 绘制 X
	 * @param y 绘制 Y
	 * @param width 宽度（像素）
	 * @param height 高度（像素）
	 * @param turns 波浪周期数
	 */
	public void drawWaveSprites(Graphics g, int current, int total, int direction, SpriteAnimation collection, int action, int frame,
			int param, int x, int y, int width, int height, int turns) {
		int pixelX;
		int pixelY;
		if (direction == 0) {
			pixelX = width;
			pixelY = height;
		} else {
			pixelY = height;
			pixelX = width;
		}
		int offset = pixelX / 2;
		int segs = pixelY / 1; // 切片数
		int segHeight = 1; // 每片高度
		// The clip width grows with progress: width 32 at progress 5 of 10 gives 16. The amplitude
		// shrinks to zero: 32 * 5 / 40 = 4.
		int destWidth = (pixelX * current) / total;
		// 波浪幅度随进度递减
		int destHeight = (pixelX * (total - current)) / (total * 4);
		int spinPhase = 360 * current / total;
		// The phase starts at 360 * current / total degrees and advances so that the slices span
		// turns periods. A zero height makes this division throw ArithmeticException.
		int spinStep = 360 * turns / segs;
		for (int i = 0; i < segs; i++) {
			int wave = DrawUtil.sinScaled(spinPhase);
			// Scales the amplitude by the sinScaled value, then shifts right 10 bits.
			int displacement = destHeight * (wave) >> 10;
			if (direction == 0) {
				collection.drawClippedFrame(g, x + displacement, y, action, frame, param,
						(x + this.spriteRight + offset) - destWidth / 2 + displacement,
						(y + this.spriteBottom) + i * segHeight, destWidth, segHeight);
			} else {
				collection.drawClippedFrame(g, x, y + displacement, action, frame, param, (x + this.spriteRight + i * segHeight),
						(y + this.spriteBottom) + (offset) - destWidth / 2 + displacement, segHeight, destWidth);
			}
			spinPhase += spinStep;
		}
	}

	// ===== ===== 效果 ===== ===== ===== ===== =====

	public final void setEffect(int effectId, int effectIndex, int time) {
		// Starts a timed overlay. Its frame count is the part count of effectIndex in the effect
		// animation.
		this.effectId = effectId;
		this.effectIndex = effectIndex;
		this.effectTime = time;
		this.effectFrameCount = SpriteAnimation.get(this.effectId).getPartCount(this.effectIndex);

		this.effectEndless = false;
	}

	/**
	 * 效果绘制方法
	 *
	 * @param g    Graphics 对象
	 * @param x    屏幕 X 坐标
	 * @param y    屏幕 Y 坐标
	 */
	protected final void drawEffect(Graphics g, int x, int y) {
		// An effectIndex of -1 means no overlay.
		if (this.effectIndex == -1)
			return;

		// A time of 3 draws on three calls; the fourth call drops the time to -1 and turns the
		// overlay off. Endless effects skip the countdown.
		if (!this.effectEndless && --this.effectTime < 0) {
			this.effectIndex = -1;
		} else {
			// The frame wraps at the part count, so the overlay loops until its time runs out.
			if (this.effectFrame >= this.effectFrameCount) {
				this.effectFrame = 0;
			}

			// ===== 绘制 =====
			SpriteAnimation.get(effectId).drawFrame(g, x + 0 - 2,
					y - 35 - 2, effectIndex, effectFrame, 0);
			// The overlay is drawn at the actor's screen position offset by (-2, -37).
			this.effectFrame++;
		}

	}

	/**
	 * 设置持续播放的效果
	 *
	 * @param effectType 效果精灵动画 ID
	 * @param frame        效果动作索引
	 */
	public void playEffect(int effectType, int frame) {
		// effectTime is left unchanged, so after stopEffect the overlay runs until whatever time
		// remains drops below zero.
		this.effectEndless = true;
		this.effectIndex = frame;
		this.effectId = effectType;
		this.effectFrameCount = SpriteAnimation.get(effectId).getPartCount(effectIndex);
	}

	/**
	 * 停止持续效果
	 */
	public void stopEffect() {
		// Only clears the endless flag; drawEffect then resumes counting down effectTime.
		this.effectEndless = false;
	}

	/** 重置独立帧计数器 */
	public void resetTick() { this.tick = 0; }

	/**
	 * Both velocity components get the same magnitude: the integer part of 9 * cosScaled(45) /
	 * 1024, shifted to fixed point. Actions 3 and mirrored 4 move up-left, and 4 and 5 move
	 * down-right.
	 */
	protected boolean launchLeft(int action) {
		switch (action) {
		case -2147483644:
		case 3:
			this.velX = -(9 * DrawUtil.cosScaled(45) / 1024) << 10;
			this.velY = -(9 * DrawUtil.cosScaled(45) / 1024) << 10;
			// setAction is skipped when the action is unchanged, so a repeated launch does not
			// restart the animation.
			if (this.action != action)
				setAction(action);
			return true;
		case 4:
		case 5:
			this.velX = (9 * DrawUtil.cosScaled(45) / 1024) << 10;
			this.velY = (9 * DrawUtil.cosScaled(45) / 1024) << 10;
			if (this.action != action)
				setAction(action);
			return true;
		}
		return false;

	}

	/**
	 * Uses the same speed as launchLeft, but 3 and mirrored 4 move down-left, and 4 and 5 move
	 * up-right. Other actions return false and leave velocity unchanged.
	 */
	protected boolean launchRight(int action) {
		switch (action) {
		case -2147483644:
		case 3:
			// 向左下
			this.velX = -(9 * DrawUtil.cosScaled(45) / 1024) << 10;
			this.velY = (9 * DrawUtil.cosScaled(45) / 1024) << 10;
			if (this.action != action)
				setAction(action);
			return true;
		case 4:
		case 5:
			// 向右上
			this.velX = (9 * DrawUtil.cosScaled(45) / 1024) << 10;
			this.velY = -(9 * DrawUtil.cosScaled(45) / 1024) << 10;
			if (this.action != action)
				setAction(action);
			return true;
		}
		return false;

	}
}

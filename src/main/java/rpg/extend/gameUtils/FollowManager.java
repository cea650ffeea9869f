/*
 * Makes a follower retrace its target's path at a delay by storing direction-and-distance entries
 * in a 300-entry ring buffer. start seeds the buffer with an optional wait plus the moves that
 * close the starting gap. After that, each update records how far the target moved this frame and
 * replays the same distance from the oldest entries through MoveHandler. A frame in which the
 * target did not move calls stopMoving. Direction codes: 0 wait, 1 left, 2 right, 3 up, 4 down.
 */
package rpg.extend.gameUtils;

import rpg.basic.actor.MapActor;

public class FollowManager {

	// 追踪目标
	private MapActor target;

	// 追踪目标上一次所在的x、y坐标
	private int lastX;
        private int lastY;

	// 移动接口
	private MoveHandler listener;

	/**
	 * Each row holds a direction code and a remaining distance; writeIndex is the next free row
	 * and readIndex is the oldest row not yet replayed.
	 */
	private int[][] history;
	private int writeIndex;
	private int readIndex;
	private boolean wrapped;

	public FollowManager(MoveHandler listener) {
		history = new int[300][2];
		this.listener = listener;
	}

	/**
	 * 开始追寻
	 * @param target 要追踪的目标
	 * @param dx 与目标的目标x坐标距离
	 * @param dy 与目标的目标y坐标距离
         */
	public final void start(MapActor target, int dx, int dy, int leadStep) {
		// reset must run before planPath, because planPath writes its entries starting at row 0.
		this.target = target;
		reset();
		planPath(dx, dy, leadStep);
	}

	/**
	 * 追寻帧运行方法，每次game run都应该调用该update方法。
	 */
	public final void update() {
		// Called once per frame; the follower moves exactly as many pixels as the target did this
		// frame.
		int count = computeMoveDelta();
		if (count == 0) {
			stopFollow();
		} else {
			playSteps(count);
		}
	}
        private final void stopFollow(){
            listener.stopMoving();
        }

	/**
	 * Only one axis is recorded per frame, and x is checked first. If the target moves from (10,5)
	 * to (13,7), this frame records right 3 and leaves lastY at 5, so down 2 is recorded on a
	 * later frame once x stays still.
	 */
	private final int computeMoveDelta() {
		int delta = 0;
		int ppx = target.getPosX();
                if(ppx > lastX){
                    delta = (ppx - lastX);
                    lastX = ppx;
                    recordStep(2, delta);
                } else if(ppx < lastX){
                    delta = (lastX - ppx);
                    lastX = ppx;
                    recordStep(1, delta);
                } else{
                    int ppy = target.getPosY();
                    if(ppy > lastY){
                        delta = (ppy - lastY);
                        lastY = ppy;
                        recordStep(4, delta);
                    } else if(ppy < lastY){
                        delta = (lastY - ppy);
                        lastY = ppy;
                        recordStep(3, delta);
                    }
                }
		return delta;
	}
        
        /**
         * Consumes delta from the oldest entries, shortening a partial entry in place and
         * advancing past a finished one. With [wait 4, right 3] and delta 5, the wait absorbs 4
         * and dispatches nothing, then right drops to 2 and moveRight(1) is sent.
         */
        private final void playSteps(int delta){
            int temp;
            do{
                int[] step = currentStep();
                temp = delta;
                if(step[1] > delta){
                    step[1] -= delta;
                    delta = 0;
                }else{
                    delta -= step[1];
                    advanceTail();
                }
                dispatchMove(step[0], temp-delta);
            }while(delta > 0);
        }

	/**
	 * Code 0 is a wait entry: it uses up distance without moving the follower.
	 */
	private final void dispatchMove(int direction, int step) {
		switch (direction) {
		case 1:
                    listener.moveLeft(step);
                    break;
		case 2:
                    listener.moveRight(step);
                    break;
		case 3:
                    listener.moveUp(step);
                    break;
		case 4:
                    listener.moveDown(step);
                    break;
		case 0:
                    break;
		default:
                    System.out.println("FollowManager::moveHandle error, direction invalid, is : "+ direction);
                    break;
		}
	}

        /**
         * dx and dy are treated as the follower's own coordinates. The gap to the target becomes
         * the first moves, x before y. With the target at (50,20), dx 46, dy 20 and leadStep 10,
         * the entries are wait 6 then right 4.
         */
        private final void planPath(int dx, int dy, int leadStep){
            lastX = target.getPosX();
            lastY = target.getPosY();
            int xDelta = lastX-dx;
            int xDirection = 0;
            if(xDelta>0){
                xDirection = 2;
            }else if(xDelta<0){
                xDirection = 1;
                xDelta = -xDelta;
            }
            int yDelta = lastY-dy;
            int yDirection = 0;
            if(yDelta>0){
                yDirection = 4;
            }else if(yDelta<0){
                yDirection = 3;
                yDelta = -yDelta;
            }
            //sleep
            int count = leadStep-xDelta-yDelta;
            if(count>0){
                recordStep(0, count);
            }
            //move right or left
            if(xDelta>0){
                recordStep(xDirection, xDelta);
            }
            //move down or up
            if(yDelta>0){
                recordStep(yDirection, yDelta);
            }
        }

	/**
	 * Only the indexes are rewound; old row contents stay until they are overwritten.
	 */
	public final void reset() {
		writeIndex = 0;
		readIndex = 0;
		wrapped = false;
	}

	public final void recordStep(int direction, int step) {
		history[writeIndex][0] = direction;
		history[writeIndex][1] = step;
		advanceHead();
	}

	
	private final void advanceHead() {
		if (++writeIndex >= 300) {
			writeIndex = 0;
			wrapped = true;
		}
	}

	/**
	 * Returns the live buffer row, so changes made in playSteps shorten the stored entry itself.
	 */
	public final int[] currentStep() {
		return history[readIndex];
	}

	public final void advanceTail() {
		if (++readIndex >= 300) {
			readIndex = 0;
			wrapped = false;
		}
	}
}
